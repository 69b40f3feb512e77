package com.galvano.browser;

import android.app.Activity;

/**
 * Hook given the tabs and the activity once the main screen is up. Nothing in the program reads a
 * recorded session, so it keeps nothing.
 */
public class SessionRecorder {
    private static final SessionRecorder instance = new SessionRecorder();

    public static SessionRecorder getInstance() {
        return instance;
    }

    public void attach(KTabController tabController, Activity activity) {
    }
}
