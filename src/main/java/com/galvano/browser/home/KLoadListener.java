package com.galvano.browser.home;

/**
 * The course of one network load: start, then success or error, then finish.
 */
public interface KLoadListener<T> {
    void onLoadStart();

    void onLoadSuccess(T data);

    void onLoadError(Exception e);

    void onLoadFinish();
}
