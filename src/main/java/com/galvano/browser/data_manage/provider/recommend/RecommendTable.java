/*
 * Stores recommendation items in an SQLite table with title, url, favicon and an integer
 * advertisement column, using the cache and database helpers of BaseDbHandler. replaceAll clears
 * and rewrites the table inside one transaction after invalidating the cache. loadAll returns the
 * cache when it is valid; otherwise it reads every row and caches a non-empty result. Both skip
 * urls for which RecommandResult.contains returns true.
 */
package com.galvano.browser.data_manage.provider.recommend;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.galvano.browser.data_manage.manager.db_manager.BaseDbHandler;
import com.galvano.browser.utils.CursorUtils;

import java.util.ArrayList;
import java.util.List;

public class RecommendTable extends BaseDbHandler<List<RecommandUtil.RecommandItem>> {

    public String tableName = "recommend";
    public String idColumn = BaseColumns._ID;

    public String titleColumn = "title";
    public String urlColumn= "url";
    public String faviconColumn = "favicon";
    /**
     * The column is named "advtis", not "advertis"; toContentValues and loadAll both go through
     * this field, so they stay consistent.
     */
    public String advertisColumn = "advtis";

    /**
     * Field initializers run in order, so the name fields above are already set when this string
     * is built.
     */
    public String createTableSql = String.format(
            "CREATE TABLE if not exists %s (%s %s, %s %s, %s %s, %s %s, %s %s);",
            tableName,
            idColumn, "INTEGER PRIMARY KEY AUTOINCREMENT",
            titleColumn, "TEXT",
            urlColumn, "TEXT",
            faviconColumn, "TEXT",
            advertisColumn, "INTEGER DEFAULT 0"
    );



    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTableSql);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Because creation uses "if not exists", upgrade and downgrade leave an existing table and
        // its rows untouched.
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * Returns the rowid of the last insert, 0 when the list is empty or every item is skipped, and
     * -1 on any exception. For example, with three items where the third is skipped, it returns
     * the second insert's rowid.
     */
    public long replaceAll(List<RecommandUtil.RecommandItem> items) {
        long rt = 0;
        acquiredNotNull();
        // The cache is invalidated before writing, so the next loadAll reads the new rows from the
        // database.
        invalidateCache();
        SQLiteDatabase db = null;
        try {
            db = getWritableDb();
            db.beginTransaction();
            db.delete(tableName, null, null);

            int size = items.size();
            for (int i = 0;i < size;i++) {
                RecommandUtil.RecommandItem item = items.get(i);
                if (RecommandUtil.RecommandResult.contains(item.url))
                    continue;
                ContentValues values = toContentValues(item);
                rt = db.insert(tableName, null, values);
            }

            // Without this call, for example after an exception, endTransaction rolls back, and
            // the delete and inserts are discarded together.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            rt = -1;
            handleDbException(tableName, e);
        } finally {
            if (db != null)
                db.endTransaction();
        }

        return rt;
    }

    /**
     * Returns null if the query throws or gives no cursor, and an empty list when no rows qualify.
     * Empty lists are not cached, so each such call queries again.
     */
    public List<RecommandUtil.RecommandItem> loadAll() {
        acquiredNotNull();
        if (isCacheValid()) {
            return (List<RecommandUtil.RecommandItem>) readCache();
        }

        List<RecommandUtil.RecommandItem> items = null;
        Cursor c = null;
        try {
            c = getReadableDb().rawQuery("select * from " + tableName, null);
            if (c != null) {
                items = new ArrayList<>();
                while (c.moveToNext()) {
                    String url = c.getString(c.getColumnIndex(urlColumn));

                    if (RecommandUtil.RecommandResult.contains(url))
                        continue;

                    String title = c.getString(c.getColumnIndex(titleColumn));
                    int adver = c.getInt(c.getColumnIndex(advertisColumn));
                    String favicon = c.getString(c.getColumnIndex(faviconColumn));

                    RecommandUtil.RecommandItem item = new RecommandUtil.RecommandItem();
                    item.favicon = favicon;
                    item.title = title;
                    item.url = url;
                    item.advertis = adver;
                    items.add(item);
                }

                if(!items.isEmpty())
                    writeCache(items);
            }
        } catch (Exception e) {
            e.printStackTrace();
            handleDbException(tableName, e);
        } finally {
            CursorUtils.closeQuietly(c);
        }

        return items;
    }


    private ContentValues toContentValues(RecommandUtil.RecommandItem item) {
        ContentValues values = new ContentValues();
        values.put(titleColumn, item.title);
        values.put(urlColumn, item.url);
        values.put(advertisColumn, item.advertis);
        values.put(faviconColumn, item.favicon);
        return values;
    }

}
