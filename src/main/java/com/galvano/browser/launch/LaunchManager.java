/*
 * Delays UI setup until after the root view's first draw and splits it into two steps. attach
 * registers this object as the view's first-draw listener, and each onFirstDraw posts a
 * PostInitTask to the UI thread. Each run of that task advances state one step: the first run
 * calls onInitUI and the second calls onIdleInitUI, after which detach unregisters and clears
 * everything.
 */
package com.galvano.browser.launch;

import com.galvano.browser.ui.BrowserRootView;
import com.galvano.browser.utils.BrowserLogger;

import org.chromium.base.ThreadUtils;

public class LaunchManager implements BrowserRootView.OnDrawListener {

    private static final int UI_INIT = 1;
    private static final int UI_IDLE_READY = 2;

    /**
     * Moves from UI_INIT to UI_IDLE_READY and then to 0 in detach; 0 matches no case, so any task
     * run after detach does nothing.
     */
    private int state = UI_INIT;

    private BrowserRootView browserView;

    private OnInitUIListener listener;

    /**
     * A null view registers nothing, so no task is posted unless onFirstDraw is called directly.
     */
    public void attach(OnInitUIListener listener, BrowserRootView browserView) {
        this.browserView = browserView;
        this.listener = listener;

        if (this.browserView != null) {
            this.browserView.setOnFirstDrawListener(this);
        }
    }

    @Override
    public void onFirstDraw() {
        ThreadUtils.postOnUiThread(new PostInitTask());
    }

    private void detach() {
        if (this.browserView != null) {
            browserView.setOnFirstDrawListener(null);
        }

        state = 0;
        browserView = null;
        listener = null;
    }

    private class PostInitTask implements Runnable {

        @Override
        public void run() {
            BrowserLogger.info("LaunchManager", "onPostInitUI::run postInit mState:" + state);
            switch (state) {
                case UI_INIT:
                    if (null != listener) {
                        listener.onInitUI();
                    }
                    state = UI_IDLE_READY;
                    break;
                case UI_IDLE_READY:
                    if (null != listener) {
                        listener.onIdleInitUI();
                    }
                    detach();
                    break;
                default:
                    break;
            }
        }
    }

    public interface OnInitUIListener {
        void onInitUI();

        void onIdleInitUI();
    }
}
