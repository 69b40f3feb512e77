package com.galvano.common.file;

import android.app.Activity;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.galvano.browser.view.impl.UploadHandler;
import com.galvano.share.session.ShareSession;

/**
 * Picks a file for a page's upload field in another app. The UploadHandler waits for the result
 * through ShareSession, where MainController hands it over.
 */
public class FileChooser {

    public static void openFileChooser(Activity activity, ValueCallback<Uri> callback, String acceptType,
            String capture) {
        UploadHandler handler = new UploadHandler(activity);
        ShareSession.setResultListener(handler);
        handler.openFileChooser(callback, acceptType, capture);
    }

    public static void openFileChooser(Activity activity, ValueCallback<Uri[]> callback,
            WebChromeClient.FileChooserParams params) {
        UploadHandler handler = new UploadHandler(activity);
        ShareSession.setResultListener(handler);
        handler.showFileChooser(callback, params.createIntent());
    }
}
