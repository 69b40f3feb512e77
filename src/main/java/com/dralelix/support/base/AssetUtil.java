package com.dralelix.support.base;

import android.content.Context;

import com.galvano.browser.utils.FileUtil;

import java.io.File;
import java.io.IOException;

public class AssetUtil {

    /**
     * Copies the asset of this name to the files directory under the same name, replacing what is
     * there.
     */
    public static void copyAsset(Context context, String name) throws IOException {
        FileUtil.copyStreamToFile(context.getAssets().open(name), new File(context.getFilesDir(), name));
    }
}
