/*
 * Draws a fixed disc with three rings spreading from it: an endless linear ValueAnimator runs
 * phase from 0 to 1 every 2400 ms while the view is attached, and onDraw turns phase into each
 * ring's radius and alpha. Attaching starts the animator, detaching cancels and drops it, and
 * release sets a flag that blocks any later start and makes onDraw draw the disc alone.
 */
package com.vellelix.cleanmyphone.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.vellelix.cleanmyphone.utils.DimenUtils;

/**
 * The round boost button: a solid disc with rings that keep spreading out from it and fading
 * while the view is on screen. {@link #release()} stops the rings for good.
 */
public class RoundRippleView extends View {
    private static final int RING_COUNT = 3;
    private static final long PERIOD = 2400L;

    private Paint discPaint;
    private Paint ringPaint;
    private ValueAnimator animator;
    private float phase;
    private boolean released;

    public RoundRippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        discPaint.setColor(0x33FFFFFF);
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setColor(0xFFFFFFFF);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(DimenUtils.dpToPx(getContext(), 2));
        setClickable(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startRings();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopRings();
        super.onDetachedFromWindow();
    }

    private void startRings() {
        // The null check keeps a second attach from starting a second animator; released keeps a
        // later attach from restarting the rings.
        if (released || animator != null) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(PERIOD);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    private void stopRings() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /**
     * Stops the rings and keeps them from starting again; called when the screen is destroyed.
     */
    public void release() {
        released = true;
        stopRings();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float maxRadius = Math.min(cx, cy);
        // The disc takes 60% of the largest radius that fits, e.g. 90 px in a 300 px square,
        // leaving 60 px for the rings to travel.
        float discRadius = maxRadius * 0.6f;
        canvas.drawCircle(cx, cy, discRadius, discPaint);
        if (released) {
            return;
        }
        // The rings are spread evenly over one period; each grows from the disc to the edge.
        for (int i = 0; i < RING_COUNT; i++) {
            // Rings are a third of a period apart: at phase 0.5 they sit at 0.5, 0.833 and 0.167
            // of their travel, with alpha 100, 33 and 166.
            float p = (phase + (float) i / RING_COUNT) % 1f;
            ringPaint.setAlpha((int) (200 * (1f - p)));
            // Subtracting the stroke width keeps the outermost ring inside the view's bounds.
            canvas.drawCircle(cx, cy, discRadius + (maxRadius - discRadius) * p
                    - ringPaint.getStrokeWidth(), ringPaint);
        }
    }
}
