package com.galvano.browser.android.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.galvano.browser.content.widget.url.UrlFormatter;
import com.galvano.browser.utils.CursorUtils;

/**
 * Bookmarks and history in one table, served under two URIs that both see every row. A history
 * row has bookmark = 0. A bookmark or folder row has bookmark = 1, a type (NodeType), the id of its
 * folder (0 for the root, which has no row) and a postion inside it. Searches have their own
 * table.
 * <p>
 * Queries go through a plain SQLiteQueryBuilder, which wraps the selection in parentheses, so a
 * caller's selection such as "visits>0) group by (url" adds a GROUP BY, and a sort order may end
 * with a LIMIT.
 */
public class BrowserProvider2 extends ContentProvider {

    public static final String AUTHORITY = "com.extreme.privacy.fast.xpbrowser.browserprovider";

    public static final Uri BOOKMARKS_URI = Uri.parse("content://" + AUTHORITY + "/bookmarks");
    public static final Uri HISTORY_URI = Uri.parse("content://" + AUTHORITY + "/history");
    private static final Uri SEARCHES_URI = Uri.parse("content://" + AUTHORITY + "/searches");

    /**
     * Bookmark rows. Indices 0 (_id), 1 (title), 2 (url), 8 (favicon) and 18 (type) are read by
     * position.
     */
    public static final String[] PROJECTION = new String[]{
            "_id", // 0
            "title", // 1
            "url", // 2
            "visits", // 3
            "date", // 4
            "created", // 5
            "bookmark", // 6
            "user_entered", // 7
            "favicon", // 8
            "thumbnail", // 9
            "touch_icon", // 10
            "folder_id", // 11
            "postion", // 12
            "description", // 13
            "keyword", // 14
            "host", // 15
            "modified", // 16
            "version", // 17
            "type" // 18
    };

    /**
     * History rows. Index 2 (visits) is read by position.
     */
    public static final String[] HISTORY_PROJECTION = new String[]{
            "_id", // 0
            "url", // 1
            "visits", // 2
            "date", // 3
            "bookmark", // 4
            "title", // 5
            "favicon", // 6
            "thumbnail", // 7
            "touch_icon", // 8
            "user_entered" // 9
    };

    /**
     * The type column of a bookmark row.
     */
    public static class NodeType {
        public static final int BOOKMARK = 1;
        public static final int FOLDER = 2;
    }

    /**
     * Ordering inside a folder: a folder's first row takes MAX_RANGE and each new row goes STEP
     * below the lowest. Rows are written with these types and read back with NodeType's, so the
     * two pairs are the same values.
     */
    public static class POSITIONS {
        public static final int STEP = 4096;
        public static final int MAX_RANGE = 1 << 30;
        public static final int TYPE_FOLDER = NodeType.FOLDER;
        public static final int TYPE_BOOKMARK = NodeType.BOOKMARK;
    }

    private static final String TABLE_BOOKMARKS = "bookmarks";
    private static final String TABLE_SEARCHES = "searches";

    private static final int BOOKMARKS = 1;
    private static final int BOOKMARKS_ID = 2;
    private static final int HISTORY = 3;
    private static final int SEARCHES = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "bookmarks", BOOKMARKS);
        MATCHER.addURI(AUTHORITY, "bookmarks/#", BOOKMARKS_ID);
        MATCHER.addURI(AUTHORITY, "history", HISTORY);
        MATCHER.addURI(AUTHORITY, "searches", SEARCHES);
    }

    @Override
    public boolean onCreate() {
        BrowserProvider.getDatabaseHelper(getContext());
        return true;
    }

    private SQLiteDatabase getDb() {
        return BrowserProvider.getDatabaseHelper(getContext()).getWritableDatabase();
    }

    private static String tableOf(int match) {
        switch (match) {
            case BOOKMARKS:
            case BOOKMARKS_ID:
            case HISTORY:
                return TABLE_BOOKMARKS;
            case SEARCHES:
                return TABLE_SEARCHES;
            default:
                return null;
        }
    }

    private static String tableOf(Uri uri) {
        String table = tableOf(MATCHER.match(uri));
        if (table == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    /**
     * For bookmarks/# the id is added to the selection as one more argument.
     */
    private static String whereOf(Uri uri, String selection) {
        if (MATCHER.match(uri) == BOOKMARKS_ID) {
            return DatabaseUtils.concatenateWhere(selection, "_id=?");
        }
        return selection;
    }

    private static String[] argsOf(Uri uri, String[] selectionArgs) {
        if (MATCHER.match(uri) == BOOKMARKS_ID) {
            return DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[]{Long.toString(ContentUris.parseId(uri))});
        }
        return selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(tableOf(uri));
        return builder.query(getDb(), projection, whereOf(uri, selection),
                argsOf(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = getDb().insert(tableOf(uri), null, values);
        if (id < 0) {
            return null;
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String table = tableOf(uri);
        SQLiteDatabase db = getDb();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                if (db.insert(table, null, v) >= 0) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return getDb().update(tableOf(uri), values, whereOf(uri, selection),
                argsOf(uri, selectionArgs));
    }

    /**
     * A folder row goes with everything filed under it.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = tableOf(uri);
        String where = whereOf(uri, selection);
        String[] args = argsOf(uri, selectionArgs);
        if (TABLE_BOOKMARKS.equals(table)) {
            deleteContents(getDb(), where, args);
        }
        return getDb().delete(table, where, args);
    }

    private static void deleteContents(SQLiteDatabase db, String where, String[] args) {
        Cursor c = db.query(TABLE_BOOKMARKS, new String[]{"_id"},
                DatabaseUtils.concatenateWhere(where, "bookmark = 1 AND type = " + NodeType.FOLDER),
                args, null, null, null);
        try {
            while (c.moveToNext()) {
                String[] folder = new String[]{c.getString(0)};
                deleteContents(db, "bookmark = 1 AND folder_id = ?", folder);
                db.delete(TABLE_BOOKMARKS, "bookmark = 1 AND folder_id = ?", folder);
            }
        } finally {
            c.close();
        }
    }

    /**
     * Removes every history row and clears the visit traces (visits, last visit, typed flag) of
     * bookmark rows, which stay.
     */
    public static void clearHistory(ContentResolver cr) {
        cr.delete(HISTORY_URI, "bookmark = 0", null);
        ContentValues values = new ContentValues();
        values.put("visits", 0);
        values.put("date", 0);
        values.put("user_entered", 0);
        cr.update(HISTORY_URI, values, "bookmark = 1", null);
    }

    public static void clearSearches(ContentResolver cr) {
        cr.delete(SEARCHES_URI, null, null);
    }

    /**
     * Records a visit of url (stored normalised). real is false when the user entered the URL:
     * then the row is marked user-entered instead of counting a visit. An existing row for the URL
     * (a history row before a bookmark row) is updated; otherwise a history row titled with the URL
     * is added.
     */
    public static void updateVisitedHistory(ContentResolver cr, String url, boolean real) {
        url = UrlFormatter.normalizeUrl(url);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        long now = System.currentTimeMillis();
        Cursor c = null;
        try {
            c = cr.query(HISTORY_URI, new String[]{"_id", "visits"}, "url=?", new String[]{url},
                    "bookmark ASC, _id ASC");
            ContentValues values = new ContentValues();
            values.put("date", now);
            if (c != null && c.moveToFirst()) {
                if (real) {
                    values.put("visits", c.getInt(1) + 1);
                } else {
                    values.put("user_entered", 1);
                }
                cr.update(HISTORY_URI, values, "_id=?", new String[]{Long.toString(c.getLong(0))});
            } else {
                values.put("url", url);
                values.put("title", url);
                values.put("bookmark", 0);
                values.put("created", now);
                values.put("visits", real ? 1 : 0);
                values.put("user_entered", real ? 0 : 1);
                cr.insert(HISTORY_URI, values);
            }
        } finally {
            CursorUtils.closeQuietly(c);
        }
    }
}
