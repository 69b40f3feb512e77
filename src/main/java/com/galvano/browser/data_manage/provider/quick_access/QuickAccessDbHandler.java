/*
 * Stores quick-access grid tiles in one SQLite table and maps each row to and from a GridItem
 * through toContentValues and fromCursor. Every public method first calls acquiredNotNull, and
 * most also call checkTableExistAndCreate. Writes run inside a transaction on the writable
 * database, and on an exception the method logs it, passes it to handleDbException and returns -1
 * or null. A preset tile the user removes can stay as a row with is_delete_flag set, so saveAll
 * carries it over and readers can filter it out. New tiles go in ahead of the row whose type is
 * "add" by deleting that row and inserting it again, which gives it a higher AUTOINCREMENT _id.
 */
package com.galvano.browser.data_manage.provider.quick_access;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galvano.browser.data_manage.manager.db_manager.BaseDbHandler;
import com.galvano.browser.data_manage.provider.recommend.RecommandUtil;
import com.galvano.browser.home.data.GridItem;
import com.galvano.browser.utils.BrowserLogger;
import com.galvano.browser.utils.CursorUtils;

import java.util.ArrayList;
import java.util.List;

public class QuickAccessDbHandler extends BaseDbHandler<List<GridItem>> {
    /**
     * Every SQL statement in this class is built by concatenating this table name.
     */
    public String tableName = "quick_access";
    /**
     * queryItems clears and refills this list when it filters cached items, so a list returned by
     * an earlier call changes on the next such call.
     */
    private List<GridItem> cache =new ArrayList<>();

    @Override
    public void onCreate(SQLiteDatabase db) {
        BrowserLogger.info("QuickAccessHandler", "Create db!");
        // Boolean columns are stored as INTEGER 0/1 and fromCursor reads them back as value == 1.
        // Because of "if not exists", calling this again, as onDowngrade does, leaves an existing
        // table and its rows in place.
        db.execSQL("CREATE TABLE if not exists " + tableName + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "url TEXT, " +"serial_number TEXT,"+
                " title TEXT, title_color INTEGER, " +
                "background_color INTEGER, foreground_color INTEGER," +
                " icon_url TEXT, type TEXT, priority INTEGER default 0, is_deleteable INTEGER default 1, is_editable INTEGER default 0" +
                ", is_edited INTEGER default 0, is_preset INTEGER default 0, is_delete_flag INTEGER default 0" +
                ", visit_count INTEGER default 0, bitmap BLOB DEFAULT NULL );");
    }

    // 目前没有需要升级的表结构
    public void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        BrowserLogger.info("QuickAccessHandler", "onUpgrade , old ver : " +oldVersion + ", new ver : " + newVersion);
        // upgradeTables has an empty body, so an upgrade keeps the table and its data unchanged.
        upgradeTables(db, oldVersion, newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        BrowserLogger.warn("QuickAccessHandler", "onDowngrade , clean db, old ver : " +oldVersion + ", new ver : " + newVersion);
        // CREATE TABLE if not exists leaves an existing table and its rows untouched.
        onCreate(db);
    }

    /**
     * Rewrites the whole table from data while keeping rows that already carry the delete flag.
     * Example: the table holds preset A (flagged) and B, and data is [B, C]; the result is A
     * (flagged), B, C, each with a new _id. Returns the row id of the last insert, 0 if nothing
     * was inserted, or -1 on failure.
     */
    public long saveAll(List<GridItem> data) {
        acquiredNotNull();
        checkTableExistAndCreate();

        long insert = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try  {
            db = getWritableDb();
            db.beginTransaction();

            // Flagged rows are read before the delete below removes them, so they can be written
            // back.
            cursor = db.rawQuery("select * from " + tableName + " where is_delete_flag=1", null);
            List<GridItem> deletedItems = new ArrayList<GridItem>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    deletedItems.add(fromCursor(cursor));
                }
            }
            db.delete(tableName, null, null);

            // Flagged rows are reinserted first, so they receive lower _ids than the rows from
            // data.
            for (int i = 0; i < deletedItems.size(); i++) {
                GridItem gridItem = deletedItems.get(i);
                ContentValues contentValues = toContentValues(gridItem);
                insert = db.insert(tableName, null, contentValues);
            }

            for (int i = 0; i < data.size(); i++) {
                GridItem gridItem = data.get(i);
                // Flagged items in data are skipped, because flagged rows were already copied over
                // from the table.
                if (!gridItem.deleteFlag) {
                    ContentValues contentValues = toContentValues(gridItem);
                    insert = db.insert(tableName, null, contentValues);
                }
            }

            // Without this call, endTransaction rolls back the delete and every insert.
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            BrowserLogger.error("QuickAccessHandler", e.toString());
            insert = -1;
            handleDbException(tableName, e);
        } finally {
            CursorUtils.closeQuietly(cursor);
            if (db != null) {
                db.endTransaction();
            }
        }

        return insert;
    }

    /**
     * Clears the table and inserts only items whose url is not in RecommandUtil.recommendUrls.
     * Unlike saveAll, it keeps no flagged rows except those included in data. Returns the last
     * inserted row id, 0 if none, or -1 on failure.
     */
    public long replaceNonRecommended(List<GridItem> data) {
        acquiredNotNull();
        checkTableExistAndCreate();

        long insert = 0;
        SQLiteDatabase db = null;
        try  {
            db = getWritableDb();
            db.beginTransaction();
            db.delete(tableName, null, null);

            for (int i = 0; i < data.size(); i++) {
                GridItem gridItem = data.get(i);
                if (!RecommandUtil.recommendUrls.contains(gridItem.url)) {
                    ContentValues contentValues = toContentValues(gridItem);
                    insert = db.insert(tableName, null, contentValues);
                }
            }

            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            BrowserLogger.error("QuickAccessHandler", e.toString());
            insert = -1;
            handleDbException(tableName, e);
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }

        return insert;
    }


    /**
     * Replaces the first row of the given type and keeps its _id. If no row has that type, nothing
     * is written and -1 is returned. Only the columns put below are set, so the others take their
     * table defaults, such as 0 for priority, visit_count and is_preset.
     */
    public long saveByType(String type, GridItem gridItem) {
        acquiredNotNull();
        checkTableExistAndCreate();

        long insert = -1;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try  {
            db = getWritableDb();
            db.beginTransaction();

            cursor = db.rawQuery("SELECT _id FROM " + tableName + " WHERE type=?", new String[]{type});
            int oldId = -1;
            if (cursor != null && cursor.moveToFirst()) {
                oldId = cursor.getInt(cursor.getColumnIndex("_id"));
            }

            if(oldId != -1) {
                db.delete(tableName , "_id=?", new String[] {oldId + ""});
                ContentValues values = new ContentValues();
                // Putting the old _id back explicitly keeps the row's position in _id order.
                values.put("_id", oldId);
                values.put("title", gridItem.title);
                values.put("url", gridItem.url);
                values.put("background_color", gridItem.bgColor);
                values.put("icon_url", gridItem.iconUrl);
                values.put("type", gridItem.type);
                values.put("is_delete_flag", gridItem.deleteFlag);
                // The bitmap column stays NULL when the item carries no bitmap.
                if (gridItem.bitmap != null) {
                    values.put("bitmap", bitmapToBytes(gridItem.bitmap));
                }

                insert = db.insert(tableName, null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            BrowserLogger.error("QuickAccessHandler", e.toString());
            handleDbException(tableName, e);
        } finally {
            CursorUtils.closeQuietly(cursor);
            if (db != null) {
                db.endTransaction();
            }
        }

        return insert;
    }

    /**
     * Returns the first row with the given type, or null if there is none or the query fails.
     */
    public GridItem getByType(String type) {
        acquiredNotNull();
        checkTableExistAndCreate();

        Cursor cursor = null;
        GridItem gridItem = null;
        try {
            cursor = getReadableDb().rawQuery("SELECT * FROM " + tableName + " WHERE type=?", new String[]{type});
            if (cursor != null && cursor.moveToFirst()) {
                gridItem = fromCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
            BrowserLogger.error("QuickAccessHandler", e.toString());
            handleDbException(tableName, e);
        } finally {
            CursorUtils.closeQuietly(cursor);
        }

        return gridItem;
    }

    public List<GridItem> getItems(boolean includeDeletedGridItem) {
        return queryItems(true, includeDeletedGridItem);
    }

    /**
     * With getSaved and a valid cache, the result comes from readCache without touching the table,
     * and that path does not filter recommended urls. Otherwise the result comes from the table
     * and may be null if the cursor is null.
     */
    public List<GridItem> queryItems(boolean getSaved, boolean includeDeletedGridItem) {
        acquiredNotNull();

        if (getSaved && isCacheValid()) {
            List<GridItem> gridItems = readCache();
            // Cached items are returned as they are, flagged ones included.
            if (includeDeletedGridItem) {
                return gridItems;
            }

            cache.clear();
            for (int i = 0; i < gridItems.size(); i++) {
                GridItem gridItem = gridItems.get(i);
                if (!gridItem.deleteFlag) {
                    cache.add(gridItem);
                }
            }

            return cache;
        }

        List<GridItem> ret = null;
        Cursor cursor = null;
        try {
            // Without includeDeletedGridItem, flagged rows are excluded in SQL.
            cursor = getReadableDb().rawQuery("select * from " + tableName + (includeDeletedGridItem ? "" : " where is_delete_flag=0"), null);
            if (cursor != null) {
                ret = new ArrayList<GridItem>();
                while (cursor.moveToNext()) {
                    GridItem item = fromCursor(cursor);
                    // Rows whose url is in the recommended set are left out of the result.
                    if (RecommandUtil.recommendUrls.contains(item.url)) {
                        continue;
                    }
                    ret.add(item);
                }

                // queryItems中调用，将有效热度条目重新写入表中
                if ((!getSaved || includeDeletedGridItem) && !ret.isEmpty()) {
                    saveAll(ret);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            BrowserLogger.error("QuickAccessHandler", e.toString());
            handleDbException(tableName, e);
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        return ret;
    }

    /**
     * Sets the encoded bitmap on every row with this url. Returns the number of rows changed, 0 if
     * no row matches, or -1 on failure.
     */
    public long updateBitmap(String url, Bitmap bitmap) {
        acquiredNotNull();
        checkTableExistAndCreate();

        long update;
        try {
            SQLiteDatabase db = getWritableDb();
            ContentValues values = new ContentValues();
            values.put("bitmap", bitmapToBytes(bitmap));
            update = db.update(tableName, values, "url=?", new String[]{url});
        } catch (Exception e) {
            e.printStackTrace();
            BrowserLogger.error("QuickAccessHandler", e.toString());
            update = -1;
            handleDbException(tableName, e);
        }
        return update;
    }

    /**
     * Overwrites every mapped column of the rows matching the old url, so the url itself can
     * change to item.url. The stored bitmap is left as it is when item.bitmap is null.
     */
    public long updateItem(String url, GridItem item) {
        acquiredNotNull();
        checkTableExistAndCreate();

        long update;
        try {
            SQLiteDatabase db = getWritableDb();
            ContentValues values = toContentValues(item);
            update = db.update(tableName, values, "url=?", new String[]{url});
        } catch (Exception e) {
            e.printStackTrace();
            BrowserLogger.error("QuickAccessHandler", e.toString());
            update = -1;
            handleDbException(tableName, e);
        }

        return update;
    }

    /**
     * Inserts item just before the "add" row and returns the new _id of that add row, not the
     * item's. Example: A=1, add=2; saveItem(B) deletes add, inserts B as 3 and add as 4, then
     * returns 4. If no add row exists, or the url already belongs to a non-preset row, nothing is
     * inserted and 0 is returned.
     */
    public long saveItem(GridItem item) {
        acquiredNotNull();
        checkTableExistAndCreate();

        long insertId = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        Cursor cursor1 = null;

        try  {

            db = getWritableDb();
            db.beginTransaction();

            cursor = db.rawQuery("select * from " + tableName + " where url=" + escapeSqlValue(item.url), null);
            if (cursor != null && cursor.moveToNext()) {
                GridItem preGridItem = fromCursor(cursor);
                // A preset row that was flagged as deleted comes back with its stored fields and
                // the flag cleared; the fields of the passed item are not used in this branch.
                if (preGridItem.isDefault) {
                    //预置的链接
                    preGridItem.deleteFlag = false;
                    db.delete(tableName, "url=?", new String[] {preGridItem.url});
                    // The add row is read in full so it can be reinserted with the same contents.
                    cursor1 = db.rawQuery("select * from " + tableName + " where type=" + escapeSqlValue("add"), null);
                    if (cursor1 != null && cursor1.moveToNext()) {
                        GridItem addGridItem = fromCursor(cursor1);
                        db.delete(tableName, "type=?", new String[] {"add"});

                        ContentValues values = toContentValues(preGridItem);
                        db.insert(tableName, null, values);

                        ContentValues tempContentValues = toContentValues(addGridItem);
                        insertId = db.insert(tableName, null, tempContentValues);
                    }
                }
            } else {
                cursor1 = db.rawQuery("select * from " + tableName + " where type=" + escapeSqlValue("add"), null);
                if (cursor1 != null && cursor1.moveToNext()) {
                    GridItem addGridItem = fromCursor(cursor1);
                    db.delete(tableName, "type=?", new String[] {"add"});

                    ContentValues values = toContentValues(item);
                    db.insert(tableName, null, values);

                    ContentValues tempContentValues = toContentValues(addGridItem);
                    insertId = db.insert(tableName, null, tempContentValues);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            BrowserLogger.error("QuickAccessHandler", e.toString());
            insertId = -1;
            handleDbException(tableName, e);
        } finally {
            CursorUtils.closeQuietly(cursor);
            CursorUtils.closeQuietly(cursor1);
            if (db != null) {
                db.endTransaction();
            }
        }

        return insertId;
    }

    /**
     * 根据传递进来的参数 删除。
     * @param setDeleteFlag 是否设置删除标志
     */
    public long removeByUrl(String url,boolean setDeleteFlag) {
        acquiredNotNull();
        checkTableExistAndCreate();

        long affectRows = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getWritableDb();
            db.beginTransaction();

            cursor = db.rawQuery("select * from " + tableName + " where url=" + escapeSqlValue(url), null);
            if (cursor != null && cursor.moveToNext()) {
                GridItem item = fromCursor(cursor);
                if (setDeleteFlag&&item.isDefault) {
                    //更新删除标志
                    ContentValues values = new ContentValues();
                    values.put("is_delete_flag", 1);
                    affectRows = db.update(tableName, values, "url=?", new String[]{url});

                } else {
                    affectRows = db.delete(tableName, "url=?", new String[]{url});
                }
            }

            db.setTransactionSuccessful();
            // The return inside try still runs the finally block, so the transaction is committed
            // when it ends.
            return affectRows;
        } catch (Exception e) {
            e.printStackTrace();
            BrowserLogger.error("QuickAccessHandler", e.toString());

            handleDbException(tableName, e);

            return -1;
        } finally {
            CursorUtils.closeQuietly(cursor);
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * Reads visit_count from the first row with this url and writes that value plus one to every
     * row with the url; for example 4 becomes 5. The read and the write share one transaction.
     * Returns the affected row count, 0 if the url is absent, or -1 on failure.
     */
    public long incrementVisitCount(String url) {
        acquiredNotNull();
        checkTableExistAndCreate();

        long affectRows = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getWritableDb();
            db.beginTransaction();

            cursor = db.rawQuery("select * from " + tableName + " where url=" + escapeSqlValue(url), null);
            if (cursor != null && cursor.moveToNext()) {
                long visitCount = cursor.getInt(cursor.getColumnIndex("visit_count"));

                //更新访问次数
                ContentValues values = new ContentValues();
                values.put("visit_count", ++visitCount);
                affectRows = db.update(tableName, values, "url=?", new String[]{url});
            }

            db.setTransactionSuccessful();
            return affectRows;
        } catch (Exception e) {
            e.printStackTrace();
            BrowserLogger.error("QuickAccessHandler", e.toString());

            handleDbException(tableName, e);

            return -1;
        } finally {
            CursorUtils.closeQuietly(cursor);
            if (db != null) {
                db.endTransaction();
            }
        }
    }


    /**
     * _id is never put, so inserts get a fresh AUTOINCREMENT id. Boolean fields are bound as 1/0,
     * matching how fromCursor reads them.
     */
    private ContentValues toContentValues(GridItem item) {
        ContentValues values = new ContentValues();
        values.put("title", item.title);
        values.put("url", item.url);
        values.put("title_color", item.titleColor);
        values.put("background_color", item.bgColor);
        values.put("foreground_color", item.foregroundColor);
        values.put("icon_url", item.iconUrl);
        values.put("type", item.type);
        values.put("priority", item.priority);
        values.put("is_deleteable", item.deletable);
        values.put("is_editable", item.editable);
        values.put("is_preset", item.isDefault);
        values.put("serial_number", item.serialNumber);
        values.put("is_delete_flag", item.deleteFlag);
        values.put("visit_count", item.visitCount);

        // When there is no bitmap the column is omitted: inserts get the NULL default, and updates
        // keep the stored blob.
        if (item.bitmap != null) {
            values.put("bitmap", bitmapToBytes(item.bitmap));
        }

        return values;
    }

    /**
     * Columns are looked up by name, so the cursor must include every column read here, as the
     * select * queries do.
     */
    private GridItem fromCursor(Cursor cursor) {
        GridItem item = new GridItem();
        item.title = cursor.getString(cursor.getColumnIndex("title"));
        item.url = cursor.getString(cursor.getColumnIndex("url"));
        item.titleColor = cursor.getInt(cursor.getColumnIndex("title_color"));
        item.bgColor = cursor.getInt(cursor.getColumnIndex("background_color"));
        item.foregroundColor = cursor.getInt(cursor.getColumnIndex("foreground_color"));
        item.iconUrl =cursor.getString(cursor.getColumnIndex("icon_url"));
        item.type = cursor.getString(cursor.getColumnIndex("type"));
        item.priority = cursor.getInt(cursor.getColumnIndex("priority"));
        item.deletable = cursor.getInt(cursor.getColumnIndex("is_deleteable")) == 1;
        item.editable = cursor.getInt(cursor.getColumnIndex("is_editable")) == 1;
        item.isDefault = cursor.getInt(cursor.getColumnIndex("is_preset")) == 1;
        item.serialNumber = cursor.getString(cursor.getColumnIndex("serial_number"));
        item.visitCount= cursor.getInt(cursor.getColumnIndex("visit_count"));
        item.deleteFlag = cursor.getInt(cursor.getColumnIndex("is_delete_flag")) == 1;

        byte[] iconBytes = cursor.getBlob(cursor.getColumnIndex("bitmap"));
        Bitmap iconBitmap = null;
        // A NULL blob or bytes BitmapFactory cannot decode both leave item.bitmap null.
        if (iconBytes != null) {
            try {
                iconBitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
            } catch (OutOfMemoryError error) { // 内存不足时不加载图标
            }
        }
        item.bitmap = iconBitmap;

        return item;
    }

}
