/*
 * Draws a 250-degree arc gauge: a translucent white track and an opaque white arc covering the
 * progress percent of it. setProgress stores the value, builds both paints and invalidates; onDraw
 * draws nothing until then.
 */
package com.vellelix.cleanmyphone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.vellelix.cleanmyphone.utils.DimenUtils;

public class ArcProgressView extends View {
    private int progress = 1;
    private Paint trackPaint;
    private Paint progressPaint;

    public ArcProgressView(Context context) {
        super(context);
    }

    public ArcProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArcProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int dpx = 5;
        // Inset from each edge is half of 10 dp in pixels, so the arc rect sits 5 dp inside the
        // view on every side.
        int sideOffset = DimenUtils.dpToPx(getContext(), dpx * 2) / 2;
        RectF rectF = new RectF(sideOffset, sideOffset, (float) (this.getWidth() - sideOffset), (float) (this.getHeight() - sideOffset));
        // Paints exist only after setProgress, so before its first call nothing is drawn although
        // progress starts at 1.
        if (trackPaint != null) {
            float percent = (float) progress / 100.0F;
            canvas.drawArc(rectF, 145.0F, 250.0F, false, trackPaint);
            // Shares the track's start angle; progress 50 gives a sweep of 250 * 0.5 = 125
            // degrees.
            canvas.drawArc(rectF, 145.0F, 250.0F * percent, false, progressPaint);
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;

        // Both paints are rebuilt on every call.
        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setDither(true);
        trackPaint.setStrokeWidth(DimenUtils.dpToPx(getContext(), 3));
        trackPaint.setColor(0x75FFFFFF);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStyle(Paint.Style.STROKE);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setDither(true);
        progressPaint.setStrokeWidth(DimenUtils.dpToPx(getContext(), 3));
        progressPaint.setColor(0xFFFFFFFF);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStyle(Paint.Style.STROKE);

        invalidate();
    }
}
