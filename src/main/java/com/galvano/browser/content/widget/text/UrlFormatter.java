/*
 * Exposes the base formatter under the names address-bar callers use: display text is only
 * trimmed, with null becoming "", and file names come from FileNameUtils unchanged.
 */
package com.galvano.browser.content.widget.text;

import com.galvano.browser.utils.FileNameUtils;

/**
 * The URL formatter under the name AddressBar uses; see content.widget.url.UrlFormatter.
 */
public class UrlFormatter extends com.galvano.browser.content.widget.url.UrlFormatter {

    public static String formatDisplayText(String text) {
        return format(text);
    }

    public static String buildFileName(String url, String contentDisposition, String mimeType, boolean flag) {
        return FileNameUtils.guessFileName(url, contentDisposition, mimeType, flag);
    }
}
