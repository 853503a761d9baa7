/*
 * Sweeps a band of light across the text by giving the paint a LinearGradient shader and sliding
 * it with a matrix: onSizeChanged builds the gradient for the current width, and an endless
 * ValueAnimator started on attach and cancelled on detach moves it every frame through
 * updateShader.
 */
package com.vellelix.cleanmyphone.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

/**
 * A text (used for the ad buttons) over which a band of light sweeps from left to right, again
 * and again while it is on screen.
 */
public class ShineTextView extends TextView {
    private static final long PERIOD = 2000L;

    private LinearGradient gradient;
    private Matrix matrix = new Matrix();
    private ValueAnimator animator;
    private float translate;

    public ShineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0) {
            // The text colour is read only here, so after a colour change the band keeps the old
            // colour until the size changes again.
            int color = getCurrentTextColor();
            // A band a third of the width: text colour, white in the middle, text colour.
            gradient = new LinearGradient(-w / 3f, 0, 0, 0,
                    new int[]{color, 0xFFFFFFFF, color}, new float[]{0f, 0.5f, 1f},
                    Shader.TileMode.CLAMP);
            // With CLAMP both ends repeat the text colour, so the text outside the band keeps its
            // normal colour.
            getPaint().setShader(gradient);
            updateShader();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(PERIOD);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The band crosses the text, then leaves it a moment before the next pass.
                translate = (Float) animation.getAnimatedValue() * getWidth() * 2f;
                // Example with width 300: the band is 100 px wide and shows while the offset runs
                // from 0 to 400, then stays off the text from 400 to 600, about the last third of
                // each 2000 ms period.
                updateShader();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        super.onDetachedFromWindow();
    }

    private void updateShader() {
        if (gradient != null) {
            matrix.setTranslate(translate, 0);
            gradient.setLocalMatrix(matrix);
        }
    }
}
