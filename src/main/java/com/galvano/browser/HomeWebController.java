/*
 * Keeps one preloaded web view of a fixed home page ready to hand to a tab, so the home page can
 * appear already loaded. attach measures the screen and schedules the first view. obtainHomeView
 * hands out a fully loaded view at most once, binds the script bridge to the current tab, records
 * the visit and schedules a replacement after the same delay. A load error swaps in near-empty
 * HTML and sets pendingHtmlLoad; needsReload combines that flag with the network state from
 * onNetworkChanged to decide when to reload. Geolocation prompts raised while preloading are
 * queued and shown once the view is handed out.
 */
package com.galvano.browser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.android.provider.BrowserProvider2;
import com.galvano.browser.content.widget.infobar.InfoBar;
import com.galvano.browser.content.widget.infobar.handler.GeolocationHandler;
import com.galvano.browser.core.apis.IKWebViewDataClient;
import com.galvano.browser.core.apis.IKWebViewSaveState;
import com.galvano.browser.core.glue.BaseWebViewClient;
import com.galvano.browser.core.glue.KWebView;
import com.galvano.browser.entity.EntityStore;
import com.galvano.browser.env.AppEnvUtils;
import com.galvano.browser.http.NetworkStateObserver;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.utils.SamsungDevice;

import java.util.ArrayList;

import org.chromium.base.ThreadUtils;

public class HomeWebController implements GeolocationHandler.GeolocationHandlerListener,NetworkStateObserver.NetworkStateListener {
   
    private static HomeWebController instance=null;
    /**
     * Delay in milliseconds before the first view is built, and before each replacement after a
     * hand-out.
     */
    private int delayMillis = 5001;
    private KWebView webView = null;
    private JsBridgeHandler injectionObject = null;
    /**
     * Set when a load error replaced the page with placeholder HTML. It is cleared when
     * needsReload reloads the page or when the view is handed out.
     */
    private boolean pendingHtmlLoad = false;
    private boolean networkConnected = true;
    /**
     * Each entry holds an origin and its callback, in arrival order; the newest is shown first.
     */
    private ArrayList<Object[]> pendingGeolocations = new ArrayList();
    /**
     * True from hand-out until the delayed rebuild installs a new view, so the same view never
     * goes to two tabs.
     */
    private boolean inUse = false;
    /**
     * Pixel sizes filled by initSizes. An addressHeight of zero means nothing has been measured
     * yet, and a new view then keeps its default size.
     */
    private int addressHeight = 0;
    private int toolbarHeight = 0;
    private int screenWidth = 0;
    private int contentHeight = 0;
    private HomeWebController() {
    }

    public static HomeWebController getInstance() {
        if (instance == null) {
            instance = new HomeWebController();
        }
        return instance;
    }

    /**
     * True only when the fixed home URL string contains url, originalUrl is not that URL, and
     * needsReload returns false. The last test runs only if the first two pass, and it may itself
     * start a reload.
     */
    public static boolean shouldRedirectHome(String url, String originalUrl) {
        boolean ret = false;
        ret = "http://www.google.com/".contains(url);
        ret = ret && !("http://www.google.com/".equals(originalUrl));
        ret = ret && (!getInstance().needsReload());
        return ret;
    }

    /**
     * When the network is back and a placeholder is showing, this reloads the view and reports
     * that no reload is still needed; otherwise it returns true while a placeholder waits or the
     * network is down. Example: after a load error while offline it returns true; once
     * onNetworkChanged reports CONNECTED, the next call reloads and returns false.
     */
    protected boolean needsReload() {
        if (networkConnected && pendingHtmlLoad && webView!=null) {
            webView.reloadOrLoad(null);
            pendingHtmlLoad = false;
            return false;
        }
        return pendingHtmlLoad || !networkConnected;
    }

    /**
     * Registers for network changes, measures the sizes (initSizes does nothing after the first
     * successful measurement) and builds the first home view after the usual delay.
     */
    public void attach(final KTabController controller, Activity activity) {
        NetworkStateObserver.addListener(this);
        initSizes(activity);
        if (webView == null) {
            // The inner check matters because a view may have been built between scheduling and
            // running, for example by the task of an earlier attach.
            ThreadUtils.postOnUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    if (webView == null) {
                        createHomeWebView(controller);
                    }
                }
            }, delayMillis);
        }
    }

    private KWebView createHomeWebView(KTabController controller) {
        String homeUrl = "http://www.google.com/";
        webView = controller.createWebView((IKWebViewSaveState) null, false, false);
        injectionObject = new JsBridgeHandler(null);
        DataClient dataClient = new DataClient();
        webView.setKWebViewClient(dataClient);
        webView.setKWebViewDataClient(dataClient);
        // The bridge is added only from API 17, matching the same check in obtainHomeView that
        // binds it to a tab; both checks must stay in step.
        if (android.os.Build.VERSION.SDK_INT >= 17)
            webView.addJavascriptInterface(injectionObject, "com.galvano.browser.KInjectionJavaScriptObject", "__injectionJavaScriptObject___");
        if (addressHeight != 0) {
            webView.setSize(screenWidth, contentHeight);
        }
        webView.loadUrl(homeUrl);
        // The page runs while it loads. obtainHomeView calls resumeTimers again when it hands the
        // view out.
        webView.resumeTimers();
        // A fresh view may be handed out once it has loaded, even while the previous view still
        // sits in a tab.
        inUse = false;

        return webView;
    }

    private void initSizes(Activity activity) {
        if (addressHeight != 0 || activity == null) {
            return;
        }
        // Example: a screen 1920 pixels high with two 144-pixel bars gives contentHeight 1920 -
        // 144 - 144 = 1632.
        addressHeight = (int) activity.getResources().getDimension(R.dimen.address_height);
        toolbarHeight = (int) activity.getResources().getDimension(R.dimen.homepage_toolbar_height);

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        contentHeight = metrics.heightPixels - addressHeight - toolbarHeight;
    }

    public KWebView obtainHomeView(final KTabController controller) {
        // Returns null, leaving the caller to build its own view, when no view exists, the current
        // one is already handed out, or loading has not reached 100.
        if (webView == null || inUse || webView.getProgress() < 100) {
            return null;
        }
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            injectionObject.setKTab(controller.getCurrentTab());
            controller.getCurrentTab().setInjectionObject(injectionObject);
        }
        pendingHtmlLoad = false;
        // The replacement is scheduled before this view is returned; until it runs, inUse makes
        // later calls return null.
        ThreadUtils.postOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                createHomeWebView(controller);
            }
        }, delayMillis);
        prepareView(controller);
        webView.resumeTimers();
        if (SamsungDevice.isSamsung()) {
            // Only where the device check passes does the user agent get a suffix carrying the app
            // version.
            webView.getSettings().setUserAgentString(EntityStore.getUserAgent() + " AEXAMPLEI/" + AppEnvUtils.getVersionName());
        }
        inUse = true;
        return webView;
    }

    private void prepareView(KTabController controller) {
        showPendingGeolocation();
        recordHistory(controller);
    }

    /**
     * Private tabs and views with no original URL leave no trace. Favicon and title are keyed by
     * the original URL, while history and visited links use the fixed home URL.
     */
    private void recordHistory(KTabController controller) {
        String originalUrl = webView.getOriginalUrl();
        BrowserTab tab = controller.getCurrentTab();
        if (TextUtils.isEmpty(originalUrl) || ((null != tab) && tab.isPrivateBrowsing())) {
            return;
        }
        controller.getDelegate().getMainController().updateFavicon(originalUrl, webView.loadFavicon(originalUrl));
        controller.getDelegate().getMainController().updateTitle(originalUrl, webView.getTitle());
        BrowserProvider2.updateVisitedHistory(webView.getContext().getContentResolver(), "http://www.google.com/", true);
        EngineController.getInstance().getCoreEnv().getVisitedLinks().addUrl("http://www.google.com/");
    }

    private void showPendingGeolocation() {
        if (this.pendingGeolocations.isEmpty()) {
            return;
        }
        // Only the newest prompt is shown per hand-out; older ones wait for a later call or are
        // dropped by onResolved.
        Object[] geolocationInfo = this.pendingGeolocations.get(this.pendingGeolocations.size() - 1);
        if (geolocationInfo == null || geolocationInfo.length < 2) {
            return;
        }
        String origin = (String) geolocationInfo[0];
        GeolocationPermissions.Callback callback = (GeolocationPermissions.Callback) geolocationInfo[1];
        if (origin == null || callback == null) {
            return;
        }
        if (webView != null) {
            InfoBar infoBar = new GeolocationHandler(callback, origin, webView.getContext(), this).getInfoBar();
            if (infoBar == null) {
                return;
            }
            // Security site tips go to the top container, and every other infobar goes to the
            // bottom one.
            if (infoBar.getType() == InfoBar.InfoBarType.SecuritySiteTip) {
                webView.getInfobarContainer().addInfoBar(infoBar);
            } else {
                webView.getBottomInfobarContainer().addInfoBar(infoBar);
            }
        }
        // The entry is removed even when no view was there to show it.
        this.pendingGeolocations.remove(this.pendingGeolocations.size() - 1);
    }


    private class DataClient extends BaseWebViewClient implements IKWebViewDataClient {
        @Override
        public void onLoadError(int causeCode, String failingUrl, String originalUrl) {
            // Acts only when the activity and its controller exist; otherwise the error page
            // stays. The placeholder uses originalUrl as both base and history URL, so the view
            // still reports that address.
            if (HomeWebController.this.webView != null && BrowserActivity.getInstance() != null && BrowserActivity.getInstance().getController() != null) {
                HomeWebController.this.webView.loadDataWithBaseUrl(originalUrl, "  ", "text/html", "UTF-8", originalUrl);
                HomeWebController.this.pendingHtmlLoad = true;
            }
        }

        @Override
        public void onRequestFocus() {
        }

        @Override
        public void onProgressChanged(int progress) {
        }

        @Override
        public void onTitleChanged(String title, boolean isReload) {
        }

        @Override
        public void onReceivedIcon(Bitmap icon) {
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
        }

        @Override
        public void onHideCustomView() {
        }

        @Override
        public void onUrlChanged(String url) {
        }

        @Override
        public void onShowCustomView(View view, int id, WebChromeClient.CustomViewCallback callback) {
        }

        @Override
        public void onCloseWindow() {
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        }

        @Override
        public View getVideoLoadingProgressView() {
            return null;
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            return null;
        }

        @Override
        public boolean onJsTimeout() {
            return false;
        }

        @Override
        public boolean onJsBeforeUnload(String url, String message, JsResult result) {
            return false;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            return false;
        }

        @Override
        public boolean onJsConfirm(String url, String message, JsResult result) {
            return false;
        }

        @Override
        public boolean onJsAlert(String url, String message, JsResult result) {
            return false;
        }

        @Override
        public boolean onJsPrompt(String url, String message, String defaultValue, JsPromptResult result) {
            return false;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return false;
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        }

        @Override
        public void showFileChooser(ValueCallback<String[]> filePathCallback) {
        }

        @Override
        public void onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        }

        @Override
        public void onGeolocationPrompt(String origin, GeolocationPermissions.Callback callback) {
            Object[] geolocationInfo = new Object[]{origin,callback};
            HomeWebController.this.pendingGeolocations.add(geolocationInfo);
        }
    }

    @Override
    public void onNetworkChanged(NetworkInfo info) {
        // A null info counts as disconnected. CONNECTED and CONNECTING count as connected,
        // DISCONNECTED as not connected, and any other state as connected.
        if (info == null) {
            this.networkConnected = false;
        } else if (info.getState() == NetworkInfo.State.CONNECTED || info.getState() == NetworkInfo.State.CONNECTING) {
            this.networkConnected = true;
        } else if (info.getState() == NetworkInfo.State.DISCONNECTED || info.getState() == NetworkInfo.State.CONNECTING) {
            this.networkConnected = false;
        } else {
            this.networkConnected = true;
        }
    }

    /**
     * Clears every queued prompt, not only the one just handled.
     */
    @Override
    public void onResolved() {
        pendingGeolocations.clear();
    }
}
