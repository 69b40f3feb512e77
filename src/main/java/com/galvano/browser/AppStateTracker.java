package com.galvano.browser;

/**
 * Hook told when the main screen goes to the background. Nothing in the program keeps state for
 * it, so it does nothing.
 */
public class AppStateTracker {
    private static final AppStateTracker instance = new AppStateTracker();

    public static AppStateTracker getInstance() {
        return instance;
    }

    public void onPause() {
    }
}
