/*
 * Blurs a bitmap in memory. blur copies the pixels out, runs boxBlur along the rows into a scratch
 * array, then runs it down the columns back into the first array, and builds a new ARGB_8888
 * bitmap from the result. Each channel, alpha included, is averaged separately.
 */
package com.vellelix.cleanmyphone.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A blur in plain Java: a box blur run across the rows, then down the columns.
 */
public class BlurUtils {

    /**
     * A blurred copy of the bitmap.
     *
     * @param radius the blur radius in pixels, 1 to 25
     */
    public static Bitmap blur(Bitmap bitmap, Context context, int radius) {
        // The radius is clamped, so 0 behaves like 1 and 40 behaves like 25.
        int r = Math.max(1, Math.min(25, radius));
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] temp = new int[pixels.length];
        boxBlur(pixels, temp, width, height, r, true);
        boxBlur(temp, pixels, width, height, r, false);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Averages each pixel with the r pixels either side of it along rows (horizontal) or
     * columns, clamping at the edges.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, int r, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        int window = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * width : line;
            // The running sums start with the window around the first pixel. Edge pixels repeat
            // through clamp, so the window always counts 2r+1 samples.
            long a = 0, red = 0, green = 0, blue = 0;
            for (int i = -r; i <= r; i++) {
                int p = in[start + clamp(i, length) * step];
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                green += (p >> 8) & 0xff;
                blue += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                // Each channel sum divided by window is at most 255, so the shifts never spill
                // into a neighbouring channel.
                out[start + i * step] = (int) ((a / window) << 24 | (red / window) << 16
                        | (green / window) << 8 | (blue / window));
                // Slides the window one step by dropping the pixel at i-r and adding the one at
                // i+r+1, so each step costs the same whatever r is.
                int leaving = in[start + clamp(i - r, length) * step];
                int entering = in[start + clamp(i + r + 1, length) * step];
                a += (entering >>> 24) - (leaving >>> 24);
                red += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                green += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                blue += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
