/*
 * Registers an updater under the key uas with UpdateManagerNew; clearUas itself deletes nothing.
 * When the updater is invoked, it deletes the uas folder under the external cache directory,
 * skipping that step if no directory is available, and then clears the recorded uas version.
 */
package com.galvano.browser.update;

import com.galvano.browser.BrowserApp;
import com.galvano.browser.model.impl.manager.UpdateManagerNew;
import com.galvano.browser.utils.FileUtils;
import com.galvano.browser.utils.StorageUtils;

import java.io.File;

public final class UasCacheCleaner {

    public static void clearUas() {
        UpdateManagerNew.register("uas", new UpdateManagerNew.IUpdater() {
            @Override
            public void onUpdate(String oldVersion) {
                File externalCacheDir = StorageUtils.getExternalCacheDir(BrowserApp.getAppContext());
                if (externalCacheDir != null) {
                    FileUtils.deleteFileOrDir(externalCacheDir.getAbsolutePath() + "/uas");
                }

                // clear version
                UpdateManagerNew.clearVersion("uas");
            }
        });
    }
}
