package com.galvano.browser.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame of browser_mainview_content that holds the address bar, the web views, the home page
 * and the action bar background; the tab switcher and the info bars are laid over it.
 */
public class BrowserMainView extends FrameLayout {

    public BrowserMainView(Context context) {
        super(context);
    }

    public BrowserMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
