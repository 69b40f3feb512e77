/*
 * Stores ad-block whitelist hosts in an SQLite table, one row per stored entry, behind a lazily
 * created single shared instance. The constructor tries to open a writable database. getWhiteList
 * and removeHost reopen it when that failed; when it still cannot be opened, getWhiteList returns
 * null and removeHost does nothing.
 */
package antivirus.privatebrowsing.adblock;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galvano.browser.screen.BrowserActivity;

import java.util.ArrayList;
import java.util.List;

public class WhiteListDb extends SQLiteOpenHelper {
    private static final String EMPTY = "";
    private SQLiteDatabase database = null;
    private final Object databaseLock = new Object();

    private static volatile WhiteListDb instance;
    private static final Object instanceLock = new Object();

    private WhiteListDb(Context context) {
        super(context, "AdblockWhiteList.db", null, 1);
        try {
            database = getWritableDatabase();
        } catch (Exception ignore) {
            database = null;
        }
    }

    /**
     * Double-checked locking on the volatile field creates the instance once. The context is
     * resolved on every call, from the controller when one exists, yet only the first call uses
     * it.
     */
    public static WhiteListDb getInstance() {
        WhiteListDb localInstance = instance;
        Context context = BrowserActivity.getInstance().getController() != null ? BrowserActivity.getInstance().getController().getContext2() : BrowserActivity.getInstance().getApplicationContext();
        if (localInstance == null) {
            synchronized (instanceLock) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new WhiteListDb(context);
                }
            }
        }
        return localInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // host has no unique constraint, so the same host can occupy several rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + "whitelist"
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "host TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Reruns table creation, which IF NOT EXISTS turns into a no-op on an existing table, so
        // stored rows are kept.
        onCreate(db);
    }


    /**
     * Returns null when no database can be opened and an empty list when the table has no rows.
     * Unlike removeHost it does not take databaseLock.
     */
    public List<String> getWhiteList() {
        if (database == null) {
            try {
                database = getReadableDatabase();
            } catch (Exception ignored) {
                database = null;
            }
        }

        if (database == null) {
            return null;
        }

        final ArrayList<String> whiteList = new ArrayList<String>(10);
        Cursor cursor = null;

        try {
            cursor = database.rawQuery("SELECT * FROM whitelist", null);
            if (cursor.moveToFirst()) {
                do {
                    String host = cursor.getString(cursor.getColumnIndex("host"));
                    whiteList.add(host);
                } while (cursor.moveToNext());
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return whiteList;
    }
    public void removeHost(String host){
        synchronized (databaseLock) {
            if(database == null){
                try {
                    database = getWritableDatabase();
                }catch(Exception ignore){
                    database = null;
                }
            }
            if(database != null){
                String[] whereArgs = {host};
                // Deletes every row whose host equals the argument, so duplicate entries are all
                // removed.
                database.delete("whitelist", "host = ?", whereArgs);
            }
        }
    }
}
