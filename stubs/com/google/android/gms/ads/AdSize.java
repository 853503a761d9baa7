// Stand-in for AdMob: ads never fill. An ad size in dp.
package com.google.android.gms.ads;

public class AdSize {
    /**
     * The 300 x 250 dp rectangle.
     */
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Height in dp.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Width in dp.
     */
    public int getWidth() {
        return width;
    }
}
