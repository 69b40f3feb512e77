/*
 * Loads page-injection scripts from assets, keeps them softly cached, and tracks whether
 * prefetching may run. inject loads the script for a flag when it is not cached, then hands it to
 * the tab's current web view through loadUrl. The flash script gets placeholders filled in for the
 * engine kind, a prompt string and the configured download URL, and is rebuilt when that URL
 * changes. Network availability is followed through NetworkStateObserver only on large-memory
 * devices, and readiness also needs the preload setting.
 */
package com.galvano.browser;

import android.net.NetworkInfo;
import android.util.Log;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.env.AppEnvUtils;
import com.galvano.browser.http.NetworkStateObserver;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.utils.DeviceUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

public class PrefetchHelper implements NetworkStateObserver.NetworkStateListener {
    private static PrefetchHelper instance;
    private BrowserSettingsModel settings = null;
    private boolean networkAvailable = false;
    private boolean prefetchEnabled = false;
    /**
     * Soft references let the VM drop cached scripts under memory pressure; a cleared reference
     * reads as null and the script is read from assets again on the next inject.
     */
    private SoftReference<String> prefetchScript = new SoftReference<String>(null);
    private SoftReference<String> autofillScript = new SoftReference<String>(null);
    private SoftReference<String> flashScript = new SoftReference<String>(null);
    /**
     * URL last substituted into the flash script; an empty string means none has been substituted.
     */
    protected String flashDownloadUrl = "";

    private PrefetchHelper() {
        settings = BrowserSettingsModel.getInstance();
        prefetchEnabled = AppEnvUtils.isLargeMemoryDevice();
        updateNetworkState();
    }

    public final static PrefetchHelper getInstance() {
        if (instance == null) {
            instance = new PrefetchHelper();
        }
        return instance;
    }

    @Override
    public void onNetworkChanged(NetworkInfo info) {
        updateNetworkState();
    }

    // flag: 1 = prefetch, 2 = autofill password, 3 = flash play
    private void loadScript(BrowserTab tab, int flag) {
        String filename = "";

        switch (flag) {
        case 1:
            // A cached non-empty script skips the asset read.
            if (prefetchScript.get() != null && prefetchScript.get().length() != 0) {
                return;
            }
            filename = "javascript/prefetch.js";
            break;
        case 2:
            if (autofillScript.get() != null && autofillScript.get().length() != 0) {
                return;
            }
            filename = "javascript/autofillpassword.js";
            break;
        case 3:
            // A cached flash script is reused on non-WebKit cores or while the configured download
            // URL is unchanged; e.g. cached with "u1" and settings now "u2", it is rebuilt.
            if (flashScript.get() != null && flashScript.get().length() != 0) {
                if (DeviceUtils.isNonWebkitCore()) {
                    return;
                }
                String curFlashDownloadUrl = settings.getFlashDownloadUrl();
                if (flashDownloadUrl.equals(curFlashDownloadUrl)) {
                    return;
                }
                if (flashDownloadUrl.length() == 0 && curFlashDownloadUrl.length() == 0) {
                    return;
                }
            }
            filename = "javascript/flashplay.js";
            break;
        default:
            return;
        }
        InputStream is = null;

        try {
            is = tab.getCurrentWebView().getResources().getAssets().open(filename);
            // The stream is read until its end. The bytes are decoded with the default charset.
            int lenght = is.available();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // chunk is sized from available() but at least 1024 bytes, and the loop keeps reading,
            // so the result doesn't depend on available() giving the full length.
            byte[] chunk = new byte[Math.max(lenght, 1024)];
            int n;
            while ((n = is.read(chunk)) != -1) {
                out.write(chunk, 0, n);
            }
            byte[] buffer = out.toByteArray();
            String script = null;

            switch (flag) {
            case 1:
                prefetchScript = new SoftReference<String>(new String(buffer));
                break;
            case 2:
                autofillScript = new SoftReference<String>(new String(buffer));
                break;
            case 3:
                script = new String(buffer);
                String webkit = "true";

                // On non-WebKit cores only ###WEBKIT### is replaced, with "false"; otherwise the
                // prompt text is filled in, the download URL only when set (and remembered in
                // flashDownloadUrl), and ###WEBKIT### becomes "true".
                if (DeviceUtils.isNonWebkitCore()) {
                    webkit = "false";
                } else {
                    script = script.replace(
                            "###PROMPTDOWNLOAD###",
                            BrowserActivity.getInstance().getString(
                                    R.string.flashplay_plugindownload_prompt));
                    String url = settings.getFlashDownloadUrl();
                    if (url != null && !url.equals("")) {
                        script = script.replace("###FLASHDOWNLOADURL###", url);
                        flashDownloadUrl = url;
                    }
                }
                script = script.replace("###WEBKIT###", webkit);
                flashScript = new SoftReference<String>(script);
                break;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns early without a current web view; unknown flags pass through loadScript unchanged
     * and are logged below.
     */
    public void inject(BrowserTab tab, int flag) {
        if (tab.getCurrentWebView() == null) {
            return;
        }
        loadScript(tab, flag);
        String script = null;

        switch (flag) {
        case 1:
            script = prefetchScript.get();
            break;
        case 2:
            script = autofillScript.get();
            break;
        case 3:
            script = flashScript.get();
            break;
        default:
            Log.e("KPrefetchInjectionHelper", "undown type(" + flag + ")");
            return;
        }
        // Null here means the read failed or the soft reference was cleared between loadScript and
        // get.
        if (script == null) {
            return;
        }
        tab.getCurrentWebView().loadUrl(script);
    }

    private void updateNetworkState() {
        // Prefetch needs a large-memory device, fixed at construction. Without it, this stops
        // listening and reports no network. The preload setting is checked in isPrefetchReady.
        if (!prefetchEnabled) {
            NetworkStateObserver.removeListener(this);
            networkAvailable = false;
            return;
        }
        NetworkStateObserver.addListener(this);
        networkAvailable = NetworkStateObserver.isNetworkAvailable(BrowserActivity.getInstance().getBaseContext());
    }

    /**
     * Both the tracked network state and the user's preload setting must hold; the setting is read
     * on each call.
     */
    public boolean isPrefetchReady() {
        return networkAvailable && settings.isPreloadWebsites();
    }

    public boolean isFlashEnabled() {
        return settings.isFlashSupportEnabled();
    }
}
