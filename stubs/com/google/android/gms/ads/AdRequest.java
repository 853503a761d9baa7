// Stand-in for AdMob: ads never fill. A request carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    /**
     * The error code every stand-in load answers with: no ad to show.
     */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
