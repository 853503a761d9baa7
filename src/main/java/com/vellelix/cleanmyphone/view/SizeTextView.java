package com.vellelix.cleanmyphone.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.vellelix.cleanmyphone.utils.FileSizeUtils;

/**
 * Shows a memory size, counting up from zero to it.
 */
public class SizeTextView extends TextView {
    private static final long DURATION = 1000L;

    private ValueAnimator animator;

    public SizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param size bytes; the text ends on exactly FileSizeUtils.formatSize(size)
     */
    public void setMemorySize(final long size) {
        if (animator != null) {
            animator.cancel();
        }
        setText(FileSizeUtils.formatSize(0));
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                long shown = fraction >= 1f ? size : (long) (size * fraction);
                setText(FileSizeUtils.formatSize(shown));
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.end();
        }
        super.onDetachedFromWindow();
    }
}
