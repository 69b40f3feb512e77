package com.galvano.browser.data_manage.manager.ver_manager;

import com.galvano.browser.EngineController;
import com.galvano.browser.data_manage.manager.IDataVerChange;
import com.galvano.browser.data_manage.manager.db_manager.IDataDbBackend;
import com.galvano.browser.utils.AssetsUtil;

import org.json.JSONObject;

/**
 * The data version recorded per type name, kept in the data_ver table. Default versions come from
 * the "update_version" asset, a JSON object of name to version.
 */
public class DataVerManager {
    private final DataVerHandler handler;

    public DataVerManager(IDataVerChange listener) {
        handler = new DataVerHandler(listener);
    }

    public IDataDbBackend getDbBackend() {
        return handler;
    }

    public String getVersion(String name) {
        return handler.getVersion(name);
    }

    public long insertVersion(String name, String version) {
        return handler.insertVersion(name, version);
    }

    /**
     * Non-zero when exactly this version is recorded for the name.
     */
    public long getVersionId(String name, String version) {
        return handler.getVersionId(name, version);
    }

    /**
     * Records the version for the name, replacing the one recorded before.
     */
    public long addVersion(String name, String version) {
        long rows = handler.updateVersion(name, version);
        if (rows <= 0) {
            rows = handler.insertVersion(name, version);
        }
        return rows;
    }

    /**
     * The version the "update_version" asset gives the name, "" when it gives none.
     */
    public String getDefaultVersion(String name) {
        try {
            return new JSONObject(AssetsUtil.readAssetText(EngineController.getAppContext(), "update_version", "UTF-8"))
                    .optString(name);
        } catch (Exception e) {
            return "";
        }
    }
}
