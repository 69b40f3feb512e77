package com.galvano.browser.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Paints one drawable over the view, inset by the offsets given, so a background can shrink from
 * one side while the view around it slides.
 */
public class BgPainter extends View {
    private Drawable drawable;
    private int offsetLeft;
    private int offsetTop;
    private int offsetRight;
    private int offsetBottom;

    public BgPainter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPainterDrawable(int resId) {
        drawable = getResources().getDrawable(resId);
        invalidate();
    }

    public void setOffset(int left, int top, int right, int bottom) {
        offsetLeft = left;
        offsetTop = top;
        offsetRight = right;
        offsetBottom = bottom;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawable != null) {
            drawable.setBounds(offsetLeft, offsetTop, getWidth() - offsetRight, getHeight() - offsetBottom);
            drawable.draw(canvas);
        }
    }
}
