package com.galvano.browser.data_manage.manager;

/**
 * One kind of data as EventManager drives it: loaded and merged from local files at start (or,
 * when isRemote, in the later remote phase), and downloaded when the update service has a new
 * version of its type.
 */
public interface IDataEvent {
    /** The update type index (IUpdateHandler.TYPE_NAMES). */
    int getType();

    /** True when load and merge belong to the remote phase. */
    boolean isRemote();

    void load();

    /** Merges the update file at path into the stored data; true when anything changed. */
    boolean merge(String path);

    /** Applies the downloaded file at path and reports to complete. */
    void download(String path, IDataUpdateComplete complete);

    /** The update service has nothing new for this type. */
    void onNoUpdate();
}
