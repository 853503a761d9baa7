// Stand-in for the MobVista SDK: ads never fill, so no campaign ever holds an ad.
package com.mobvista.msdk.out;

/**
 * One native ad offer: its texts, images, kind and the Facebook native ad it may wrap.
 */
public class Campaign {
    public String getAppName() {
        return null;
    }

    public String getAppDesc() {
        return null;
    }

    public String getAdCall() {
        return null;
    }

    public String getIconUrl() {
        return null;
    }

    public String getImageUrl() {
        return null;
    }

    /**
     * The kind of offer; 3 is an app to download.
     */
    public int getType() {
        return 0;
    }

    public Object getNativead() {
        return null;
    }
}
