package com.galvano.browser.data_manage.manager.file_manager;

import com.galvano.browser.EngineController;
import com.galvano.browser.utils.CommonUtils;

import java.io.File;

/**
 * Gives each registered file backend its folder under the app data directory.
 */
public class FileManager {

    /**
     * Creates the backend's folder when it is missing.
     */
    public static void register(IDataFileBackend backend) {
        File dir = new File(CommonUtils.getAppDataDir(EngineController.getAppContext()) + backend.getDirName());
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }
}
