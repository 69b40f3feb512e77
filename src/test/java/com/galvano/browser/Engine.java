package com.galvano.browser;

import android.webkit.WebView;

import com.galvano.browser.screen.Screen;

import org.robolectric.shadow.api.Shadow;

/**
 * Plays the web engine's part: under Robolectric a WebView loads nothing and calls no client, so
 * a test calls the clients the program set.
 */
final class Engine {
    private Engine() {
    }

    static EngineWebViewShadow shadow(WebView view) {
        return Shadow.extract(view);
    }

    /** Opens the URL in a new tab, as a link does, and plays its load; gives the tab's WebView. */
    static WebView open(MainController controller, String url, String title) {
        controller.openInNewTab(url, false);
        Screen.idle();
        WebView view = controller.getTabController().getCurrentWebView().getWebView();
        page(view, url, title);
        return view;
    }

    /** The engine's callbacks for one page load, in the order a WebView makes them. */
    static void page(WebView view, String url, String title) {
        EngineWebViewShadow engine = shadow(view);
        engine.getWebViewClient().onPageStarted(view, url, null);
        engine.getWebChromeClient().onProgressChanged(view, 60);
        engine.getWebViewClient().doUpdateVisitedHistory(view, url, false);
        engine.titles.put(url, title);
        engine.getWebChromeClient().onReceivedTitle(view, title);
        engine.getWebChromeClient().onProgressChanged(view, 100);
        engine.getWebViewClient().onPageFinished(view, url);
        Screen.idle();
    }
}
