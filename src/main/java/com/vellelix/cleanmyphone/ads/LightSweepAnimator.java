/*
 * Adds a gradient bar to the ad's container and moves it across the ad's width, then removes it
 * when the last pass ends. The ad size comes in dp and is turned into pixels with the screen
 * density, so the sweep covers the ad's real width.
 */
package com.vellelix.cleanmyphone.ads;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.vellelix.cleanmyphone.R;

/**
 * Sweeps a bar of light across an AdMob ad in its container, as the screens do over a native
 * ad's image: four passes of 500 ms, the first after 250 ms and the others after 2500 ms.
 */
public class LightSweepAnimator {
    private LightSweepAnimator() {
    }

    /**
     * widthDp and heightDp are the ad's size (AdSize.getWidth() and AdSize.getHeight()).
     */
    public static void startLightSweep(Context context, final ViewGroup container, int widthDp, int heightDp) {
        Resources res = context.getResources();
        float density = res.getDisplayMetrics().density;
        // For example, a 300 x 250 dp ad at density 2 gives 600 x 500 px.
        int width = Math.round(widthDp * density);
        int height = Math.round(heightDp * density);
        int barWidth = res.getDimensionPixelSize(R.dimen.light_sweep_width);

        final ImageView bar = new ImageView(context);
        int edge = res.getColor(R.color.light_sweep_edge);
        // Edge, centre, edge colours across the bar make it brighter in the middle than at its
        // sides.
        bar.setImageDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{edge, res.getColor(R.color.light_sweep_center), edge}));
        bar.setScaleType(ImageView.ScaleType.FIT_XY);
        // The bar is as tall as the ad and takes whatever position the container gives a new
        // child.
        container.addView(bar, new ViewGroup.LayoutParams(barWidth, height));

        // Starting at -barWidth puts the bar wholly left of the ad, and it ends with its left edge
        // on the ad's right edge; a 40 px bar over a 600 px ad travels 640 px.
        final TranslateAnimation sweep = new TranslateAnimation(-barWidth, width, 0, 0);
        sweep.setStartOffset(250);
        sweep.setDuration(500);
        // Three repeats make four passes in all.
        sweep.setRepeatCount(3);
        sweep.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                sweep.setStartOffset(2500);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removed after this frame, since a view may not leave its parent while drawing.
                container.post(new Runnable() {
                    @Override
                    public void run() {
                        container.removeView(bar);
                    }
                });
            }
        });
        bar.startAnimation(sweep);
    }
}
