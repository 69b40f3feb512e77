/*
 * An ImageView whose height follows from its measured width by aspectRatio, read as width over
 * height. After the image, it can draw a border stroke kept inside its bounds. Ratio, border width
 * and border color are read once in the constructor and stay fixed.
 */
package com.galvano.browser.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.common.ui.widget.res.AttrResources;

public class RatioImageView extends ImageView {

    private final float aspectRatio;
    private final int borderWidth;
    private final int borderColor;
    private Paint borderPaint;
    
    public RatioImageView(Context context) {
        this(context, null);
    }

    public RatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle); // pass it along

        final TypedArray a = context.obtainStyledAttributes(attrs,
                AttrResources.Styleable.ImageRatioLayout);

        // Attribute defaults are a ratio of 2.0 (height half the width), no border, and white.
        aspectRatio = a.getFloat(2, 2.0f);
        borderWidth = a.getDimensionPixelSize(1, 0);
        borderColor = a.getColor(0, Color.WHITE);

        // borderPaint exists only when borderWidth is positive, and onDraw checks the same
        // condition before using it.
        if (borderWidth > 0) {
            borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setColor(borderColor);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(borderWidth);
        }

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Here we want to input a width and get a height based on some ratio.

        // 1. Get the width as provided by the measure spec
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        // This holds a full height spec rather than a size, and it is passed on unchanged when the
        // ratio is not positive.
        int measuredHeight = heightMeasureSpec;

        // 2. Get the desired height
        if (aspectRatio > 0) {
            // The fraction is truncated. For example, a width of 300 with ratio 2.0 gives an
            // EXACTLY height of 150.
            measuredHeight = MeasureSpec.makeMeasureSpec((int) (measuredWidth / aspectRatio), MeasureSpec.EXACTLY);
        }

        // 3. Tell the super class that this is the desired measurements
        super.onMeasure(widthMeasureSpec, measuredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With no drawable, no border is drawn.
        if (getDrawable() == null) {
            return;
        }
        if (borderWidth > 0) {
            // 边框画在控件范围之内
            int lineOffset = borderWidth / 2;
            canvas.drawRect(lineOffset, lineOffset, getWidth() - lineOffset, getHeight() - lineOffset, borderPaint);
        }
    }
}
