package com.galvano.browser.data_manage.manager.db_manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * Opens the shared data database and hands its create, upgrade and downgrade to every registered
 * backend. The backends reach the open database through BaseDbHandler.
 */
public class DbManager {
    private static DbManager instance;

    private final Context context;
    private SQLiteOpenHelper helper;

    private DbManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized DbManager getInstance(Context context) {
        if (instance == null) {
            instance = new DbManager(context);
        }
        return instance;
    }

    /**
     * The instance open was called on, or null before the first getInstance.
     */
    static synchronized DbManager peekInstance() {
        return instance;
    }

    /**
     * Opens (creating or migrating) the database at once, so the backends' tables exist when this
     * returns. A second call keeps the database already open.
     */
    public synchronized void open(String name, DbProviderRegistry registry, int version) {
        if (helper != null) {
            return;
        }
        final List<IDataDbBackend> backends = registry.getBackends();
        helper = new SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (IDataDbBackend backend : backends) {
                    backend.onCreate(db);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                for (IDataDbBackend backend : backends) {
                    backend.onUpgrade(db, oldVersion, newVersion);
                }
            }

            @Override
            public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                for (IDataDbBackend backend : backends) {
                    backend.onDowngrade(db, oldVersion, newVersion);
                }
            }
        };
        helper.getWritableDatabase();
    }

    public synchronized boolean isOpen() {
        return helper != null;
    }

    /**
     * Throws IllegalStateException before open.
     */
    public synchronized SQLiteDatabase getWritableDatabase() {
        if (helper == null) {
            throw new IllegalStateException("data database is not open");
        }
        return helper.getWritableDatabase();
    }

    public synchronized SQLiteDatabase getReadableDatabase() {
        if (helper == null) {
            throw new IllegalStateException("data database is not open");
        }
        return helper.getReadableDatabase();
    }
}
