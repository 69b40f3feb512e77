/*
 * Bridges page JavaScript to the browser for one BrowserTab, through @JavascriptInterface methods
 * and through handleJs2Java, which maps a method name to a small JSON reply. captureReady, run on
 * the UI thread, finishes the tab's progress, lifts load blocking and settles translation state.
 * It then injects the flash and prefetch scripts through PrefetchHelper when their conditions
 * hold. Prefetch answers depend on the prefetchAccessibility flag, the helper's readiness and the
 * tab being neither home nor in background, and flvPlay hands an http or https video URL to an
 * external player.
 */
package com.galvano.browser;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.core.apis.IKWebSettings;
import com.galvano.browser.core.glue.IKJs2JavaHandler;
import com.galvano.browser.core.glue.KWebView;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.utils.DeviceUtils;

import java.util.List;
import java.util.Locale;

import org.chromium.base.ThreadUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JsBridgeHandler implements IKJs2JavaHandler {
    private BrowserTab tab;
    /**
     * Static, so one successful package lookup is remembered across all handlers; it is only ever
     * set to true.
     */
    private static boolean flashInstalled;
    /**
     * Off by default, so isPrefetch and the prefetch JSON report false until
     * setPrefetchAccessibility(true) is called.
     */
    private boolean prefetchAccessibility = false;

    protected JsBridgeHandler(BrowserTab tab) {
        this.tab = tab;
    }

    public boolean isPrefetchAccessibility() {
        return prefetchAccessibility;
    }

    public void setPrefetchAccessibility(boolean prefetchAccessibility) {
        this.prefetchAccessibility = prefetchAccessibility;
    }

    /**
     * Reattaches the handler to another tab; posted work reads whichever tab is set when it runs.
     */
    public void setKTab(BrowserTab tab) {
        this.tab = tab;
    }

    @JavascriptInterface
    public void captureReady() {
        // The work runs on the UI thread; a suspended tab ignores the call entirely, including the
        // script injections.
        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tab.isSuspended()) {
                    return;
                }
                tab.updateProgress(false, 100);
                KWebView web = tab.getCurrentWebView();
                if (web != null && web.getSettings() != null) {
                    IKWebSettings setting = web.getSettings();

                    if (setting.isBlockingLoads()) {
                        setting.setBlockingLoads(false);
                    }

                    // Only the first ready signal settles translation: it sets translateReady,
                    // then starts a pending translation with an empty argument or cancels one;
                    // later calls skip this.
                    if (tab.isTranslateReady() == false) {
                        tab.setTranslateReady(true);
                        if (tab.isTranslating()) {
                            tab.startTranslate("");
                        } else {
                            tab.cancelTranslate();
                        }
                    }
                }
                // The flash script (flag 3) is injected before prefetch (flag 1), and both checks
                // run even when the web view or its settings are missing.
                if (needsFlashPrompt()) {
                    PrefetchHelper.getInstance().inject(tab, 3);
                }
                if (isPrefetch()) {
                    PrefetchHelper.getInstance().inject(tab, 1);
                }
            }
        });

    }

    @JavascriptInterface
    public String getLocale() {
        // e.g. a default locale en_US becomes en-US.
        return Locale.getDefault().toString().replace('_', '-');
    }

    @JavascriptInterface
    public boolean isPrefetch() {
        if (!prefetchAccessibility) {
            return false;
        }
        // All three must hold besides the flag: helper network and preload setting ready, tab not
        // home, tab not in background.
        return PrefetchHelper.getInstance().isPrefetchReady() && !(tab.isHomeOrLastHome()) && !(tab.isInBackground());
    }

    /**
     * Gives e.g. {"locale": "en-US"}; prefetchJson and countJson follow the same shape with a
     * boolean and the fixed count 10.
     */
    private String localeJson() {
        return "{\"locale\": \"" + getLocale() + "\"}";
    }

    private String prefetchJson() {
        if (isPrefetch()) {
            return "{\"prefetch\": true}";
        } else {
            return "{\"prefetch\": false}";
        }
    }

    @JavascriptInterface
    public int getMaxPrefetchCount() {
        return 10;
    }

    private String countJson() {
        return "{\"count\": " + getMaxPrefetchCount() + "}";
    }

    /**
     * Returns a JSON string for the query methods and null otherwise; captureReady only posts its
     * work and then falls to the final null. For print and flvPlay obj must be a JSONObject, and a
     * missing key is caught and gives null.
     */
    @Override
    public String handleJs2Java(Object obj, String method) {
        if (TextUtils.isEmpty(method)) {
            return null;
        }
        if (method.equals("captureReady")) {
            captureReady();
        }
        if (method.equals("getLocale")) {
            return localeJson();
        }
        if (method.equals("prefetch")) {
            return prefetchJson();
        }
        if (method.equals("prefetchCount")) {
            return countJson();
        }
        if (method.equals("print")) {
            JSONObject json = (JSONObject) obj;
            try {
                String log = json.getString("log");
                print(log);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("KInjectionJavaScriptObject", "js--print-function format error!");
            }
            return null;
        }
        // getString throws when "src" or "type" is absent, so the reply is then null and nothing
        // is launched.
        if ("flvPlay".equals(method)) {
            JSONObject jsobj = (JSONObject) obj;
            try {
                String srcUrl = jsobj.getString("src");
                String type = jsobj.getString("type");
                return flvPlay(srcUrl, type);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        if ("flashPromptShow".equals(method)) {
            flashPromptShow();
            return null;
        }
        if ("flashAnchorClick".equals(method)) {
            flashAnchorClick();
            return null;
        }

        return null;
    }

    /**
     * A prompt is needed when flash support is enabled and either the core is non-WebKit or the
     * player package can't be found. A found package is cached in flashInstalled, while a missing
     * one is looked up again on every call.
     */
    private boolean needsFlashPrompt() {
        if (!PrefetchHelper.getInstance().isFlashEnabled()) {
            return false;
        }
        if (DeviceUtils.isNonWebkitCore()) {
            return true;
        }
        if (flashInstalled) {
            return false;
        }
        PackageManager pm = BrowserActivity.getInstance().getPackageManager();
        ApplicationInfo info = null;
        try {
            // Any lookup failure, including a missing package, leaves info null and counts as not
            // installed.
            info = pm.getApplicationInfo("com.adobe.flashplayer", PackageManager.GET_SHARED_LIBRARY_FILES);
        } catch (Exception e) {
        }
        if (info == null) {
            return true;
        }
        flashInstalled = true;
        return false;
    }

    @JavascriptInterface
    public String flvPlay(String srcUrl, String type) {
        // An empty type falls back to video/x-flv; schemes other than http and https, including no
        // scheme, return before any activity lookup.
        Intent it = new Intent(Intent.ACTION_VIEW);
        String mimeType = type;
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "video/x-flv";
        }
        Uri uri = Uri.parse(srcUrl);
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return null;
        }
        it.setDataAndType(uri, mimeType);
        // With no activity able to handle the URI and type, a long toast is shown instead of
        // starting one; the result is null either way.
        List<ResolveInfo> list = BrowserActivity.getInstance().getPackageManager()
                .queryIntentActivities(it, 0);
        if (list == null || list.size() == 0) {
            Toast.makeText(BrowserActivity.getInstance(), R.string.flashplay_novideo_prompt,
                    Toast.LENGTH_LONG).show();
        } else {
            BrowserActivity.getInstance().startActivity(it);
        }
        return null;
    }


    @JavascriptInterface
    public void print(String msg) {
        Log.w("jslog", msg);
    }

    /**
     * Both return null with no other effect; handleJs2Java calls them for their method names.
     */
    @JavascriptInterface
    public String flashAnchorClick() {
        return null;
    }

    @JavascriptInterface
    public String flashPromptShow() {
        return null;
    }
}
