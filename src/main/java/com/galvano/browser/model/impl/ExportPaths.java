package com.galvano.browser.model.impl;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Where exports are written and where an archive may unpack.
 */
public class ExportPaths {

    /**
     * The given directory, or the public Download directory when it is empty.
     */
    public static String resolve(String path) {
        if (!TextUtils.isEmpty(path)) {
            return path;
        }
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getAbsolutePath();
    }

    /**
     * The canonical directory holding zipFile, or "" when it cannot be resolved.
     */
    public static String getUnzipRootPath(String zipFile) {
        try {
            File dir = new File(zipFile).getCanonicalFile().getParentFile();
            return dir == null ? "" : dir.getPath();
        } catch (IOException e) {
            return "";
        }
    }
}
