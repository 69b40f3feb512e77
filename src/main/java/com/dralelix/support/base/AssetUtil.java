package com.dralelix.support.base;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetUtil {

    /**
     * Copies the asset of this name to the files directory under the same name, replacing what is
     * there.
     */
    public static void copyAsset(Context context, String name) throws IOException {
        InputStream in = context.getAssets().open(name);
        try {
            OutputStream out = new FileOutputStream(new File(context.getFilesDir(), name));
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
