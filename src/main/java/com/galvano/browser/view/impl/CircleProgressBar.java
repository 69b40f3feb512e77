/*
 * Draws a background bitmap at the view's top-left and a white, anti-aliased stroked arc inside
 * ovalBounds. The arc's stroke width comes from a dimension resource. progress holds the arc's end
 * angle in canvas degrees, where -90 is the top, and the arc sweeps clockwise from the top by
 * progress + 90. Nothing is drawn until both the bitmap and the bounds are set. The measured size
 * is taken from the bitmap, so setBackground must succeed before the view is measured.
 */
package com.galvano.browser.view.impl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.utils.BrowserLogger;

public class CircleProgressBar extends View {
    private Bitmap backgroundBitmap;
    private RectF ovalBounds;
    private Paint paint;
    private int progress;
    private Context context;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context, Color.WHITE, context.getResources().getDimensionPixelSize(R.dimen.media_cpb_stroke_width));
    }

    public CircleProgressBar(Context context, RectF ovalBounds) {
        super(context);
        this.context = context;
        this.ovalBounds = ovalBounds;
        init(context, Color.WHITE, context.getResources().getDimensionPixelSize(R.dimen.media_cpb_stroke_width));
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init(context, Color.WHITE, context.getResources().getDimensionPixelSize(R.dimen.media_cpb_stroke_width));
    }

    private void init(Context context, int color, float strokeWidth) {
        paint = new Paint();
        paint.setAntiAlias(true); //抗锯齿
        paint.setStyle(Paint.Style.STROKE); // 画笔的样式:STROKE(空心)
        paint.setStrokeWidth(strokeWidth); //画笔的宽度
        paint.setColor(color);
    }

    /**
     * The resource must be a BitmapDrawable; a missing resource is only logged and leaves the
     * earlier bitmap in place.
     */
    public void setBackground(int resId){
        try {
            BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(resId);
            backgroundBitmap = bd.getBitmap();
        }catch (Resources.NotFoundException ex){
            BrowserLogger.error("CircleProgressBar", "setBackground " + ex.toString());
        }
    }

    public void setOvalBound(RectF ovalBounds) {
        this.ovalBounds = ovalBounds;
    }

    public void setProgress(int progress) {
        // Clamping to -90..450 keeps the sweep between 0 and 540 degrees; a sweep of 360 or more
        // draws the whole oval.
        if (progress < -90) {
            progress = -90;
        } else if (progress > 450) {
            progress = 450;
        }
        this.progress = progress;

        invalidate();
    }

    public void setProgress(float percent) {
        if (percent < 0) {
            percent = 0;
        } else if (percent > 1) {
            percent = 1;
        }
        // 0.25 is subtracted to shift the start to the top. At 0.5 the value is 90, a 180-degree
        // sweep ending at the bottom; 0 gives a sweep of 0 and 1 gives a full circle.
        int progress = (int) ((percent - 0.25) * 360);
        setProgress(progress);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (null == backgroundBitmap || null == ovalBounds || null == paint) {
            return;
        }

        canvas.drawBitmap(backgroundBitmap, 0, 0, null);
        // Starts at -90, the top, so the arc grows clockwise from twelve o'clock.
        canvas.drawArc(ovalBounds, -90, progress + 90, false, paint);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are ignored; the size comes from the background bitmap alone.
        int width = backgroundBitmap.getWidth();
        int height = backgroundBitmap.getWidth();
        setMeasuredDimension(width, height);
    }
}
