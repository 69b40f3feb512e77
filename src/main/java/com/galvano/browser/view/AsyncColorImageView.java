package com.galvano.browser.view;

import android.content.Context;
import android.util.AttributeSet;

import com.galvano.browser.home.view.AsyncImageView;

/**
 * The home search box's engine logo: an AsyncImageView whose alpha follows night mode.
 */
public class AsyncColorImageView extends AsyncImageView {

    public AsyncColorImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AsyncColorImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
