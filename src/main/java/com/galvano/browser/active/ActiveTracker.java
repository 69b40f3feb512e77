package com.galvano.browser.active;

/**
 * Hook told each time the main screen comes back; the active report itself is sent by
 * MainController, so it does nothing.
 */
public class ActiveTracker {
    private static final ActiveTracker instance = new ActiveTracker();

    public static ActiveTracker getInstance() {
        return instance;
    }

    public void onResume() {
    }
}
