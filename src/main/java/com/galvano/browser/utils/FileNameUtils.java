package com.galvano.browser.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

public class FileNameUtils {
    /**
     * The name URLUtil guesses from the content disposition, the URL and the mime type. When
     * neither the content disposition nor the URL's path names a file, that is URLUtil's stand-in
     * name "downloadfile" with an extension, given only with useDefaultName; otherwise "".
     */
    public static String guessFileName(String url, String contentDisposition, String mimeType,
            boolean useDefaultName) {
        if (!useDefaultName && TextUtils.isEmpty(Uri.parse(url).getLastPathSegment())
                && (contentDisposition == null || !contentDisposition.contains("filename"))) {
            return "";
        }
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }
}
