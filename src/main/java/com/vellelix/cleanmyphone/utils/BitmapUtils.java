/*
 * Converts, resizes and composes bitmaps for the UI. When no change is needed, the resizing
 * helpers return the input object itself, so the result and the source may be the same bitmap. The
 * drawing helpers move a drawable's bounds only for the draw and then put them back, so the
 * caller's bounds are unchanged afterwards.
 */
package com.vellelix.cleanmyphone.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.notification.model.AppIconHolder;

import java.util.List;

/**
 * Bitmap helpers: crop, scale, convert drawables, compose icons.
 */
public class BitmapUtils {

    /**
     * Size of the composed icon, in dp.
     */
    private static final int ICONS_SIZE_DP = 48;

    /**
     * Cuts the centre width x height part out of the bitmap (no more than the bitmap holds).
     */
    public static Bitmap cropBitmap(Bitmap bitmap, int width, int height) {
        int w = Math.min(width, bitmap.getWidth());
        int h = Math.min(height, bitmap.getHeight());
        // Returns the original when nothing would be cut or a size is zero or negative. Example: a
        // 100x80 bitmap cropped to 60x200 keeps w=60 and h=80, and the crop starts at x=20, y=0.
        if (w <= 0 || h <= 0 || (w == bitmap.getWidth() && h == bitmap.getHeight())) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, w, h);
    }

    /**
     * The drawable as a bitmap, or null when it has no size to draw at.
     */
    public static Bitmap drawableToBitmap(Context context, Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // A bitmap-backed drawable gives back its own bitmap object; no copy is made here.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size, such as plain colours, report -1 and are not drawn.
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect bounds = new Rect(drawable.getBounds());
        // The bounds cover the whole bitmap only for this draw and are restored right after.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        drawable.setBounds(bounds);
        return bitmap;
    }

    /**
     * The bitmap scaled to width x height; unchanged when a size is not positive.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        if (width <= 0 || height <= 0 || (width == bitmap.getWidth() && height == bitmap.getHeight())) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The bitmap scaled to the screen's width, keeping its aspect.
     */
    public static Bitmap scaleBitmap(Context context, Bitmap bitmap) {
        int width = DeviceUtils.getScreenWidth(context);
        // The height keeps the ratio: a 200x100 bitmap on a 1080-pixel-wide screen becomes
        // 1080x540. Math.max guards against a zero width.
        return scaleBitmap(bitmap, width, width * bitmap.getHeight() / Math.max(1, bitmap.getWidth()));
    }

    /**
     * A width x height bitmap scaled so its longer side is sizeDp dp.
     */
    public static Bitmap scale(Bitmap bitmap, Context context, int width, int height, int sizeDp) {
        int size = DimenUtils.dpToPx(context, sizeDp);
        // Example: width 200 and height 100 at 48 dp with density 2 give size 96, so the result is
        // 96x48. Integer division rounds down, and max(1, ...) keeps each side at least one pixel.
        int longer = Math.max(1, Math.max(width, height));
        return scaleBitmap(bitmap, Math.max(1, size * width / longer), Math.max(1, size * height / longer));
    }

    /**
     * An app's icon as a bitmap.
     */
    public static Bitmap getAppIcon(Context context, Drawable icon) {
        return drawableToBitmap(context, icon);
    }

    /**
     * Up to the first four icons, drawn two by two in one square bitmap.
     */
    public static Bitmap createIconsBitmap(Context context, List<AppIconHolder> icons) {
        int size = DimenUtils.dpToPx(context, ICONS_SIZE_DP);
        // Each icon fills one half-size cell. With fewer than four icons the remaining cells stay
        // transparent, and a null icon leaves its cell empty.
        int cell = size / 2;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int count = Math.min(4, icons.size());
        for (int i = 0; i < count; i++) {
            Drawable icon = icons.get(i).icon;
            if (icon == null) {
                continue;
            }
            // Index 0 goes top-left, 1 top-right, 2 bottom-left and 3 bottom-right.
            int left = (i % 2) * cell;
            int top = (i / 2) * cell;
            Rect bounds = new Rect(icon.getBounds());
            icon.setBounds(left, top, left + cell, top + cell);
            icon.draw(canvas);
            icon.setBounds(bounds);
        }
        return bitmap;
    }
}
