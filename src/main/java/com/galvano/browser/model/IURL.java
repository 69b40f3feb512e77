package com.galvano.browser.model;

import android.graphics.Bitmap;

/**
 * URL-level access to the history store: a page's title and icon are saved in the background and
 * the receiver, when given, is told on the UI thread.
 */
public interface IURL {

    interface IUrlReceiver {
        void onTitleUpdated(Object token);

        void onVisitRecorded(Object token);

        void onIconUpdated(Object token, boolean success);

        void onVisitCount(Object token, int count);
    }

    void loadIcon(String title, String url, Bitmap icon, IUrlReceiver receiver, Object token);

    void loadTitle(String title, String url, IUrlReceiver receiver, Object token);
}
