package com.galvano.browser.data_manage.manager.db_manager;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galvano.browser.utils.BrowserLogger;

import java.io.ByteArrayOutputStream;

/**
 * Base of the data.db table handlers: access to the shared database, a cache of the handler's
 * last read of type T, and the helpers the handlers share. Every write takes the writable
 * database, which drops the cache, so a read after a write goes to the table again.
 */
public abstract class BaseDbHandler<T> implements IDataDbBackend {
    private T cache;
    private boolean cacheValid = false;

    /**
     * Checks that data.db has been opened; before DataManager opens it the handler's reads and
     * writes fail inside their own error handling.
     */
    protected boolean acquiredNotNull() {
        DbManager manager = DbManager.peekInstance();
        return manager != null && manager.isOpen();
    }

    /**
     * Runs the handler's own create statement, which only creates what is missing.
     */
    protected void checkTableExistAndCreate() {
        if (!acquiredNotNull()) {
            return;
        }
        try {
            onCreate(getWritableDb());
        } catch (Exception e) {
            handleDbException(getClass().getSimpleName(), e);
        }
    }

    protected SQLiteDatabase getWritableDb() {
        DbManager manager = DbManager.peekInstance();
        if (manager == null) {
            throw new IllegalStateException("data database is not open");
        }
        invalidateCache();
        return manager.getWritableDatabase();
    }

    protected SQLiteDatabase getReadableDb() {
        DbManager manager = DbManager.peekInstance();
        if (manager == null) {
            throw new IllegalStateException("data database is not open");
        }
        return manager.getReadableDatabase();
    }

    protected void handleDbException(String table, Exception e) {
        BrowserLogger.errorWithException("BaseDbHandler", e, "table " + table);
    }

    protected synchronized boolean isCacheValid() {
        return cacheValid;
    }

    protected synchronized T readCache() {
        return cache;
    }

    protected synchronized void writeCache(T data) {
        cache = data;
        cacheValid = true;
    }

    protected synchronized void invalidateCache() {
        cache = null;
        cacheValid = false;
    }

    /**
     * A quoted SQL literal, e.g. it's becomes 'it''s'.
     */
    protected String escapeSqlValue(String value) {
        return DatabaseUtils.sqlEscapeString(value == null ? "" : value);
    }

    protected byte[] bitmapToBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Null for null or undecodable bytes.
     */
    protected Bitmap bytesToBitmap(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
