package com.galvano.browser.home.view;

/**
 * Requests the home page would hold back while it is shown, to run once the page is left. The
 * home page holds none back, so there is nothing to start.
 */
public class SequenceAutoRequest {

    public void startWaitingTasks(boolean start) {
    }
}
