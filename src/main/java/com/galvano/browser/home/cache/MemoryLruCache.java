package com.galvano.browser.home.cache;

import android.util.LruCache;

/**
 * An LRU cache holding at most maxSize, as measured by sizeOf.
 */
public class MemoryLruCache<K, V> extends LruCache<K, V> {

    public MemoryLruCache(int maxSize) {
        super(maxSize);
    }
}
