/*
 * Hears of a data type moving from one version string to another.
 */
package com.galvano.browser.data_manage.manager;

public interface IDataVerChange {
    void onVersionChanged(int type, String oldVersion, String newVersion);
}
