package com.galvano.browser.data_manage.manager.file_manager;

import com.galvano.browser.EngineController;
import com.galvano.browser.utils.CommonUtils;

import java.io.File;

/**
 * Gives each registered file backend its folder under the app data directory.
 */
public class FileManager {

    /**
     * Creates the backend's folder when it is missing and returns it.
     */
    public static File register(IDataFileBackend backend) {
        File dir = getDir(backend);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getDir(IDataFileBackend backend) {
        return new File(CommonUtils.getAppDataDir(EngineController.getAppContext()) + backend.getDirName());
    }
}
