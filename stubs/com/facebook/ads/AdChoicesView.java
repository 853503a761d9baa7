// Stand-in for Facebook Audience Network: ads never fill, so the AdChoices mark is an empty view.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/**
 * The AdChoices mark shown in a corner of a native ad.
 */
public class AdChoicesView extends View {
    /**
     * Ignores the ad and draws nothing, unlike the real view, which shows the AdChoices icon.
     */
    public AdChoicesView(Context context, NativeAd nativeAd) {
        super(context);
    }
}
