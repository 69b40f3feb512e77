package com.galvano.browser.home;

/**
 * Result of an ImageRequest. It may be called on any thread.
 */
public interface LoadListener<T> {
    void onLoadSuccess(ImageRequest<T> request);

    void onLoadFail(ImageRequest<T> request, Exception e);
}
