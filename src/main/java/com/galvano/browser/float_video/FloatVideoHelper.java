/*
 * Adds a floating-video script to mobile YouTube pages shown in a WebView and serves that script's
 * files from the app assets. inject runs a javascript: URL that appends a script tag whose src is
 * the relative path floatvideo/xpFloatVideo.js; the page resolves it against its own host, so the
 * request then comes through interceptRequest, which answers it and the back icon from assets.
 * Both entry points require API 19 or higher, a non-null URL, and an Android System WebView
 * versionCode of at least 288309150, which is checked once and cached in two static flags.
 * ReportBridge is exposed to page JavaScript and turns float-video actions into statistics events.
 */
package com.galvano.browser.float_video;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.galvano.common.log.Logger;
import com.galvano.browser.StatsReporter;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public final class FloatVideoHelper {
    private static boolean floatVideoSupported = false;
    private static boolean versionChecked = false;

    public static void inject(WebView webView, String url) {
        // The WebView check runs last, so the package lookup only happens for non-null URLs on API
        // 19 or higher.
        if (!(Build.VERSION.SDK_INT >= 19 && url != null && isWebViewSupported(webView))) return;

        if (isYoutubeUrl(url)) {
            injectFloatVideoScript(webView, "floatvideo/xpFloatVideo.js");
        }
    }

    private static void injectFloatVideoScript(WebView webView, String url) {
        // The script id guard makes repeated injects into the same page add the tag only once; the
        // display density is passed in as the call's argument and stored on window for the script.
        webView.loadUrl("javascript:(function (androidMetricsDensity) {\n"
                + "    var scriptId = 'xpFloatVideoScriptId';\n"
                + "    if (document.getElementById(scriptId)) {\n"
                + "        return;\n"
                + "    }\n"
                + "    window.androidMetricsDensity = androidMetricsDensity;\n"
                + "    var head = document.getElementsByTagName('head')[0];\n"
                + "    var script = document.createElement('script');\n"
                + "    script.id = scriptId;\n"
                + "    script.type = 'text/javascript';\n"
                + "    script.onreadystatechange = function () {\n"
                + "        if (this.readyState == 'complete') {\n"
                + "        }\n"
                + "    }\n"
                + "    script.onload = function () {\n"
                + "    }\n"
                + "    script.src = '" + url + "';\n"
                + "    head.appendChild(script);\n"
                + "})(" + webView.getContext().getResources().getDisplayMetrics().density + ");");
    }

    private static WebResourceResponse openAssetResponse(
            WebView webView, String assets, String mime, String encoding) {
        InputStream is = null;
        try {
            is = webView.getContext().getApplicationContext().getAssets().open(assets, 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A null return lets the WebView fetch the URL itself, so a missing asset falls back to
        // the normal network request.
        if (is != null) {
            return new WebResourceResponse(mime, encoding, is);
        }
        return null;
    }

    public static WebResourceResponse interceptRequest(WebView webView, String url) {
        if (!(Build.VERSION.SDK_INT >= 19 && url != null && isWebViewSupported(webView))) {
            return null;
        }
        if (!isYoutubeUrl(url)) {
            return null;
        }
        // Matches the relative script path from inject after the page resolves it, for example a
        // URL on m.youtube.com ending in floatvideo/xpFloatVideo.js.
        if (url.endsWith("floatvideo/xpFloatVideo.js")) {
            return openAssetResponse(webView, "floatvideo/xpFloatVideo.js",
                    "text/javascript", "UTF-8");
        } else if (url.endsWith("floatvideo/float_video_icon_back.png")) {
            return openAssetResponse(webView, "floatvideo/float_video_icon_back.png",
                    "image/png", "binary");
        } else {
            return null;
        }
    }

    private static boolean isYoutubeUrl(String url) {
        return url.contains("m.youtube.com");  // Only the mobile site is matched.
    }

    private static boolean isWebViewSupported(WebView webView) {
        // The first result is cached even when it is false, so later calls never query the package
        // manager again.
        if (versionChecked) return floatVideoSupported;

        PackageManager pm = webView.getContext().getPackageManager();
        String versionName = "None";
        int versionCode = 0;
        try {
            // A missing package leaves versionCode at 0, which falls below the threshold, so float
            // video is reported unsupported.
            PackageInfo packageInfo = pm.getPackageInfo("com.google.android.webview", 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // WebView package not found: version code stays 0.
        }

        Logger.debug("jdoe chromium", "Detected webview of version:" + versionName +
                ", versionCode=" + versionCode);

        if (versionCode < 288309150) {
            Logger.debug("jdoe chromium", "Float video not work for webview of this versionCode " +
                    "lower than 288309150");
        }

        floatVideoSupported = versionCode >= 288309150;
        versionChecked = true;

        return floatVideoSupported;
    }

    public static class ReportBridge {
        private long lastReportTime = 0;
        private WebView webView;

        public ReportBridge(WebView webView) {
            this.webView = webView;
        }

        @JavascriptInterface
        public void report(String host, byte action, boolean isPortrait) {
            Logger.debug("jdoe chromium", "floatVideoReport host=" + host + ",action=" + action
                    + ", isPortrait=" + isPortrait);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("action", String.valueOf(action));
            // 1 = portrait, 2 = landscape
            params.put("screenposition", String.valueOf((byte) (isPortrait ? 1 : 2)));
            // Actions 1 to 3 restart the timer and report 0; actions 5 to 10 report whole seconds
            // since the last restart, so a restart at 1000000 ms and a report at 1045500 ms gives
            // 45; every other action reports 0.
            if (action == 1 ||
                    action == 2 ||
                    action == 3) {
                // Reset the start time used for the float time statistic.
                lastReportTime = System.currentTimeMillis();
                params.put("floattime", String.valueOf(0));
            } else if (action >= 5 &&
                    action <= 10){
                // Seconds elapsed since the last reset.
                int floatTime = (int) ((System.currentTimeMillis() - lastReportTime)/1000);
                params.put("floattime", String.valueOf(floatTime));
            } else {
                params.put("floattime", String.valueOf(0));
            }
            params.put("url", host);
            StatsReporter.report("xpbrowser_floating_video", params);
        }
    }
}
