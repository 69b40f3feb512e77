/*
 * UpdateNotifier calls this after storing new data, or on an error.
 */
package com.galvano.browser.data_manage.manager.update;

public interface INotifyUpdate {
    void onUpdateNotify(int type);

    void onNoUpdateNotify(int type);
}
