/*
 * Icon queries and saves are posted to the data thread, and their results are handed to the
 * caller's callback there, while getWebAppIconJs reads the script file on the caller's thread. The
 * nested IconTable owns the web_app_icon table and is exposed through getDbBackend; the
 * "webappicon" folder is exposed through getFileBackend.
 */
package com.galvano.browser.data_manage.provider.wabapp_icon;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.galvano.browser.data_manage.manager.BaseDataManager;
import com.galvano.browser.data_manage.manager.db_manager.BaseDbHandler;
import com.galvano.browser.data_manage.manager.db_manager.IDataDbBackend;
import com.galvano.browser.data_manage.manager.file_manager.IDataFileBackend;
import com.galvano.browser.data_manage.manager.update.UpdateStore;
import com.galvano.browser.utils.CommonUtils;
import com.galvano.browser.utils.CursorUtils;

/**
 * The icons web apps declare for their home screen shortcut, one per host in data.db, and the
 * script that finds them on a page (the "webappicon_js" update file, type 8).
 */
public class WebAppIconProvider extends BaseDataManager {

    /**
     * host is the key that was queried, title comes from the row, and icon is decoded from the
     * stored blob.
     */
    public static class IconResult {
        public String host;
        public String title;
        public Bitmap icon;
    }

    public interface QueryCallback {
        void onQueryResult(IconResult iconResult);
    }

    public interface SaveCallback {
        void onSaved(long rowid);
    }

    private final IconTable table = new IconTable();

    private final IDataFileBackend fileBackend = new IDataFileBackend() {
        @Override
        public String getDirName() {
            return "webappicon";
        }
    };

    public IDataDbBackend getDbBackend() {
        return table;
    }

    public IDataFileBackend getFileBackend() {
        return fileBackend;
    }

    /**
     * The script from the last type 8 update, or null when none has arrived.
     */
    public String getWebAppIconJs() {
        // UpdateStore keeps the file path for each update type, and a null or empty path means no
        // type 8 file is on record.
        String path = UpdateStore.getInstance().getPath(8);
        if (path == null || path.isEmpty()) {
            return null;
        }
        // The whole file is read into one string on every call, with no caching.
        return CommonUtils.readFileToString(path);
    }

    /**
     * The callback runs on the data thread with the stored icon, or null when the host has none.
     */
    public void queryByHost(final String host, final QueryCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                // The callback is called without a null check, so callers of queryByHost must pass
                // one.
                callback.onQueryResult(table.query(host));
            }
        });
    }

    public void saveIcon(final String host, final Bitmap icon, final String title, final SaveCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                // The returned value is the row id of the replaced row, or -1 when the write
                // failed.
                long rowid = table.save(host, icon, title);
                if (callback != null) {
                    callback.onSaved(rowid);
                }
            }
        });
    }

    /**
     * host is the primary key, so each host has at most one row and a new save overwrites the old
     * one.
     */
    private static class IconTable extends BaseDbHandler<Object> {
        private static final String TABLE = "web_app_icon";

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE if not exists " + TABLE
                    + " (host TEXT PRIMARY KEY, title TEXT, icon BLOB DEFAULT NULL);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The create statement uses "if not exists", so an upgrade leaves an existing table
            // and its rows as they are.
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onCreate(db);
        }

        IconResult query(String host) {
            acquiredNotNull();
            Cursor cursor = null;
            try {
                // The host goes in as a bound argument, and because host is the key the cursor
                // holds zero or one row.
                cursor = getReadableDb().rawQuery("select * from " + TABLE + " where host=?", new String[] {host});
                if (cursor.moveToNext()) {
                    IconResult result = new IconResult();
                    result.host = host;
                    result.title = cursor.getString(cursor.getColumnIndex("title"));
                    result.icon = bytesToBitmap(cursor.getBlob(cursor.getColumnIndex("icon")));
                    return result;
                }
            } catch (Exception e) {
                // A failed read falls through to return null, so callers see the same result as
                // when no icon is stored.
                handleDbException(TABLE, e);
            } finally {
                // The cursor is closed on every path, including the early return of a found row.
                CursorUtils.closeQuietly(cursor);
            }
            return null;
        }

        /**
         * Replaces the host's icon; returns the row id or -1.
         */
        long save(String host, Bitmap icon, String title) {
            acquiredNotNull();
            try {
                ContentValues values = new ContentValues();
                values.put("host", host);
                values.put("title", title);
                values.put("icon", bitmapToBytes(icon));
                // replace performs an insert or replace, so an existing row for the host is
                // deleted and a new one is written.
                return getWritableDb().replace(TABLE, null, values);
            } catch (Exception e) {
                handleDbException(TABLE, e);
                return -1;
            }
        }
    }
}
