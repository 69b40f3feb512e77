/*
 * Keeps one version string per data name in the SQLite table data_ver and tells a listener when a
 * stored version changes. Reads return null or 0 when no row matches. Writes return the insert row
 * id or the count of updated rows, or -1 after an exception. Only a positive result fires
 * onVersionChanged, with the type index derived from the name.
 */
package com.galvano.browser.data_manage.manager.ver_manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galvano.browser.data_manage.manager.IDataVerChange;
import com.galvano.browser.data_manage.manager.db_manager.BaseDbHandler;
import com.galvano.browser.data_manage.manager.update.IUpdateHandler;
import com.galvano.browser.utils.BrowserLogger;
import com.galvano.browser.utils.CursorUtils;

public class DataVerHandler extends BaseDbHandler<Object> {

    private static final String DATA_VER_TABLE = "data_ver";
    private static final String DATA_VER_NAME_ATTR = "name";
    private static final String DATA_VER_VERSION_ATTR = "ver";

    /**
     * Receives the type index, the old version and the new version after each successful insert or
     * update.
     */
    private IDataVerChange listener;

    public DataVerHandler(IDataVerChange listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        BrowserLogger.info("DataVerHandler", "Create db!");
        // name is the primary key, so each name has at most one row.
        db.execSQL("CREATE TABLE if not exists " + DATA_VER_TABLE + " ( " + DATA_VER_NAME_ATTR +
                       " TEXT PRIMARY KEY, " + DATA_VER_VERSION_ATTR + " TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Re-running the guarded create keeps existing rows on both upgrade and downgrade; only a
        // missing table gets created.
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    public String getVersion(String name) {
        acquiredNotNull();

        String ver = null;
        Cursor cursor = null;
        try {
            cursor = getReadableDb().rawQuery(
                    String.format("select * from %s where %s=?", DATA_VER_TABLE, DATA_VER_NAME_ATTR),
                    new String[] {name}
            );
            // Leaves ver null when the name has no row or the query throws.
            if (null != cursor && cursor.moveToNext()) {
                int columnIndex = cursor.getColumnIndex(DATA_VER_VERSION_ATTR);
                ver = cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            BrowserLogger.error("DataVerHandler", e.toString());
            handleDbException(DATA_VER_TABLE, e);
        } finally {
            CursorUtils.closeQuietly(cursor);
        }

        return ver;
    }

    /**
     * The row id of the row holding exactly this name and version, 0 when there is none.
     */
    public long getVersionId(String name, String ver) {
        acquiredNotNull();

        long id = 0;
        Cursor cursor = null;
        try {
            // A null version is matched as the empty string, so a row whose ver column holds SQL
            // NULL does not match and the result is 0.
            cursor = getReadableDb().rawQuery(
                    String.format("select rowid from %s where %s=? and %s=?", DATA_VER_TABLE, DATA_VER_NAME_ATTR, DATA_VER_VERSION_ATTR),
                    new String[] {name, ver == null ? "" : ver}
            );
            if (null != cursor && cursor.moveToNext()) {
                id = cursor.getLong(0);
            }
        } catch (Exception e) {
            handleDbException(DATA_VER_TABLE, e);
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        return id;
    }

    public long insertVersion(String name, String ver) {
        acquiredNotNull();

        long row = 0;
        try {
            SQLiteDatabase db = getWritableDb();
            ContentValues values = new ContentValues();
            values.put(DATA_VER_NAME_ATTR, name);
            values.put(DATA_VER_VERSION_ATTR, ver);
            // A second insert for an existing name breaks the primary key; SQLiteDatabase.insert
            // then returns -1 and no notification is sent.
            row = db.insert(DATA_VER_TABLE, null, values);
        } catch (Exception e) {
            e.printStackTrace();
            BrowserLogger.error("DataVerHandler", e.toString());
            row = -1;
            handleDbException(DATA_VER_TABLE, e);
        }

        if (row > 0) {
            // An insert reports the old version as the empty string.
            listener.onVersionChanged(getTypeIndex(name), "", ver);
        }
        return row;
    }

    public long updateVersion(String name, String ver) {
        acquiredNotNull();

        long row = 0;
        // Read before the update so the listener gets the previous value. A name with no row
        // updates 0 rows, so no notification follows.
        String oldVersion = getVersion(name);
        try {
            SQLiteDatabase db = getWritableDb();
            ContentValues values = new ContentValues();
            values.put(DATA_VER_VERSION_ATTR, ver);
            String whereClause = DATA_VER_NAME_ATTR + "=?";
            String[] whereArgs = new String[] {name};
            row += db.update(DATA_VER_TABLE, values, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            BrowserLogger.error("DataVerHandler", e.toString());
            row = -1;
            handleDbException(DATA_VER_TABLE, e);
        }

        if (row > 0) {
            listener.onVersionChanged(getTypeIndex(name), oldVersion, ver);
        }
        return row;
    }

    /**
     * Maps a name to its position in TYPE_NAMES, and an unknown name yields 0, the reserve slot.
     * Example: "night_mode" gives 6.
     */
    private int getTypeIndex(String name) {
        int ret = 0;
        for (int i = 0; i < IUpdateHandler.TYPE_NAMES.length; ++i) {
            if (IUpdateHandler.TYPE_NAMES[i].equals(name)) {
                ret = i;
            }
        }
        return ret;
    }

}
