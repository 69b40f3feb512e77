package com.galvano.browser.data_manage.manager.file_manager;

/**
 * The file-side store of a provider: a folder under the app data directory.
 */
public interface IDataFileBackend {
    /** The folder name under the app data directory. */
    String getDirName();
}
