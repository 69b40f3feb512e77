/*
 * Records search terms in the "search_history" SQLite table of the browser provider database,
 * keeping one row per distinct title and capping how many rows the table holds. addSearchHistory
 * hands the work to TaskExecutor. That task looks the title up with findHistoryId, then either
 * refreshes that row through updateHistory or prunes old rows with truncateHistory before
 * insertHistory adds a new one. Time stamps are epoch milliseconds from System.currentTimeMillis,
 * and truncation orders rows by them, so the most recently searched titles survive.
 * deleteAllHistory empties the table directly on the caller's thread.
 */
package com.galvano.browser.home;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.galvano.browser.android.provider.BrowserProvider;
import com.galvano.browser.task.TaskExecutor;
import com.galvano.browser.utils.BrowserLogger;
import com.galvano.browser.utils.CursorUtils;

public class SearchHistoryTable {
    /**
     * Lists the columns read back by queries; search_type is written on insert but is not part of
     * this projection.
     */
    public static final String[] PROJECTION = {"_id", "title", "time_stamp"};
    public static final String SEARCH_HISTORY_DB_TABLE = "search_history";
    public static final String TITLE = "title";
    public static final String TIME_STAMP = "time_stamp";
    public static final String SEARCH_TYPE = "search_type";
    /**
     * Expands to CREATE TABLE search_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,
     * time_stamp TIMESTAMP, search_type SMALLINT); and uses the same constants as the queries
     * below, so the column names match.
     */
    public static final String CREATE_TABLE_SQL = String.format("CREATE TABLE %s (%s %s, %s %s, %s %s, %s %s);", new Object[]{SEARCH_HISTORY_DB_TABLE, "_id", "INTEGER PRIMARY KEY AUTOINCREMENT", TITLE, "TEXT", TIME_STAMP, "TIMESTAMP", SEARCH_TYPE, "SMALLINT"});
    private static final String TAG = "SearchHistoryTable";

    public static void addSearchHistory(final String title, final int searchType) {
        // Empty or null titles are dropped before any task is posted, so nothing is queued for
        // them.
        if(TextUtils.isEmpty(title)) {
            return;
        }
        TaskExecutor.post(1, new Runnable() {
            public void run() {
                SQLiteDatabase database = BrowserProvider.getDatabase();
                // The database can be null, in which case the task does nothing.
                if(database != null) {
                    int id = SearchHistoryTable.findHistoryId(database, title);
                    // Truncation runs only on the new-row path, so searching a title that is
                    // already stored never shrinks the table.
                    if(id != -1) {
                        SearchHistoryTable.updateHistory(database, id, title);
                    } else {
                        // Pruning runs before the insert, so a table at 50 rows is cut to 20 and
                        // the new title makes 21.
                        SearchHistoryTable.truncateHistory(database);
                        SearchHistoryTable.insertHistory(database, title, searchType);
                    }

                }
            }
        });
    }

    public static void updateHistory(SQLiteDatabase database, int id, String title) {
        if(TextUtils.isEmpty(title)) {
            return;
        } else {
            if(database != null) {
                try {
                    // Matches the one row by its primary key; only title and time_stamp are
                    // rewritten, and search_type keeps the value from the first insert.
                    String e = "_id=" + id;
                    ContentValues locValues = new ContentValues();
                    locValues.put("title", title);
                    locValues.put("time_stamp", Long.valueOf(System.currentTimeMillis()));
                    database.update("search_history", locValues, e, (String[])null);
                } catch (Exception exc) {
                    ;
                }


            }
        }
    }

    public static void deleteAllHistory() {
        SQLiteDatabase database = BrowserProvider.getDatabase();
        if(database != null) {
            try {
                database.delete("search_history", null, null);
            } catch (Exception e) {
                BrowserLogger.error(TAG, "deleteAllHistory fail " + e);
            }


        }
    }

    /**
     * Returns the _id of the first row whose title equals the given one exactly, or -1 for an
     * empty title, a null database, no match or any query error; addSearchHistory treats -1 as
     * "insert a new row".
     */
    public static int findHistoryId(SQLiteDatabase database, String title) {
        if(!TextUtils.isEmpty(title) && database != null) {
            Cursor cursor = null;

            int id;
            try {
                cursor = database.query("search_history", PROJECTION, "title=?", new String[]{title}, null, null, null);
                if(cursor.getCount() <= 0) {
                    return -1;
                }

                cursor.moveToNext();
                id = cursor.getInt(0);
                return id;
            } catch (Exception exc) {
                ;
            } finally {
                // The cursor is closed on every path, including the early returns inside the try.
                CursorUtils.closeQuietly(cursor);
            }


            return -1;
        } else {
            return -1;
        }
    }

    public static void insertHistory(SQLiteDatabase database, String title, int searchType) {
        if(TextUtils.isEmpty(title)) {
            return;
        } else {
            if(database != null) {
                ContentValues values = new ContentValues();
                values.put("title", title);
                values.put("time_stamp", Long.valueOf(System.currentTimeMillis()));
                values.put(SEARCH_TYPE, Integer.valueOf(searchType));
                // The row id returned by insert is not used.
                database.insert("search_history", null, values);
            }

        }
    }

    public static void truncateHistory(SQLiteDatabase database) {
        Cursor cursor = null;

        try {
            if(database != null) {
                try {
                    // Ascending time order puts the oldest rows first, so walking the cursor from
                    // the start removes the oldest first.
                    cursor = database.rawQuery("select _id from search_history order by time_stamp asc;", null);
                    // 记录达到50条时，删除最旧的记录，只保留最新的20条
                    if(cursor != null && cursor.moveToFirst() && cursor.getCount() >= 50) {
                        String e = null;

                        // Deletes count - 20 rows: with 57 rows it removes the 37 oldest and keeps
                        // the newest 20, and below 50 rows nothing is deleted.
                        for(int i = 0; i < cursor.getCount() - 20; ++i) {
                            e = "_id=" + cursor.getInt(0);
                            database.delete("search_history", e, null);
                            // The cursor advances after each delete, so every pass takes the next
                            // oldest id.
                            cursor.moveToNext();
                        }

                        return;
                    }
                } catch (Exception exc) {
                    BrowserLogger.error(TAG, "truncateHistory fail " + exc);
                    return;
                }


            }

            return;
        } finally {
            CursorUtils.closeQuietly(cursor);
        }

    }
}
