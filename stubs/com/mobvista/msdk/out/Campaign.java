// Stand-in for the MobVista SDK: ads never fill, so no campaign ever holds an ad.
package com.mobvista.msdk.out;

/**
 * One native ad offer: its texts, images, kind and the Facebook native ad it may wrap.
 */
public class Campaign {
    private String appName;
    private String appDesc;
    private String adCall;
    private String iconUrl;
    private String imageUrl;
    private int type;
    private Object nativead;

    public String getAppName() {
        return appName;
    }

    public String getAppDesc() {
        return appDesc;
    }

    public String getAdCall() {
        return adCall;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * The kind of offer; 3 is an app to download.
     */
    public int getType() {
        return type;
    }

    public Object getNativead() {
        return nativead;
    }
}
