package com.galvano.browser.view.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The area of SmartSearchInputView under its address bar that holds the suggestions; it fades in
 * and out with the page.
 */
public class SearchContentView extends FrameLayout
{
    public SearchContentView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
