/*
 * Keeps a list of sensitive words in one SQLite table and replaces the whole list from downloaded
 * JSON files. The event handler reads a file, takes its "words" array and passes it to the DB
 * helper. The helper drops and recreates the table and inserts every word in lower case inside a
 * single transaction, so a failed batch leaves the previous list in place. containsWord
 * lower-cases its query the same way, which makes lookups case-insensitive. The helper's methods
 * check that they run on the looper thread of task executor 2, but those checks are switched off
 * because assertionsDisabled is fixed at true.
 */
package com.galvano.browser.data_manage.provider.keyword_sensitive;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.galvano.browser.data_manage.manager.BaseDataManager;
import com.galvano.browser.data_manage.manager.IDataEvent;
import com.galvano.browser.data_manage.manager.IDataUpdateComplete;
import com.galvano.browser.data_manage.manager.IGetDateEvent;
import com.galvano.browser.data_manage.manager.IGetIDataBackend;
import com.galvano.browser.data_manage.manager.db_manager.BaseDbHandler;
import com.galvano.browser.data_manage.manager.db_manager.IDataDbBackend;
import com.galvano.browser.task.TaskExecutor;
import com.galvano.browser.utils.BrowserLogger;
import com.galvano.browser.utils.CommonUtils;
import com.galvano.browser.utils.CursorUtils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeywordSensitiveProvider extends BaseDataManager implements IGetDateEvent, IGetIDataBackend {

    /**
     * Returned by getEventHandler. It writes downloaded words through dbHelper.
     */
    SensitiveWordEvent wordEvent = new SensitiveWordEvent();
    /**
     * Returned by getDbBackend. It owns the sensitive_words table.
     */
    SensitiveWordDbHelper dbHelper = new SensitiveWordDbHelper();

    /**
     * Set to true in the static block, so every thread check in this class short-circuits and
     * never throws. With false, each check compares the current thread id with getThreadId().
     */
    static final boolean assertionsDisabled;

    static {
        assertionsDisabled = true;
    }

    @Override
    protected void checkThread() {
        // Passes at once while assertionsDisabled is true. Otherwise it throws AssertionError on
        // any thread other than executor 2's looper thread.
        if (!assertionsDisabled) {
            if (!(getThreadId() == Thread.currentThread().getId()))
                throw new AssertionError();
            else
                return;
        } else {
            return;
        }
    }

    public static long getThreadId() {
        // Looked up on every call from the looper of executor 2, then compared with
        // Thread.currentThread().getId().
        return TaskExecutor.getExecutor(2).getLooper().getThread().getId();
    }

    @Override
    public IDataDbBackend getDbBackend() {
        return dbHelper;
    }

    @Override
    public IDataEvent getEventHandler() {
        return wordEvent;
    }

    /**
     * Owns the sensitive_words table. Schema changes in either direction rebuild the table empty.
     */
    class SensitiveWordDbHelper extends BaseDbHandler<Object> {

        private SensitiveWordDbHelper() {
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // createTables drops the table before creating it, so this also works on a database
            // that already has the table.
            recreateTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            BrowserLogger.info("KeywordSensitiveProvider", "onUpgrade , old ver : " + oldVersion + ", new ver : " + newVersion);
            // Every upgrade discards all stored words, whatever the two version numbers are.
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            BrowserLogger.warn("KeywordSensitiveProvider", "onDowngrade , clean db, old ver : " + oldVersion + ", new ver : " + newVersion);
            // A downgrade also empties the table, using the same rebuild as onCreate.
            recreateTables(db);
        }

        public boolean containsWord(String word) {
            if (assertionsDisabled || getThreadId() == Thread.currentThread().getId()) {
                // Lower-cased with Locale.US to match how replaceWords stores words. Null and ""
                // both return false before the database is opened.
                word = word == null ? null : word.toLowerCase(Locale.US);
                if (TextUtils.isEmpty(word)) {
                    return false;
                }
                SQLiteDatabase database = null;
                boolean contains = false;
                try {
                    database = getReadableDb();
                    contains = hasWord(database, word);
                } catch (Exception e) {
                    e.printStackTrace();
                    BrowserLogger.error("KeywordSensitiveProvider", e.toString());
                    // Database errors are logged and reported, and the word is then treated as
                    // absent.
                    handleDbException("sensitive_words", e);
                }
                return contains;
            } else {
                throw new AssertionError();
            }

        }

        public boolean replaceWords(JSONArray words) {
            if (assertionsDisabled || getThreadId() == Thread.currentThread().getId()) {
                // A null or empty array returns false and leaves the stored list untouched.
                if (words == null || words.length() == 0) {
                    return false;
                }
                SQLiteDatabase database = null;
                boolean inserted = false;
                try {
                    database = getWritableDb();
                    // start a transaction, delete all exists words then insert all new words. if exception
                    // occurs, all changes roll back
                    database.beginTransaction();
                    // The drop and recreate run inside the transaction, so a rollback brings back
                    // the old rows and the old index too.
                    createTables(database);
                    for (int i = 0; i < words.length(); ++i) {
                        String word = words.getString(i);
                        if (TextUtils.isEmpty(word)) {
                            // One empty element aborts the whole batch. For example, ["a", "",
                            // "b"] stores nothing, returns false and keeps the old list.
                            throw new IllegalStateException("invalid word");
                        }
                        // convert all words to lower case
                        ContentValues values = new ContentValues();
                        values.put("word", word.toLowerCase(Locale.US));
                        if (!insertWord(database, values)) {
                            // A failed insert (row id -1) also aborts and rolls back the batch.
                            throw new IllegalStateException("cant insert word");
                        }
                    }
                    // Marks the transaction for commit. This is reached only after every word has
                    // been inserted.
                    database.setTransactionSuccessful();
                    inserted = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    BrowserLogger.error("KeywordSensitiveProvider", e.toString());
                    handleDbException("sensitive_words", e);
                } finally {
                    if (database != null) {
                        // If getWritableDb threw, database is still null and no transaction was
                        // started, so nothing is ended. Otherwise endTransaction commits only when
                        // setTransactionSuccessful was reached.
                        database.endTransaction();
                    }
                }
                return inserted;
            } else {
                throw new AssertionError();
            }
        }

        private boolean insertWord(SQLiteDatabase database, ContentValues values) {
            long id = database.insert("sensitive_words", null, values);
            // SQLite's insert returns -1 on failure and the new row id otherwise.
            return id >= 0;
        }

        private boolean hasWord(SQLiteDatabase database, String word) {
            if (assertionsDisabled || getThreadId() == Thread.currentThread().getId()) {
                Cursor cursor = null;
                try {
                    cursor = database.query("sensitive_words", new String[]{"_id"}, "word = ?", new String[]{word}, null, null, null);
                    // Exact match against the stored lower-case text. Duplicate words can be
                    // stored because there is no unique constraint, and any single matching row
                    // gives true.
                    return cursor.moveToNext();
                } catch (Exception e) {
                    e.printStackTrace();
                    BrowserLogger.error("KeywordSensitiveProvider", e.toString());
                    handleDbException("sensitive_words", e);
                } finally {
                    // The cursor is closed on both the success and the error path.
                    CursorUtils.closeQuietly(cursor);
                }
                return false;
            } else {
                throw new AssertionError();
            }
        }

        /**
         * Runs the rebuild in its own transaction. Errors are logged and reported but not
         * rethrown, so onCreate, onUpgrade and onDowngrade do not propagate them.
         */
        private void recreateTables(SQLiteDatabase database) {
            SQLiteDatabase db = null;
            try {
                db = database;
                db.beginTransaction();
                createTables(db);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                BrowserLogger.error("KeywordSensitiveProvider", e.toString());
                handleDbException("sensitive_words", e);
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
            }
        }

        private void createTables(SQLiteDatabase db) {
            // Drops the index first, then the table, so the table is always recreated empty.
            db.execSQL("DROP INDEX IF EXISTS index_word_of_sensitive_words");
            db.execSQL("DROP TABLE IF EXISTS sensitive_words");
            String c_sensitive_words_table_sql_tpl = "CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT);";
            String c_sensitive_words_table_sql = String.format(Locale.US, c_sensitive_words_table_sql_tpl, "sensitive_words", "_id", "word");
            db.execSQL(c_sensitive_words_table_sql);
            // Index on word, used by the equality lookup in hasWord.
            db.execSQL("CREATE INDEX IF NOT EXISTS index_word_of_sensitive_words ON sensitive_words (word)");
        }
    }

    /**
     * Converts a downloaded file into a wholesale replacement of the word table.
     */
    private class SensitiveWordEvent implements IDataEvent {

        @Override
        public int getType() {
            return 7;
        }

        @Override
        public boolean merge(String key) {
            // The argument is handled as a file name, through the same path as download.
            return parseWordsJson(key);
        }

        @Override
        public void load() {

        }

        @Override
        public void onNoUpdate() {

        }

        @Override
        public void download(String filename, IDataUpdateComplete complete) {
            // With a callback, the parse-and-store result is reported. With null, the file is
            // still applied but nothing is reported.
            if (complete != null) {
                complete.onDownloaded(getType(), parseWordsJson(filename));
                return;
            }
            parseWordsJson(filename);
        }

        private boolean parseWordsJson(String filename) {
            if (filename == null) {
                return false;
            }
            String jsonString = CommonUtils.readFileToString(filename);
            if (null == jsonString || 0 == jsonString.length()) {
                // A missing or empty file returns false, and the table is not touched.
                return false;
            }
            // parse json
            JSONObject json = null;
            try {
                json = new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            // if json is null, do nothing
            if (null == json) {
                return false;
            }
            // optJSONArray returns null when "words" is missing or is not an array. replaceWords
            // rejects null, so the result is false and the old list stays.
            return applyWords(json.optJSONArray("words"));
        }

        private boolean applyWords(JSONArray words) {
            return dbHelper.replaceWords(words);
        }

        @Override
        public boolean isRemote() {
            return true;
        }
    }

    /**
     * Delivers the result of a sensitivity check as a single boolean.
     */
    public static interface IsSensitiveWordCallback {
        public void onResult(boolean isSensitive);
    }
}
