package com.vellelix.cleanmyphone.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.vellelix.cleanmyphone.utils.BitmapUtils;
import com.vellelix.cleanmyphone.utils.DeviceUtils;
import com.vellelix.cleanmyphone.utils.Logger;

/**
 * Automatically adjusts the image view sizing according to its image.
 *
 */
public class AdjustImageView2 extends ImageView {

    /**
     * Computed view size in pixels, not the source image size. Set only when a non-null bitmap is
     * obtained; otherwise the previous value (0 at first) stays.
     */
    private int imageHeight;
    private int imageWidth;

    public AdjustImageView2(Context context)
    {
        super(context);
    }

    public AdjustImageView2(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AdjustImageView2(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }


    public int getImageHeight() {
        return imageHeight;
    }
    public int getImageWidth() {
        return imageWidth;
    }



    /**
     * Overrides setting the background to auto resize the image view
     * to the background image size it has.
     *
     * @param drawable the drawable to be set as back ground
     */
    @Override
    public void setBackground(Drawable drawable) {
        // A null drawable, or one BitmapUtils cannot convert to a bitmap, skips sizing entirely.
        if (drawable != null)
        {
            Bitmap bmp = BitmapUtils.drawableToBitmap(getContext(), drawable);
            if (bmp != null) {
                // near-square images are cut to half their height
                if (Math.abs(bmp.getWidth()-bmp.getHeight())<=10) {
                    // Target is width by width/2, so 400x405 becomes 400x200.
                    bmp = BitmapUtils.cropBitmap(bmp, bmp.getWidth(), bmp.getWidth()/2);
                }
                // These locals shadow the fields, hence the this. writes below.
                int imageWidth = bmp.getWidth();
                int imageHeight = bmp.getHeight();
                // Screen width less 60 dp. A 1080 px screen at
                // density 3 gives 1080 - 180 = 900.
                int viewWidth = (int) (DeviceUtils.getScreenWidth(getContext()) - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
                setMinimumWidth(viewWidth);
                // Integer division keeps the aspect, so a 400x300 image gives 900*300/400 = 675.
                // This is only a minimum, and layout may still grow the view.
                setMinimumHeight(viewWidth*imageHeight/imageWidth);
                this.imageWidth = viewWidth;
                this.imageHeight = viewWidth*imageHeight/imageWidth;
            }
        }
        // The original drawable is shown; the crop only decides the size.
        super.setBackground(drawable);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // A null bitmap goes straight to ImageView with no sizing.
        if (bm != null)
        {
            // near-square images are cut to half their height
            if (Math.abs(bm.getWidth()-bm.getHeight())<=10) {
                bm = BitmapUtils.cropBitmap(bm, bm.getWidth(), bm.getWidth()/2);
            }
            int imageWidth = bm.getWidth();
            int imageHeight = bm.getHeight();
            int viewWidth = (int) (DeviceUtils.getScreenWidth(getContext()) - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
            int viewHeight = viewWidth*imageHeight/imageWidth;
            Logger.log("debug", "viewWidth: " + viewWidth);
            Logger.log("debug", "viewHeight: " + viewHeight);
            // Here the bitmap itself is cropped and scaled to the computed size before display.
            bm = BitmapUtils.scaleBitmap(bm, viewWidth, viewHeight);
            setMinimumWidth(viewWidth);
            setMinimumHeight(viewHeight);
            this.imageWidth = viewWidth;
            this.imageHeight = viewHeight;
        }
        // pass the scaled bitmap to image view
        super.setImageBitmap(bm);
    }

    /**
     * Overrides setting the image drawable to auto resize the image view
     * to the image it has.
     *
     * @param drawable the drawable to be set as image resoure
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable != null)
        {
            Bitmap bmp = BitmapUtils.drawableToBitmap(getContext(), drawable);
            if (bmp != null) {
                // near-square images are cut to half their height
                if (Math.abs(bmp.getWidth()-bmp.getHeight())<=10) {
                    bmp = BitmapUtils.cropBitmap(bmp, bmp.getWidth(), bmp.getWidth()/2);
                }
                int imageWidth = bmp.getWidth();
                int imageHeight = bmp.getHeight();
                int viewWidth = (int) (DeviceUtils.getScreenWidth(getContext()) - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
                setMinimumWidth(viewWidth);
                setMinimumHeight(viewWidth*imageHeight/imageWidth);
                this.imageWidth = viewWidth;
                // Same product as the minimum height, so the stored height and the minimum agree.
                this.imageHeight = imageHeight*viewWidth/imageWidth;
            }
        }
        super.setImageDrawable(drawable);
    }
}
