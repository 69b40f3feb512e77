/*
 * Static hooks for a web view's lifecycle that wire in the page-icon bridge: registration adds the
 * JavaScript interface, and each finished page gets the icon script injected.
 */
package com.galvano.browser.webui_interface;

import com.galvano.browser.core.glue.KWebView;
import com.galvano.browser.utils.BrowserLogger;

public class ScriptBindDispatcher {
    private static String TAG = "ScriptBindDispatch";
    public static void registerJavaScript(KWebView view) {
        if(view == null)
            return;
        BrowserLogger.info(TAG, "onRegisiterJavaScript");
      /* 网页icon下载  */
        view.addJavascriptInterface(new WebAppIconJavaInterface(view.getContext()), WebAppIconJavaInterface.INTERFACE_NAME,
                WebAppIconJavaInterface.INTERFACE_NAME);
    }

    public static void onPageStarted(KWebView view) {
        BrowserLogger.info(TAG, "onPageStarted");
    }

    public static void onPageFinished(KWebView view) {
        if(view == null)
            return;
        BrowserLogger.info(TAG, "onPageFinished");
        // Uses the page-finished variant, which is loaded after a one-second delay and only for
        // hosts without a stored icon.
        WebAppIconJavaInterface.injectLoadWebAppIcon(view, WebAppIconJavaInterface.RUN_AT_ON_PAGE_FINISHED);
    }
}
