package com.copper.security.util;

/**
 * One lazily made instance: create() runs on the first get(), and every get() returns that
 * instance.
 */
public abstract class Singleton<T> {
    private T instance;

    protected abstract T create();

    public final synchronized T get() {
        if (instance == null) {
            instance = create();
        }
        return instance;
    }
}
