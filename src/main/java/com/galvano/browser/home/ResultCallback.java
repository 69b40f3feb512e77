/*
 * Reduces the four-step KLoadListener to two outcome callbacks: success goes to onSuccess, error
 * to onFailure, and the start and finish steps do nothing.
 */
package com.galvano.browser.home;

/**
 * A KLoadListener that only hears the outcome.
 */
public abstract class ResultCallback<T> implements KLoadListener<T> {

    public abstract void onSuccess(T data);

    public abstract void onFailure(Exception e);

    @Override
    public void onLoadStart() {
    }

    @Override
    public void onLoadSuccess(T data) {
        onSuccess(data);
    }

    @Override
    public void onLoadError(Exception e) {
        onFailure(e);
    }

    @Override
    public void onLoadFinish() {
    }
}
