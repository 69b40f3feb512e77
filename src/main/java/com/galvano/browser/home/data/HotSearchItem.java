package com.galvano.browser.home.data;

import android.graphics.Bitmap;

/**
 * One hot site of the address bar's hot search grid.
 */
public class HotSearchItem {
    private Bitmap icon;
    private String title;
    private String url;

    public Bitmap getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
