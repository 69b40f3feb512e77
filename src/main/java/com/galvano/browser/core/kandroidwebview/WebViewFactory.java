/*
 * Creates ElementWebViews in the platform's default WebView style and always keeps one pre-built
 * view ready. takeWebView hands that view out and builds its replacement. newWebView builds a bare
 * view that is not kept.
 */
package com.galvano.browser.core.kandroidwebview;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvano.browser.model.impl.BrowserSettingsModel;

public class WebViewFactory {

    private final Context context;
    private ElementWebView webView;

    public WebViewFactory(Context ctx) {

        context = ctx;

        webView = createWebView();
    }

    private ElementWebView createWebView() {

        ElementWebView webView = new ElementWebView(
                context,
                null,
                android.R.attr.webViewStyle);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        // The first view built while the home-view flag is set skips the blank page and clears the
        // flag. Views built after that load a blank page.
        if(BrowserSettingsModel.getInstance().isNeedInitHomeView()){
            BrowserSettingsModel.getInstance().setNeedInitHomeView(false);
        }else {

            webView.loadBlankPage();
        }
        return webView;
    }

    /**
     * The replacement is built before returning, so one ready view is always held.
     */
    public ElementWebView takeWebView() {

        ElementWebView temp = webView;
        webView = createWebView();

        return temp;
    }

    /**
     * No client is set, no blank page is loaded and no reference is kept.
     */
    public ElementWebView newWebView() {

        return new ElementWebView(
                this.context,
                null,
                android.R.attr.webViewStyle
        );
    }
}
