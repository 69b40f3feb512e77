/*
 * A TypefacedTextView whose maximum width is the screen width minus a reserved width from XML
 * attribute index 0. Without that attribute the reserved width is 0, so the limit is the full
 * screen width.
 */
package com.galvano.browser.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.common.ui.widget.res.AttrResources;
import com.galvano.browser.utils.DensityUtils;

/**
 * 最大宽度为屏幕宽度减去预留宽度的文本控件
 */
public class PbSourceTextView extends TypefacedTextView {

    private int reservedWidth = 0;

    public PbSourceTextView(final Context context) {
        this(context, null);
    }

    public PbSourceTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PbSourceTextView(final Context context, final AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final TypedArray attributes = context.obtainStyledAttributes(attrs, AttrResources.Styleable.PbSourceTextView, defStyleAttr, 0);
        // Converting the 0 default from dp still gives 0 px. The XML value, already in pixels,
        // then replaces it when present.
        reservedWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, reservedWidth, metrics);
        reservedWidth = attributes.getDimensionPixelSize(0, reservedWidth);

        int maxWidth = DensityUtils.getScreenWidth() - reservedWidth;
        // When the reserved width reaches or exceeds the screen width, no maximum is set. For
        // example, a 1080 screen with 200 reserved gives 880.
        if (maxWidth > 0) {
            setMaxWidth(maxWidth);
        }
        
        attributes.recycle();
    }
}
