package com.galvano.browser.data_manage.manager.db_manager;

import android.database.sqlite.SQLiteDatabase;

/**
 * The tables of one provider inside data.db.
 */
public interface IDataDbBackend {
    void onCreate(SQLiteDatabase db);

    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
