/*
 * Copies bookmark rows between the browser's provider and a standalone SQLite file. Export runs on
 * a background task: it queries the rows marked as bookmarks, copies them into a fresh file inside
 * one transaction, then posts the file length to the callback. Import reads a file's rows, groups
 * them by parent id, and inserts them depth first so each child gets the new id of its inserted
 * folder. COLUMNS drives both queries, and readRow reads its values by position.
 */
package com.galvano.toolkit;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.galvano.browser.android.provider.BrowserProvider2;
import com.galvano.browser.task.TaskExecutor;
import com.galvano.browser.utils.CursorUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Backs up the bookmark tree to a SQLite file and reads such a file back. The file holds one
 * table, bookmarks, with a row per folder or bookmark as BrowserProvider2 stores it.
 */
public class BookmarkProvider {

    public interface ExportBookmarkCompleteCallback {
        /**
         * The length of the written file; 0 or less means the export failed.
         */
        void onExportComplete(long resultLength);
    }

    /**
     * Used both to create the table on export and to query it on import, so the two sides agree on
     * the name.
     */
    private static final String TABLE = "bookmarks";

    /**
     * Column 0 is the row id and column 1 the parent folder id; both are rewritten on import.
     */
    private static final String[] COLUMNS = {
            "_id", "folder_id", "title", "url", "type", "postion", "created", "date", "favicon"
    };

    private final ContentResolver resolver;
    /**
     * Read inside the task that runs after the export, so the callback set at that moment is the
     * one called.
     */
    private ExportBookmarkCompleteCallback completeCallback;

    public BookmarkProvider(Context context) {
        resolver = context.getContentResolver();
    }

    public void setCompleteCallback(ExportBookmarkCompleteCallback callback) {
        completeCallback = callback;
    }

    /**
     * Writes every bookmark and folder to dir/name.db in the background. An existing file is
     * replaced only when overwrite is set. The callback runs on the UI queue.
     */
    public void export(final String dir, final String name, final boolean overwrite) {
        // Any exception from exportTo is printed and leaves length at 0, which the callback then
        // reports as a failure.
        TaskExecutor.post(1, new Runnable() {
            @Override
            public void run() {
                long length = 0;
                try {
                    length = exportTo(new File(dir, name + ".db"), overwrite);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final long result = length;
                TaskExecutor.post(0, new Runnable() {
                    @Override
                    public void run() {
                        if (completeCallback != null) {
                            completeCallback.onExportComplete(result);
                        }
                    }
                });
            }
        });
    }

    private long exportTo(File file, boolean overwrite) {
        // Without overwrite, or when the old file cannot be deleted, returns 0 and leaves the old
        // file as it was.
        if (file.exists()) {
            if (!overwrite || !file.delete()) {
                return 0;
            }
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return 0;
        }

        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            cursor = resolver.query(BrowserProvider2.BOOKMARKS_URI, COLUMNS, "bookmark = 1", null, null);
            // The file was made absent above, so this creates an empty database and the CREATE
            // TABLE below does not clash with an existing table.
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, folder_id INTEGER, title TEXT,"
                    + " url TEXT, type INTEGER, postion INTEGER, created INTEGER, date INTEGER, favicon BLOB)");
            // All inserts commit together; if one throws, setTransactionSuccessful is skipped and
            // endTransaction rolls every row back.
            db.beginTransaction();
            try {
                while (cursor.moveToNext()) {
                    db.insert(TABLE, null, readRow(cursor));
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            CursorUtils.closeQuietly(cursor);
            if (db != null) {
                db.close();
            }
        }
        // Measured after close. A file holding only the empty table still has a positive length,
        // so a positive result does not show that any bookmark was written.
        return file.length();
    }

    /**
     * Adds the tree stored in the file at path under the folder folderId, keeping its folders,
     * and returns the number of rows added.
     */
    public int importFromFile(String path, int folderId) {
        // Read only; a path that cannot be opened as a database throws out of this method.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = null;
        List<ContentValues> rows = new ArrayList<ContentValues>();
        try {
            // Ordered by position so that siblings, which keep list order in byParent, are
            // inserted in their stored order.
            cursor = db.query(TABLE, COLUMNS, null, null, null, null, "postion ASC");
            while (cursor.moveToNext()) {
                rows.add(readRow(cursor));
            }
        } finally {
            CursorUtils.closeQuietly(cursor);
            db.close();
        }

        Map<Long, List<ContentValues>> byParent = new HashMap<Long, List<ContentValues>>();
        Set<Long> ids = new HashSet<Long>();
        // All ids are collected before grouping, so a child listed ahead of its folder is still
        // placed under it.
        for (ContentValues row : rows) {
            ids.add(row.getAsLong("_id"));
        }
        List<ContentValues> top = new ArrayList<ContentValues>();
        for (ContentValues row : rows) {
            Long parent = row.getAsLong("folder_id");
            // A parent id that matches no row in the file makes the row top level. Example: rows
            // {_id 5, folder_id 1} and {_id 7, folder_id 5}; 1 is absent, so row 5 goes to top and
            // row 7 goes under byParent[5].
            if (!ids.contains(parent)) {
                top.add(row);
                continue;
            }
            List<ContentValues> children = byParent.get(parent);
            if (children == null) {
                children = new ArrayList<ContentValues>();
                byParent.put(parent, children);
            }
            children.add(row);
        }
        return insertRows(top, folderId, byParent);
    }

    private int insertRows(List<ContentValues> rows, long folderId, Map<Long, List<ContentValues>> byParent) {
        int count = 0;
        for (ContentValues row : rows) {
            Long oldId = row.getAsLong("_id");
            ContentValues values = new ContentValues(row);
            values.remove("_id");
            // The old _id is dropped so the provider assigns a new one, and folder_id is pointed
            // at the new parent.
            values.put("folder_id", folderId);
            values.put("bookmark", 1);
            Uri uri = resolver.insert(BrowserProvider2.BOOKMARKS_URI, values);
            // A failed insert skips the row and its whole subtree, since its children have no new
            // folder id to go under.
            if (uri == null) {
                continue;
            }
            count++;
            List<ContentValues> children = byParent.get(oldId);
            if (children != null) {
                // Recursion adds each inserted descendant. Example: row 5 is inserted as 42, then
                // row 7 as a child of 42, and the call returns 2.
                count += insertRows(children, ContentUris.parseId(uri), byParent);
            }
        }
        return count;
    }

    /**
     * Reads by column index in COLUMNS order; both export and import query with COLUMNS, so the
     * array and these indexes must change together.
     */
    private static ContentValues readRow(Cursor cursor) {
        ContentValues values = new ContentValues();
        values.put("_id", cursor.getLong(0));
        values.put("folder_id", cursor.getLong(1));
        values.put("title", cursor.getString(2));
        values.put("url", cursor.getString(3));
        values.put("type", cursor.getInt(4));
        values.put("postion", cursor.getLong(5));
        values.put("created", cursor.getLong(6));
        values.put("date", cursor.getLong(7));
        values.put("favicon", cursor.getBlob(8));
        return values;
    }
}
