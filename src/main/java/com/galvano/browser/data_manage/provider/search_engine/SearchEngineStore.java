/*
 * Keeps the browser's list of search engines in one SQLite table, search_engine, and maps each row
 * to and from SearchEngineInfo through toContentValues and fromCursor. saveAll replaces the whole
 * table, and setDefaultEngine moves the def_search flag, each inside its own transaction. getAll,
 * getDefault and getDefaultOrFirst answer from the handler's cache when isCacheValid says so and
 * otherwise query the table. Of these, only getAll fills the cache. Each data method first calls
 * acquiredNotNull, and the two writers also call checkTableExistAndCreate before opening the
 * database. The static file helpers build diagnostic text for failure reports.
 */
package com.galvano.browser.data_manage.provider.search_engine;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.galvano.browser.KApplication;
import com.galvano.browser.data_manage.manager.db_manager.BaseDbHandler;
import com.galvano.browser.home.data.SearchEngineInfo;
import com.galvano.browser.stats.SearchEngineStats;
import com.galvano.browser.utils.BrowserLogger;
import com.galvano.browser.utils.CursorUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 类功能描述：搜索引擎数据操作
 */
public class SearchEngineStore extends BaseDbHandler<List<SearchEngineInfo>> {

    /**
     * Log tag passed to every BrowserLogger call in this class.
     */
    private final String TAG = "SearchBackendHandler";

    /**
     * 覆盖父类方法
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        BrowserLogger.info(TAG, "Create db!");

        // Because of "if not exists", running this on a database that already has the table
        // changes nothing: existing rows and columns stay as they are.
        db.execSQL("CREATE TABLE if not exists search_engine ("
                + " _index INTEGER"
                + ", _id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", serial_number TEXT"
                + ", title TEXT"
                + ", url TEXT"
                + ", img_url TEXT"
                + ", icon_url TEXT"
                + ", hint_text TEXT"
                + ", suggest_url TEXT"
                + ", encoding TEXT"
                + ", def_search INTEGER default 0"
                + ", logo_bitmap BLOB DEFAULT NULL"
                + ", icon_bitmap BLOB DEFAULT NULL );");
    }

    /**
     * 覆盖父类方法: 保持数据的情况下升级
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        BrowserLogger.info(TAG, "onUpgrade , old ver : " + oldVersion + ", new ver : " + newVersion);
        // Only creates the table when it is absent, so stored engines survive an upgrade, but
        // columns are never added to an existing table.
        onCreate(db);
    }

    /**
     * 覆盖父类方法: 保持数据的情况下回退
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        BrowserLogger.warn(TAG,
                "onDowngrade , clean db, old ver : " + oldVersion + ", new ver : " + newVersion);
        // Same as upgrade: an existing table and its rows are left untouched.
        onCreate(db);
    }

    /**
     * 保存所有搜索引擎
     */
    public long saveAll(List<SearchEngineInfo> model) {
        acquiredNotNull();
        checkTableExistAndCreate();

        SQLiteDatabase db = null;
        long insertId = 0;
        try {
            db = getWritableDb();
            // The delete and all inserts share one transaction, so a failure rolls back to the
            // previous rows instead of leaving an empty or half-filled table.
            db.beginTransaction();

            db.delete("search_engine", null, null);
            for (int i = 0; i < model.size(); i++) {
                // Only the row id of the last insert is kept for the result. An empty list deletes
                // every row and returns 0.
                insertId = db.insert("search_engine", null, toContentValues(model.get(i)));
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            BrowserLogger.error(TAG, e.toString());
            // Signals failure to the caller. endTransaction below then rolls back, because
            // setTransactionSuccessful was never reached.
            insertId = -1;
            handleDbException("search_engine", e);
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }

        return insertId;
    }

    /**
     * 获取所有的搜索引擎
     */
    public List<SearchEngineInfo> getAll() {
        acquiredNotNull();

        // Answers from the cache when it is valid, without touching the database.
        if (isCacheValid()) {
            return readCache();
        } else {
            Cursor cursor = null;
            List<SearchEngineInfo> engineInfos = null;
            try {
                SQLiteDatabase db = getReadableDb();
                cursor = db.rawQuery("select * from search_engine", null);
                if (cursor != null) {
                    // The list is created only once a cursor exists, so an exception before this
                    // point makes the method return null, while an empty table returns an empty
                    // list.
                    engineInfos = new ArrayList<SearchEngineInfo>();
                    while (cursor.moveToNext()) {
                        engineInfos.add(fromCursor(cursor));
                    }
                    // An empty result is not cached, so the next call queries the table again.
                    if (!engineInfos.isEmpty()) {
                        writeCache(engineInfos);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                BrowserLogger.error(TAG, e.toString());
                handleDbException("search_engine", e);
            } finally {
                CursorUtils.closeQuietly(cursor);
            }
            return engineInfos;
        }
    }

    /**
     * Returns the path of a file below the app's data directory with its read/write state.
     */
    private static String getFileInfo(String subFilePath) {
        String filePath = null;
        String info;
        try {
            // The path is built by hand from the package name. For "databases/data.db" the result
            // reads " /data/data/<package>/databases/data.db canRead:true canWrite:false".
            filePath = "/data/data/" +
                    KApplication.getInstance().getApplicationContext().getPackageName().toString() +
                    "/" + subFilePath;
            File f = new File(filePath);
            info = " " + filePath +
                    " canRead:" + f.canRead() +
                    " canWrite:" + f.canWrite();
        } catch (Exception e) {
            // filePath may still be null here if the exception came from building it.
            info = " exceptionGetFileInfoForDebug " + filePath;
        }
        return info;
    }

    /**
     * Returns the read/write state of the app's database and preference files.
     */
    public static String getFilesInfo() {
        // Concatenates the four entries built by getFileInfo into one string, which
        // setDefaultEngine appends to its failure report.
        String info = " filesInfo:" +
                getFileInfo("databases/data.db") +
                getFileInfo("databases/browser.db") +
                getFileInfo("shared_prefs/setting_pref.xml") +
                getFileInfo("shared_prefs/common_pref.xml");
        return info;
    }

    /**
     * Makes the database file writable if it can be read but not written, and reports the result.
     */
    private void makeDbWritable() {
        try {
            String dbPath = "/data/data/" + KApplication.getInstance().getApplicationContext().getPackageName() + "/databases/data.db";
            File file = new File(dbPath);
            // Acts only when the file exists and is readable but not writable. The report carries
            // whether setWritable succeeded.
            if (file.exists() && file.canRead() && !file.canWrite()) {
                SearchEngineStats.reportEngineFailure((byte) 4,
                        "succ=" + file.setWritable(true));
            }
        } catch (Exception e) {
            SearchEngineStats.reportEngineFailure((byte) 5, e.toString());
        }
    }

    /**
     * 设置默认的搜索引擎
     */
    public long setDefaultEngine(String engineTitle) {
        acquiredNotNull();
        checkTableExistAndCreate();

        // Runs before the writable database is opened, so a read-only database file gets a chance
        // to become writable first.
        makeDbWritable();

        SQLiteDatabase db = null;
        int updateCount = 0;
        try {
            db = getWritableDb();
            db.beginTransaction();

            ContentValues defaultModel = new ContentValues();
            defaultModel.put("def_search", 1);
            // Rows whose title matches get def_search 1.
            updateCount += db.update("search_engine", defaultModel, "title=?", new String[]{engineTitle});

            // put replaces the value under the same key, so the same ContentValues now clears the
            // flag. Rows with a NULL title match neither update, because SQL comparisons with NULL
            // are never true.
            defaultModel.put("def_search", 0);
            // The result adds both update counts. With five rows and one titled "X",
            // setDefaultEngine("X") returns 1 + 4 = 5. With no match, every titled row is cleared
            // and the count is still the number of those rows.
            updateCount += db.update("search_engine", defaultModel, "title<>?", new String[]{engineTitle});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            BrowserLogger.error(TAG, e.toString());
            // Unlike the other methods, this one reports through SearchEngineStats with the API
            // level and file states, and does not call handleDbException.
            SearchEngineStats.reportEngineFailure((byte) 2, e.toString() + " apiLevel:" + Build.VERSION.SDK_INT + getFilesInfo());
            updateCount = -1;
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }

        return updateCount;
    }

    /**
     * 获取默认的搜索引擎
     */
    public List<SearchEngineInfo> getDefault() {
        acquiredNotNull();

        if (isCacheValid()) {
            // false asks findDefaultEngine for a flagged engine only, so a cache with no default
            // engine yields null.
            SearchEngineInfo engine = findDefaultEngine(false);
            if (engine == null)
                return null;
            List<SearchEngineInfo> ret = new ArrayList<SearchEngineInfo>();
            ret.add(engine);
            return ret;
        }
        SearchEngineInfo engineInfo = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDb();
            cursor = db.rawQuery(String.format("select * from %s where %s=?", "search_engine", "def_search"),
                    new String[]{"1"});
            // If several rows carry def_search 1, the first row the cursor returns is used.
            if (cursor != null && cursor.moveToNext()) {
                engineInfo = fromCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
            BrowserLogger.error(TAG, e.toString());
            handleDbException("search_engine", e);
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        if (engineInfo == null) {
            return null;
        }
        List<SearchEngineInfo> ret = new ArrayList<SearchEngineInfo>();
        ret.add(engineInfo);
        return ret;
    }

    /**
     * Returns the default engine, or the first stored engine when none is marked default.
     */
    public List<SearchEngineInfo> getDefaultOrFirst() {
        acquiredNotNull();

        if (isCacheValid()) {
            // true lets findDefaultEngine fall back to an engine whose index is 0 when none is
            // flagged default.
            SearchEngineInfo engine = findDefaultEngine(true);
            if (engine == null) {
                return null;
            }
            List<SearchEngineInfo> ret = new ArrayList<>();
            ret.add(engine);
            return ret;
        }
        SearchEngineInfo engineInfo = null;
        Cursor cursor = null;
        Cursor firstCursor = null;
        try {
            SQLiteDatabase db = getReadableDb();
            cursor = db.rawQuery(String.format("select * from %s where %s=?", "search_engine", "def_search"),
                    new String[]{"1"});
            if (cursor != null && cursor.moveToNext()) {
                engineInfo = fromCursor(cursor);
            } else {
                // Taken only when no row is flagged default. Without an ORDER BY, SQLite picks
                // which row comes first.
                firstCursor = db.rawQuery(String.format("select * from %s limit 1", "search_engine"), null);
                if (firstCursor != null && firstCursor.moveToNext()) {
                    engineInfo = fromCursor(firstCursor);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            BrowserLogger.error(TAG, e.toString());
            handleDbException("search_engine", e);
        } finally {
            CursorUtils.closeQuietly(cursor);
            CursorUtils.closeQuietly(firstCursor);
        }

        // Unlike the cache path and getDefault, this path always returns a one-element list. Its
        // element is null when the table is empty or the query failed.
        List<SearchEngineInfo> ret = new ArrayList<SearchEngineInfo>();
        ret.add(engineInfo);
        return ret;
    }

    /**
     * Builds the column values for one insert in saveAll. _id is left out, so AUTOINCREMENT
     * assigns it.
     */
    private ContentValues toContentValues(SearchEngineInfo engineInfo) {
        ContentValues model = new ContentValues();
        model.put("_index", engineInfo.getIndex());
        model.put("title", engineInfo.getTitle());
        model.put("url", engineInfo.getUrl());
        model.put("img_url", engineInfo.getImgUrl());
        model.put("icon_url", engineInfo.getIconUrl());
        model.put("hint_text", engineInfo.getHintText());
        model.put("suggest_url", engineInfo.getSuggestUrl());
        model.put("encoding", engineInfo.getEncoding());
        // A Boolean is bound as 1 or 0, which fromCursor reads back with "== 1".
        model.put("def_search", engineInfo.isDefault());
        model.put("serial_number", engineInfo.getSerialNumber());
        // Null bitmaps are simply not put, so those columns keep their DEFAULT NULL.
        if (engineInfo.getLogoBitmap() != null) {
            model.put("logo_bitmap", bitmapToBytes(engineInfo.getLogoBitmap()));
        }
        if (engineInfo.getIconBitmap() != null) {
            model.put("icon_bitmap", bitmapToBytes(engineInfo.getIconBitmap()));
        }
        return model;
    }

    /**
     * Columns are looked up by name, so the cursor must come from a query that selects every
     * column, as the "select *" queries here do.
     */
    private SearchEngineInfo fromCursor(Cursor cursor) {
        SearchEngineInfo engineInfo = new SearchEngineInfo();
        engineInfo.setIndex(cursor.getInt(cursor.getColumnIndex("_index")));
        engineInfo.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        engineInfo.setUrl(cursor.getString(cursor.getColumnIndex("url")));
        engineInfo.setImgUrl(cursor.getString(cursor.getColumnIndex("img_url")));
        engineInfo.setIconUrl(cursor.getString(cursor.getColumnIndex("icon_url")));
        engineInfo.setHintText(cursor.getString(cursor.getColumnIndex("hint_text")));
        engineInfo.setSuggestUrl(cursor.getString(cursor.getColumnIndex("suggest_url")));
        engineInfo.setEncoding(cursor.getString(cursor.getColumnIndex("encoding")));
        engineInfo.setDefault(cursor.getInt(cursor.getColumnIndex("def_search")) == 1);
        engineInfo.setLogoBitmap(bytesToBitmap(cursor.getBlob(cursor.getColumnIndex("logo_bitmap"))));
        engineInfo.setIconBitmap(bytesToBitmap(cursor.getBlob(cursor.getColumnIndex("icon_bitmap"))));
        engineInfo.setSerialNumber(cursor.getString(cursor.getColumnIndex("serial_number")));
        return engineInfo;
    }


    /**
     * Scans the cached list and returns the first engine flagged default as soon as it is found.
     * When first is true, each engine with index 0 becomes the fallback, and a later one
     * overwrites an earlier one. For [A(index 0), B(default)], A is recorded and then B is
     * returned.
     */
    private SearchEngineInfo findDefaultEngine(boolean first) {
        List<SearchEngineInfo> all = readCache();
        SearchEngineInfo result = null;
        for (int i = 0; i < all.size(); i++) {
            SearchEngineInfo t = all.get(i);
            if (t.isDefault()) {
                result = t;
                break;
            }
            if (t.getIndex() == 0 && first) {
                result = t;
            }
        }
        return result;
    }
}
