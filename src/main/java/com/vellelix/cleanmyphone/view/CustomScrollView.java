/*
 * Lets a scroll view stretch a header when pulled down at its top: onTouchEvent hands each event
 * to handlePull first, which records the start point, grows the header through its layout params
 * while the finger moves, and on release animates it back with springBack. The header's pixel
 * height and its layout rule are recorded when a pull begins and restored at the end. Until
 * setHeaderLayout is called every event goes to ScrollView unchanged.
 */
package com.vellelix.cleanmyphone.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;

/**
 * A scroll view whose header stretches when the content is pulled down past its top, and springs
 * back to its own height on release.
 */
public class CustomScrollView extends ScrollView {
    /**
     * Share of the finger's travel the header grows by.
     */
    private static final float PULL_RATIO = 0.4f;
    /**
     * The header grows by at most this share of its own height.
     */
    private static final float MAX_STRETCH = 0.5f;

    private View headerLayout;
    private int headerHeight;
    /**
     * The layout params height at pull start, which may be a rule such as wrap_content rather than
     * pixels; it is put back when the spring back ends.
     */
    private int headerLayoutHeight;
    private float startY;
    private boolean pulling;
    private ValueAnimator backAnimator;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the view that stretches; it must be inside this scroll view's content.
     */
    public void setHeaderLayout(View header) {
        headerLayout = header;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (headerLayout != null && handlePull(ev)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Raw coordinates are used because events also arrive forwarded from child views.
     *
     * @return true when the event stretched the header instead of scrolling
     */
    private boolean handlePull(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false below lets ScrollView also see the down event, so ordinary
                // scrolling still starts from it.
                startY = ev.getRawY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float dy = ev.getRawY() - startY;
                if (!pulling) {
                    // A pull starts only at scroll position 0, with the finger moving down, and
                    // once the header has been laid out with a height.
                    if (getScrollY() == 0 && dy > 0 && headerLayout.getHeight() > 0) {
                        pulling = true;
                        if (backAnimator != null && backAnimator.isRunning()) {
                            // Still springing back: keep the heights recorded before.
                            backAnimator.cancel();
                        } else {
                            headerHeight = headerLayout.getHeight();
                            headerLayoutHeight = headerLayout.getLayoutParams().height;
                        }
                        startY = ev.getRawY();
                    } else {
                        // Keep the reference current so a pull starts where the top is reached.
                        startY = ev.getRawY();
                        return false;
                    }
                }
                // Example: a 400 px header and a finger 300 px below the start give 120 px extra,
                // 520 px in all; 600 px of travel gives 240, capped at 200 for 600 px. Moving back
                // above the start gives 0, and the move is still consumed until release.
                int extra = (int) Math.min(Math.max(0f, dy * PULL_RATIO), headerHeight * MAX_STRETCH);
                setHeaderHeight(headerHeight + extra);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    // Returning true keeps ScrollView from receiving this release.
                    springBack();
                    return true;
                }
                break;
        }
        return false;
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams params = headerLayout.getLayoutParams();
        params.height = height;
        headerLayout.setLayoutParams(params);
    }

    private void springBack() {
        backAnimator = ValueAnimator.ofInt(headerLayout.getLayoutParams().height, headerHeight);
        backAnimator.setDuration(300);
        backAnimator.setInterpolator(new DecelerateInterpolator());
        backAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (animation.getAnimatedFraction() >= 1f) {
                    // Back to the layout's own height rule (e.g. wrap_content).
                    setHeaderHeight(headerLayoutHeight);
                } else {
                    setHeaderHeight((Integer) animation.getAnimatedValue());
                }
            }
        });
        backAnimator.start();
    }
}
