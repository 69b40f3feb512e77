package com.galvano.browser.home.cache;

/**
 * A cache of objects by string key.
 */
public interface IKCacheManager {
    Object get(String key);

    boolean put(String key, Object value);

    /** expired is the lifetime in milliseconds, -1 for none. */
    boolean put(String key, Object value, long expired);

    boolean remove(String key);

    boolean contains(String key);
}
