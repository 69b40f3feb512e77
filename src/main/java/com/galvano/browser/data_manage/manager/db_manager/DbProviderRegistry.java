/*
 * Keeps one process-wide list of database backends. DbManager.open copies it only on its first
 * call, so a backend registered after the database is open gets no create or upgrade call.
 */
package com.galvano.browser.data_manage.manager.db_manager;

import java.util.ArrayList;
import java.util.List;

/**
 * The backends that share data.db, in registration order.
 */
public class DbProviderRegistry {
    private static DbProviderRegistry instance;

    private final List<IDataDbBackend> backends = new ArrayList<IDataDbBackend>();

    public static synchronized DbProviderRegistry getInstance() {
        if (instance == null) {
            instance = new DbProviderRegistry();
        }
        return instance;
    }

    /**
     * A backend registered twice is kept once.
     */
    public synchronized void register(IDataDbBackend backend) {
        if (backend != null && !backends.contains(backend)) {
            backends.add(backend);
        }
    }

    public synchronized List<IDataDbBackend> getBackends() {
        // Returns a copy, so callers can iterate while others register.
        return new ArrayList<IDataDbBackend>(backends);
    }
}
