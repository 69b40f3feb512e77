/*
 * Persists downloaded update data per type index. The payload goes to a file named after the type,
 * while its version and file path go to a SharedPreferences file of the same name. getVersion and
 * getPath read those values back to locate the latest saved data.
 */
package com.galvano.browser.data_manage.manager.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galvano.browser.EngineController;
import com.galvano.browser.utils.CommonUtils;
import com.galvano.browser.utils.FileUtil;
import com.galvano.browser.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;

public class UpdateStore {
    private static UpdateStore instance;

    public static UpdateStore getInstance() {
        if (null == instance) {
            instance = new UpdateStore();
        }

        return instance;
    }

    public void saveUpdate(int type, String version, String data) {
        String filePath = buildPath(type);
        // Empty data writes no file, but the version and path are still recorded.
        if (!TextUtils.isEmpty(data)) {
            try {
                FileUtil.copyStreamToFile(new ByteArrayInputStream(data.getBytes("UTF-8")), new File(filePath));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // commit writes synchronously, so the prefs are on disk when this method returns.
        getPrefs(type).edit().putString("ver", version).putString("path", filePath).commit();
    }

    public String getVersion(int type) {
        return getPrefs(type).getString("ver", "");
    }

    public String getPath(int type) {
        String path = getPrefs(type).getString("path", "");
        //如果path为空，则创建路径
        if((type == 2 ||type == 3) && StringUtils.isBlank(path)){
            path = buildPath(type);
        }
        return path;
    }

    /**
     * Example: type 1 gives the app data dir plus update/search_engine/search_engine.dat, and the
     * directory is created if missing.
     */
    private String buildPath(int type) {
        String dirPath = CommonUtils.getAppDataDir(EngineController.getAppContext()) +
                String.format("update%s%s%s", File.separator, IUpdateHandler.TYPE_NAMES[type], File.separator);
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String fileName = IUpdateHandler.TYPE_NAMES[type] + ".dat";
        return dirPath + fileName;
    }

    private SharedPreferences getPrefs(int type) {
        String spName = String.format("%s", IUpdateHandler.TYPE_NAMES[type]);
        return EngineController.getAppContext().getSharedPreferences(spName, Context.MODE_PRIVATE);
    }
}
