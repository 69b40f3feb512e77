package com.galvano.browser.webdata;

import com.galvano.browser.model.impl.BrowserSettingsModel;

/**
 * The tab state as written to and read from the disk cache.
 */
public class TabsData extends TabState {
    private static final long serialVersionUID = 1L;

    /**
     * Saved tabs are brought back only while the "restore tabs" setting is on.
     */
    public static boolean isEnabled() {
        return BrowserSettingsModel.getInstance().isRestoreTabOnStart();
    }
}
