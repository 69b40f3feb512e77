/*
 * IDataEvent.download reports here, by update type, whether the download succeeded.
 */
package com.galvano.browser.data_manage.manager;

public interface IDataUpdateComplete {
    void onDownloaded(int type, boolean success);
}
