/*
 * Draws one expanding circle on this overlay view: startRipple places the centre on a target view,
 * sizes the final radius to reach the farthest corner, and drives radius and alpha from one
 * ValueAnimator; when it ends the circle is cleared and the listener is called. This view must be
 * laid out first, as its width and height set the final radius.
 */
package com.vellelix.cleanmyphone.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Overlay that draws one ripple: a circle growing from the centre of a target view until it
 * covers this view, fading out as it grows. The listener hears when it has finished.
 */
public class RippleView extends View {

    public interface RippleListener {
        void onRippleFinished();
    }

    private static final long DURATION = 600L;

    private Paint paint;
    private float centerX;
    private float centerY;
    private float radius;
    private boolean start;
    private ValueAnimator animator;

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Starts a ripple from the centre of target. A call while a ripple runs is ignored, so a
     * double tap does not finish twice.
     */
    public void startRipple(View target, final RippleListener listener) {
        if (animator != null && animator.isRunning()) {
            return;
        }
        int[] own = new int[2];
        int[] other = new int[2];
        getLocationInWindow(own);
        target.getLocationInWindow(other);
        // Window locations bring the target into this view's coordinates, e.g. this view at (0,
        // 100) and a 100 by 60 target at (200, 300) put the centre at (250, 230).
        centerX = other[0] - own[0] + target.getWidth() / 2f;
        centerY = other[1] - own[1] + target.getHeight() / 2f;
        // The farthest corner from the centre, so the circle ends up covering the whole view.
        float dx = Math.max(centerX, getWidth() - centerX);
        float dy = Math.max(centerY, getHeight() - centerY);
        // For a 1080 by 1920 view and that centre, dx is 830 and dy 1690, so the radius ends near
        // 1883 px.
        final float maxRadius = (float) Math.sqrt(dx * dx + dy * dy);

        start = true;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                radius = maxRadius * fraction;
                // Alpha falls from 160 to 0 as the fraction runs from 0 to 1, so the circle fades
                // out just as it reaches full size.
                paint.setAlpha((int) (160 * (1f - fraction)));
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                start = false;
                radius = 0;
                invalidate();
                // The listener is called only after the drawing is cleared, and it must not be
                // null.
                listener.onRippleFinished();
            }
        });
        animator.start();
    }

    /**
     * false clears the drawing.
     */
    public void setStart(boolean start) {
        this.start = start;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (start && radius > 0) {
            canvas.drawCircle(centerX, centerY, radius, paint);
        }
    }
}
