package com.galvano.share.session;

import com.galvano.browser.view.impl.ShareResultListener;

/**
 * The one flow that is waiting for an activity result from another app. It is set when the flow
 * starts the other app, handed the result by MainController and cleared afterwards.
 */
public class ShareSession {
    private static ShareResultListener resultListener;

    public static void setResultListener(ShareResultListener listener) {
        resultListener = listener;
    }

    public static ShareResultListener getResultListener() {
        return resultListener;
    }

    /**
     * Ends a flow still waiting, so the page that started it is not left waiting for a result.
     */
    public static void release() {
        if (resultListener != null) {
            resultListener.cancel();
        }
    }

    public static void clear() {
        resultListener = null;
    }
}
