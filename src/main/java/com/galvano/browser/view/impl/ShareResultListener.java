package com.galvano.browser.view.impl;

import android.content.Intent;

/**
 * Waits for the activity result of a flow that left the browser for another app (request 12, a
 * file picked for an upload); MainController hands the result over through ShareSession.
 */
public interface ShareResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * The result will not come; the flow ends as if the other app was cancelled.
     */
    void cancel();
}
