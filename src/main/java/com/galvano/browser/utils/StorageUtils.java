package com.galvano.browser.utils;

import android.content.Context;

import java.io.File;

public class StorageUtils {
    /**
     * Null when external storage is not available.
     */
    public static File getExternalCacheDir(Context context) {
        return context.getExternalCacheDir();
    }
}
