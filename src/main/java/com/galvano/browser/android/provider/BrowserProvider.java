package com.galvano.browser.android.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galvano.browser.data_manage.provider.quick_access.ItemTable;
import com.galvano.browser.home.SearchHistoryTable;

/**
 * The browser database (browser.db): the bookmark/history table and the searches table that
 * BrowserProvider2 serves, the search_history table SearchHistoryTable works on directly, and the
 * legacy quick_access table QuickAccessDataManager still reads.
 */
public class BrowserProvider {

    private static final String DATABASE_NAME = "browser.db";
    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper helper;

    /**
     * One helper per application. A different application context (a new process state) gets a
     * new helper.
     */
    public static synchronized SQLiteOpenHelper getDatabaseHelper(Context context) {
        Context appContext = context.getApplicationContext();
        if (helper == null || helper.context != appContext) {
            helper = new DatabaseHelper(appContext);
        }
        return helper;
    }

    /**
     * Null until the helper exists; BrowserProvider2 creates it when the application starts.
     */
    public static synchronized SQLiteDatabase getDatabase() {
        return helper == null ? null : helper.getWritableDatabase();
    }

    static class DatabaseHelper extends SQLiteOpenHelper {
        final Context context;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // folder_id 0 is the root folder, which has no row. "postion" is spelled as every
            // caller spells it.
            db.execSQL("CREATE TABLE bookmarks ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "title TEXT,"
                    + "url TEXT,"
                    + "visits INTEGER DEFAULT 0,"
                    + "date INTEGER DEFAULT 0,"
                    + "created INTEGER DEFAULT 0,"
                    + "bookmark INTEGER DEFAULT 0,"
                    + "user_entered INTEGER DEFAULT 0,"
                    + "favicon BLOB,"
                    + "thumbnail BLOB,"
                    + "touch_icon BLOB,"
                    + "folder_id INTEGER DEFAULT 0,"
                    + "postion INTEGER DEFAULT 0,"
                    + "description TEXT,"
                    + "keyword TEXT,"
                    + "host TEXT,"
                    + "modified INTEGER DEFAULT 0,"
                    + "version INTEGER DEFAULT 0,"
                    + "type INTEGER DEFAULT " + BrowserProvider2.NodeType.BOOKMARK
                    + ");");
            db.execSQL("CREATE TABLE searches ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "search TEXT,"
                    + "date INTEGER"
                    + ");");
            db.execSQL(SearchHistoryTable.CREATE_TABLE_SQL);
            db.execSQL(ItemTable.CREATE_TABLE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
