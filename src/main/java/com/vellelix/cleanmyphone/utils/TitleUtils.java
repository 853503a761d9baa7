/*
 * Fills the shared banner of an inner screen: the title text, and a back arrow on the left view
 * whose tap finishes the given activity.
 */
package com.vellelix.cleanmyphone.utils;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.vellelix.cleanmyphone.R;

/**
 * The banner of the inner screens.
 */
public class TitleUtils {

    /**
     * Shows the title in the banner, and a back button on its left that closes the screen.
     */
    public static void setTitle(final Activity activity, int titleRes) {
        ((TextView) activity.findViewById(R.id.banner_title)).setText(titleRes);
        TextView back = (TextView) activity.findViewById(R.id.banner_left);
        // Sets only the left drawable and clears any others the view had; the arrow sits to the
        // left of the view's own text.
        back.setCompoundDrawablesWithIntrinsicBounds(R.drawable.banner_back, 0, 0, 0);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }
}
