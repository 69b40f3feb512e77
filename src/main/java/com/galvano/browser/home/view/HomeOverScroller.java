package com.galvano.browser.home.view;

/**
 * The end of a home page fling.
 */
public final class HomeOverScroller {

    private HomeOverScroller() {
    }

    public interface OnFlyingFinishedListener {
        /** Called once the fling has come to rest; the return value is not used. */
        boolean onFlyingFinished();
    }
}
