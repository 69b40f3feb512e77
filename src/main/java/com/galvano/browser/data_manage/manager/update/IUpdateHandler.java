/*
 * Defines one updatable data category: the handler starts its own update request, takes back
 * versions, data or errors, and reports its index into the shared name table.
 */
package com.galvano.browser.data_manage.manager.update;

public interface IUpdateHandler {
    /**
     * A name's position in this table is the type number used by storage, version rows and
     * responses; for example, index 1 is search_engine.
     */
    public static final String[] TYPE_NAMES = new String[] {
            "reserve",
            "search_engine",
            "quick_access",
            "recommend",
            "preferences",
            "keyword_sensitive",
            "night_mode",
            "hot_sites",
            "webappicon_js",
            "addshortcut_opt",
            "count"
    };

    public void requestUpdate();
    public void onVersionReceived(String version);
    public void onUpdateData(String version, String data);
    public void onUpdateError();
    public int getTypeIndex();
}
