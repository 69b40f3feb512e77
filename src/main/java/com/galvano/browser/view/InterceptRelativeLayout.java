package com.galvano.browser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * The home search area. While the quick access grid is being edited it takes every touch, so its
 * children (engine logo, search box, voice button) cannot be used.
 */
public class InterceptRelativeLayout extends RelativeLayout {
    private boolean gridEditMode = false;

    public InterceptRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setGridEditMode(boolean editMode) {
        gridEditMode = editMode;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return gridEditMode || super.onInterceptTouchEvent(ev);
    }
}
