package com.galvano.browser.sync;

import android.util.Base64;

/**
 * Encodes bytes for a request parameter: URL-safe Base64 without padding or line breaks, so the
 * result needs no further escaping in a query string.
 */
public class SyncEncoder {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
