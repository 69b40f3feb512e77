package com.galvano.browser.utils;

import android.webkit.MimeTypeMap;

public class FileExtensionUtils {
    /**
     * The extension of the URL's file name, without the dot; "" when there is none.
     */
    public static String getExtensionFromUrl(String url) {
        return MimeTypeMap.getFileExtensionFromUrl(url);
    }

    public static String getExtension(String url) {
        return getExtensionFromUrl(url);
    }
}
