/*
 * Supplies the IDataDbBackend that holds a provider's tables in data.db.
 */
package com.galvano.browser.data_manage.manager;

import com.galvano.browser.data_manage.manager.db_manager.IDataDbBackend;

public interface IGetIDataBackend {
    IDataDbBackend getDbBackend();
}
