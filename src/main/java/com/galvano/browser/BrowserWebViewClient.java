/*
 * Connects one browser tab's web view to the main controller by handling the engine's navigation,
 * page lifecycle, resource, window and dialog callbacks. A navigation passes through
 * shouldOverrideUrl, which either lets the engine load the URL or sends it to another app, a
 * market search or a user-agent reload. It then moves through onPageStarted, onProgressChanged,
 * doUpdateVisitedHistory, onReceivedTitle and onPageFinished, which drive the tab's progress,
 * title and history. The navState field tracks whether a load was redirected between page start
 * and history update, so a redirect does not restart the progress bar. The tab's suspended,
 * suppressed and alternate flags are raised at page start and cleared later by
 * injectCaptureScript, refreshIfCurrent and updateLoadingIfCurrent, each once the web view URL
 * matches the tab's current URL.
 */
package com.galvano.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ParseException;
import android.net.Uri;
import android.net.WebAddress;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.log.DebugLog;
import com.galvano.browser.android.provider.BrowserProvider2;
import com.galvano.browser.content.widget.infobar.InfoBar;
import com.galvano.browser.content.widget.infobar.InfoBarContainer;
import com.galvano.browser.content.widget.infobar.handler.GeolocationHandler;
import com.galvano.browser.core.apis.IKCookieManager;
import com.galvano.browser.core.apis.IKCreateWindowParams;
import com.galvano.browser.core.apis.IKHttpAuthHandler;
import com.galvano.browser.core.apis.IKWebSettings;
import com.galvano.browser.core.apis.IKWebViewDataClient;
import com.galvano.browser.core.glue.BaseWebViewClient;
import com.galvano.browser.core.glue.DisplayModeManager;
import com.galvano.browser.core.glue.JsBridgeConfig;
import com.galvano.browser.core.glue.KWebView;
import com.galvano.browser.core.glue.WebViewListener;
import com.galvano.browser.core.glue.WindowCreateRequest;
import com.galvano.browser.entity.EntityStore;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.model.impl.manager.UserAgentManager;
import com.galvano.browser.task.TaskExecutor;
import com.galvano.browser.ui.smart.widget.SmartDialog;
import com.galvano.browser.utils.AssetsUtil;
import com.galvano.browser.utils.BrowserLogger;
import com.galvano.browser.utils.DeviceUtils;
import com.dralelix.support.NetworkUtils;
import com.galvano.browser.utils.UrlPolicy;
import com.galvano.browser.utils.UrlUtils;
import com.galvano.browser.view.impl.HttpAuthenticationDialog;
import com.galvano.browser.webui_interface.ScriptBindDispatcher;
import com.galvano.common.file.FileChooser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import antivirus.privatebrowsing.adblock.AdblockState;
import antivirus.privatebrowsing.adblock.PBAdBlocker;

import org.chromium.base.ThreadUtils;

public class BrowserWebViewClient extends BaseWebViewClient implements IKWebViewDataClient {

    private final MainController controller;
    private final BrowserTab tab;
    /**
     * The open HTTP authentication dialog. Either listener resets it to null after it answers the
     * handler.
     */
    private HttpAuthenticationDialog authDialog;
    /**
     * Holds the dontResend message of the open form-resubmission dialog. While it is non-null,
     * onFormResubmission refuses any new request straight away.
     */
    private Message resubmitMessage;
    /**
     * Holds the resend message of the same dialog. Both fields are cleared together once either
     * message is sent.
     */
    private Message cancelMessage;
    /**
     * When set, onPageStarted removes this runnable from the web view's queue and clears it, so it
     * cannot run against the new page.
     */
    private Runnable popupRemover = null;
    private KWebView.UrlLoadListener urlLoadListener;
    /**
     * Shared by every instance. When false, refreshIfCurrent and updateLoadingIfCurrent return at
     * once and leave the tab's suppressed and alternate flags as they are.
     */
    public static boolean updateEnabled = true;
    /**
     * URL_UN_REDIRECT is set after a history update or an error, and ON_PAGE_STARTED after
     * onPageStarted. URL_REDIRECTED is set when shouldOverrideUrl sees a request while the state
     * is ON_PAGE_STARTED, and ON_PAGE_FINISHED after onPageFinished.
     */
    private enum NavigationState {URL_UN_REDIRECT, ON_PAGE_STARTED, URL_REDIRECTED, ON_PAGE_FINISHED}
    private NavigationState navState = NavigationState.URL_UN_REDIRECT;
    private final IKCookieManager cookieManager;
    /**
     * Static and shared by all tabs. onPageStarted sets it back to zero whenever a load starts
     * while the network is connected.
     */
    private static int retryCount;
    private static final Pattern urlSchemePattern = Pattern
            .compile("(?i)((?:http|https|file):\\/\\/|(?:inline|data|about|javascript):)(.*)");
    /**
     * Schemes that isLocalScheme treats as local. They are compared without regard to case.
     */
    private static final String[] localSchemes = {
            "file",
    };
    /**
     * A soft reference, so the garbage collector may drop the cached error HTML under memory
     * pressure. onReceivedError reads the asset again when the reference comes back empty.
     */
    private static SoftReference<String> errorPageCache = new SoftReference<>(null);
    /**
     * Built lazily on the first isSocialHost call and shared by all instances afterwards.
     */
    private static HashSet<String> socialHosts;

    /**
     * Registers a listener that overrides nothing, so every default applies. It also keeps the
     * engine's cookie manager, which onProgressChanged flushes when a page reaches 100.
     */
    public BrowserWebViewClient(MainController controller, BrowserTab tab) {
        this.controller = controller;
        this.tab = tab;
        this.tab.setWebViewListener(new WebViewListener() {
        });
        cookieManager = EngineController.getInstance().getCoreEnv().getCookieManager();
    }

    /**
     * OK passes the typed credentials to handler.proceed and Cancel calls handler.cancel. Each
     * path also forgets the dialog, so the handler gets one answer per shown dialog.
     */
    private void showHttpAuthDialog(final IKHttpAuthHandler handler, final String host,
            final String realm) {
        authDialog = new HttpAuthenticationDialog(controller.getContext2(), host, realm);
        authDialog.setOkListener(new HttpAuthenticationDialog.OkListener() {
            @Override
            public void onOk(String host, String realm, String username, String password) {
                handler.proceed(username, password);
                authDialog = null;
            }
        });
        authDialog.setCancelListener(new HttpAuthenticationDialog.CancelListener() {
            @Override
            public void onCancel() {
                handler.cancel();
                authDialog = null;
            }
        });
        authDialog.show();
    }

    /**
     * Opens a tab through controller command 8 with a fixed flag set. It then puts that tab's web
     * view into the WebViewTransport carried by the result message and sends the message.
     * setWebView must come before sendToTarget, because the engine reads the transport when the
     * message arrives.
     */
    private void openNewWindow(boolean userGesture, IKCreateWindowParams params) {
        WebView.WebViewTransport transport = (WebView.WebViewTransport) params.getResultMsg().obj;
        KTabController.TabParams tabParams = new KTabController.OpenParams().addFlags(-2147483640);
        controller.sendCommand(8, tabParams);
        // The new tab is read from tabParams right after sendCommand returns.
        transport.setWebView(tabParams.getTab().getCurrentWebView().getWebView());
        params.getResultMsg().sendToTarget();
    }

    @Override
    public View getLoadingView() {
        return controller.getVideoLoadingProgressView();
    }

    @Override
    public boolean shouldOverrideUrl(String url) {
        BrowserLogger.debug("KWebViewClientImpl", "shouldOverrideUrlLoading  url is: " + url);
        // The URL policy is checked before anything else, so it applies to background tabs as
        // well.
        if (UrlPolicy.shouldIntercept(
                 url, tab.getCurrentWebView().getUrl(),
                 tab.getCurrentWebView().getSettings().getUserAgentString())) {
            return true;
        }
        // Background tabs skip redirect tracking and every external-app path; the engine simply
        // loads the URL.
        if (tab.isInBackground()) {
            return false;
        }
        // A request that arrives after onPageStarted but before the history update counts as a
        // redirect. The next onPageStarted then leaves the progress bar where it is instead of
        // resetting it to 0 and 10.
        if (navState == NavigationState.ON_PAGE_STARTED) {
            navState = NavigationState.URL_REDIRECTED;
        }
        if (url.startsWith("wtai://wp/")) {
            if (url.startsWith("wtai://wp/mc;")) {
                // wtai://wp/mc;number
                // The specification requires the ';' to be present so we don't
                // have to handle ambiguous wtai://wp/mcnumber
                Intent numberIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(WebView.SCHEME_TEL + url.substring("wtai://wp/mc;".length())));
                controller.getContext2().startActivity(numberIntent);
                return true;
            } else if (url.startsWith("wtai://wp/sd;")) {
                return false;
            } else if (url.startsWith("wtai://wp/ap;")) {
                return false;
            }
        }
        // Store URLs are handed to UrlHandler, and its result is returned as the override
        // decision.
        if (UrlHandler.isPlayStoreUrl(url)) {
            return UrlHandler.openInGooglePlay(controller.getContext2(), url);
        }
        Matcher matcher = urlSchemePattern.matcher(url);
        // Any URL the scheme pattern rejects, such as "intent:", "tel:" or "market:", is parsed as
        // an Android intent URI.
        if (!matcher.matches()) {
            Intent intent;
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException ex) {
                BrowserLogger.warn("KBrowser", "Bad URI " + url + ": " + ex.getMessage());
                return false;
            }
            String packageName = intent.getPackage();
            String scheme = intent.getDataString();
            PackageManager pm = controller.getContext2().getPackageManager();
            if (pm.resolveActivity(intent, 0) == null) {
                if (packageName != null) {
                    try {
                        intent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://search?q=pname:" + packageName));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        controller.getContext2().startActivity(intent);
                    } catch (Exception e) {
                        BrowserLogger.error("KWebViewClientImpl", "open market error " + e);
                    }
                }
                return true;
            }
            // Adding CATEGORY_BROWSABLE and clearing the component, on the intent and on any
            // selector, limits the launch to activities that accept links from a browser. An
            // explicit component named inside the URI therefore cannot be started directly.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            Intent selector = intent.getSelector();
            if (selector != null) {
                selector.addCategory(Intent.CATEGORY_BROWSABLE);
                selector.setComponent(null);
            }
            // The scheme is the intent's data string read before these changes. For mms or rtsp
            // data, the raw URL is launched as a plain view intent for a media player.
            if (scheme != null && (scheme.startsWith("mms://") || scheme.startsWith("rtsp://"))) {
                Uri uri = Uri.parse(url);
                Intent goPlay = new Intent(Intent.ACTION_VIEW, uri);
                controller.getContext2().startActivity(goPlay);
                return true;
            }
            //使用webview来打开file和ftp协议
            if (Intent.ACTION_VIEW.equals(intent.getAction())
                    && (url.startsWith("file://") || url.startsWith("ftp://"))) {
                return false;
            }
            // View intents for http and https URLs also stay in the web view rather than going to
            // another app.
            if (Intent.ACTION_VIEW.equals(intent.getAction())
                    && (url.startsWith("http://") || url.startsWith("https://"))) {
                return false;
            }
            // The intent is started through the controller with request code -1. If it is not
            // started, or the launch throws ActivityNotFoundException or SecurityException, the
            // method returns false and the engine attempts the load.
            try {
                if (controller.startActivityIfNeeded(intent, -1)) {
                    return true;
                }
            } catch (ActivityNotFoundException e) {
            } catch (SecurityException e) {
            }
            return false;
        }

        // For URLs the pattern accepts: when applyUserAgent returns true, the URL is loaded again
        // through loadUrlInternal with the original URL passed along. Returning true cancels the
        // engine's own navigation so the page is not fetched twice.
        if (UserAgentManager.getInstance()
                .applyUserAgent(tab.getCurrentWebView(), url)) {
            tab.getCurrentWebView().loadUrlInternal(url, tab.getCurrentWebView().getOriginalUrl(), true);
            return true;
        }
        // The listener hears only about URLs the engine will go on to load itself.
        if (urlLoadListener != null) {
            urlLoadListener.onUrlLoad(url);
        }
        return false;
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        // An empty URL is ignored completely, so no tab state or navState changes.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        BrowserLogger.debug("KWebViewClientImpl", "onPageStarted" + "  url is :" + url);
        // Service 1 is cast to PBAdBlocker here and in shouldInterceptRequest. Any toast it has
        // pending for this URL is cancelled.
        if (controller.getService(1) != null) {
            ((PBAdBlocker) controller.getService(1)).cancelToast(url);
        }
        ScriptBindDispatcher.onPageStarted(tab.getCurrentWebView());
        tab.setUseOriginalUrl(false);
        // On KitKat and later, market URLs in a foreground tab are opened by an external app.
        // shouldInterceptRequest serves an empty page for the same URLs, so the web view itself
        // shows nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                UrlHandler.isMarketUrl(url) && !tab.isInBackground()) {
            // use market to open url
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                controller.startActivityIfNeeded(intent, -1);
            } catch (ActivityNotFoundException ignore) {
                // ignore if app market isn't installed.
                BrowserLogger.warn("KWebViewClientImpl", "No app market installed on device");
            }
        }
        // Info bars for this URL are dismissed from the tab's container and from both containers
        // of the web view.
        InfoBarContainer container = tab.getInfoBarContainer();
        if (null != container) {
            container.dismissInfoBarsFor(url);
        }

        tab.getCurrentWebView().getInfobarContainer().dismissInfoBarsFor(url);
        tab.getCurrentWebView().getBottomInfobarContainer().dismissInfoBarsFor(url);
        tab.setCurrentUrl(url);
        tab.applyTextZoom(-1);
        tab.onPageStarted(url);
        if (retryCount != 0 && NetworkUtils.isNetworkConnected(controller.getContext2())) {
            retryCount = 0;
        }
        // A remote URL marks the tab suspended, which makes the capture script pending.
        // injectCaptureScript later runs it once and clears the flag.
        boolean isRemoteScheme = !isLocalScheme(url);
        if (isRemoteScheme) {
            tab.setSuspended(true);
        }

        if (popupRemover != null) {
            BrowserLogger.debug("KWebViewClientImpl", "remove last popup:" + url);
            tab.getCurrentWebView().removeCallbacks(popupRemover);
            popupRemover = null;
        }

        // Background tabs stop here, after the URL bookkeeping, with no progress, title or
        // controller updates.
        if (tab.isInBackground()) {
            return;
        }
        tab.setAppId(url);
        onPageLoadHook(url);
        if (navState != NavigationState.URL_REDIRECTED) {
            if (isRemoteScheme) {
                tab.updateProgress(true, 0);
            }
        }
        // The fixed placeholder string stands in for the title until onReceivedTitle or
        // onPageFinished supplies the real one.
        tab.notifyUrlTitle(url, "__title_bar_loading__");
        // Suppressed is cleared by refreshIfCurrent and alternate by updateLoadingIfCurrent, each
        // once the web view URL equals the tab's current URL.
        tab.setSuppressed(true);
        tab.setAlternate(true);
        if (tab.isHomeOrLastHome()) {
            tab.updateProgress(false, 0);
        } else if (!isRemoteScheme) { // reset progress
            tab.updateProgress(false, -1);
        } else if (navState != NavigationState.URL_REDIRECTED) {
            tab.updateProgress(false, 10);
        }
        // Set only after the progress decisions above, because those decisions read the state left
        // by the previous callback.
        navState = NavigationState.ON_PAGE_STARTED;
        tab.setTranslateReady(false);
        if (null != tab) {
            // Clears the pending switch that onReceivedTitle sets for the previous page.
            tab.clearPendingSwitch();
        }
        controller.onPageStarted(tab, url, favicon);
    }

    private void onPageLoadHook(String url) {
        // do nothing
    }

    @Override
    public void onPageFinished(String url) {
        BrowserLogger.debug("KWebViewClientImpl", "onPageFinished" + " url is :  " + url);
        ScriptBindDispatcher.onPageFinished(tab.getCurrentWebView());
        tab.resetReloadPending();

        // Clears the alternate flag raised in onPageStarted if the finished URL is the tab's
        // current URL.
        updateLoadingIfCurrent(url);

        navState = NavigationState.ON_PAGE_FINISHED;
        KWebView webView = tab.getCurrentWebView();
        // Network images are unblocked once the page finishes, in case they were blocked during
        // the load.
        if (null != webView && webView.getSettings() != null) {
            IKWebSettings ktWebSettings = webView.getSettings();
            if (ktWebSettings.getBlockNetworkImage()) {
                ktWebSettings.setBlockNetworkImage(false);
            }
        }

        if (null != tab) {
            tab.setDocumentLoaded(true);
            // The third-app flag is dropped once the page has a back entry.
            if (tab.isUrlFromThirdApp() && tab.getCurrentWebView().canGoBack()) {
                tab.setUrlFromThirdApp(false);
            }
        }

        controller.onPageFinished(tab);

        // Background tabs reset only the original-URL flag and skip the progress, title and
        // translation updates.
        if (tab.isInBackground()) {
            tab.setUseOriginalUrl(false);
            return;
        }

        tab.onPageFinished(url);

        if (null != tab) {
            tab.updateProgress(false, 100); // reset progress
            tab.setLocked(false);
            String title = tab.getDisplayTitle();
            if (!TextUtils.isEmpty(title)) {
                tab.notifyUrlTitle(tab.getDisplayUrl(), title);
            }
        }
        // Translation readiness is cleared in onPageStarted, so this block runs once per load. It
        // either starts translating or cancels, depending on the tab's translating state.
        if (!tab.isTranslateReady()) {
            tab.setTranslateReady(true);
            if (tab.isTranslating()) {
                tab.startTranslate("");
            } else {
                tab.cancelTranslate();
            }
        }
        tab.setUseOriginalUrl(false);
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        BrowserLogger.error("KWebViewClientImpl", "received error: errorCode=" + errorCode + ", description=\"" +
                description + "\", failingUrl=" + failingUrl);
        // Resetting the state means a request that follows the error is not treated as a redirect.
        navState = NavigationState.URL_UN_REDIRECT;
        // A page that already loaded past 10% while online is not replaced by the error page
        boolean bValidation = false;
        if (NetworkUtils.isNetworkConnected(controller.getContext2())) {
            if (tab != null && tab.getCurrentWebView().getProgress() > 10) {
                bValidation = true;
            }
        }

        // Only errors for the main document are handled: those with no failing URL or with the
        // tab's current URL. Errors for subresources such as images are only logged.
        if (((failingUrl == null) || failingUrl.equals(tab.getCurrentUrl()))
                && !bValidation) {
            // The HTML is read from the "error.html" asset on a cache miss. If that read returns
            // null, no error page is shown, but the controller is still told about the error.
            String data = errorPageCache.get();
            if (data == null) {
                data = AssetsUtil.readAssetText(controller.getContext2(), "error.html", "UTF-8");
                errorPageCache = new SoftReference<String>(data);
            }

            if (data != null) {
                // The failing URL serves as both the base URL and the history URL, so the address
                // stays on the failed page. Without one, the tab's display URL is used.
                String baseUrl = failingUrl;
                if (baseUrl == null) {
                    baseUrl = tab.getDisplayUrl();
                }
                tab.getCurrentWebView().loadDataWithBaseUrl(
                        baseUrl,
                        data, "text/html", "UTF-8", baseUrl);
            }

            controller.onPageError(failingUrl);

            // Background tabs skip the info bar and UI refresh.
            if (tab.isInBackground()) {
                return;
            }

            tab.dismissInfoBars();
            controller.updateUi();
        }
    }

    @Override
    public void onFormResubmission(Message dontResend, Message resend) {
        // A background tab answers with the dontResend message at once and shows no dialog.
        if (tab.isInBackground()) {
            dontResend.sendToTarget();
            return;
        }

        // If the latest resubmit request is not answered yet and a new request
        // comes,
        // do not answer it, identify it as default canceled
        if (resubmitMessage != null) {
            BrowserLogger.warn("KWebViewClientImpl",
                    "onFormResubmission should not be called again while dialog is still up");
            dontResend.sendToTarget();
            return;
        }
        resubmitMessage = dontResend;
        cancelMessage = resend;

        // The event is dispatched before the dialog is shown, and the dialog appears whatever the
        // dispatch returns.
        WebEventDispatcher.getInstance().dispatch(
                WebEventDispatcher.EventType.FORM_RESUBMISSION,
                new WebEventDispatcher.EventData(dontResend, resend));
        final Activity activity = controller.getActivity();
        SmartDialog smartDialog = new SmartDialog(activity);
        smartDialog.showByType(
                1,
                activity.getString(R.string.browserFrameFormResubmitMessage), null,
                new String[] { activity.getString(R.string.ok), activity.getString(R.string.cancel) });
        smartDialog.setDialogListener(new SmartDialog.KSmartDialogListener() {
            @Override
            public void onResult(int buttonType, boolean[] checkboxState) {
                // buttonType 0 sends the resend message held in cancelMessage. Any other result
                // sends the dontResend message held in resubmitMessage. Both fields are then
                // cleared, so the next request can show a dialog.
                if (buttonType == 0) {
                    if (null != cancelMessage) {
                        cancelMessage.sendToTarget();
                        cancelMessage = null;
                        resubmitMessage = null;
                    }
                } else {
                    if (null != resubmitMessage) {
                        resubmitMessage.sendToTarget();
                        cancelMessage = null;
                        resubmitMessage = null;
                    }
                }
            }
        });
        // Dismissing the dialog without a button sends the dontResend message.
        smartDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (null != resubmitMessage) {
                    resubmitMessage.sendToTarget();
                    cancelMessage = null;
                    resubmitMessage = null;
                }
            }
        });
        smartDialog.showSafely();
    }

    public static String extractHost(String url) {
        if (url == null || url.length() <= 0) {
            return url;
        }

        int pos = url.indexOf("://");
        if (pos < 0) {
            return url;
        }

        pos = pos + "://".length();
        String host = url.substring(pos);
        if(!TextUtils.isEmpty(host)) {
            pos = host.indexOf('/');
            if (pos <= 0) {
                return host.substring(0);
            } else {
                return host.substring(0, pos);
            }
        } else {
            return url;
        }
    }

    @Override
    public void doUpdateVisitedHistory(final String url, boolean isReload) {
        BrowserLogger.debug("KWebViewClientImpl","doUpdateVisitedHistory" + url + isReload);

        // When the stored web-view URL setting is on, this URL differs from the stored one and
        // promotions are disabled, the host is reported and the URL is stored. In every other case
        // the setting is switched on.
        if (BrowserSettingsModel.getInstance().isWebViewUrl()
                && !TextUtils.equals(url, BrowserSettingsModel.getInstance().getWebViewUrl())
                && RemoteConfigHelper.isPromoDisabled() && url != null) {
            HashMap<String, String> statistic = new HashMap<String, String>();
            statistic.put("action","3");
            statistic.put("url",extractHost(url));
            StatsReporter.report("xpbrowser_url", statistic);
            BrowserSettingsModel.getInstance().setWebViewUrl(url);
        } else {
            BrowserSettingsModel.getInstance().setWebViewUrlEnabled(true);
        }
        // After a history update, a navigation request is no longer counted as a redirect until
        // the next onPageStarted.
        navState = NavigationState.URL_UN_REDIRECT;
        tab.resetReloadPending();

        tab.maybeAddHomeShortcut(url);

        injectCaptureScript();
        refreshIfCurrent(url, false);

        if (BrowserSettingsModel.getInstance().isNightMode()) {
            DisplayModeManager.getInstance().apply(
                    tab.getCurrentWebView(), true, false);
        }
        checkUrl(url);
        // Private tabs and about URLs are never written to history.
        if (tab.isPrivateBrowsing() || UrlUtils.isAboutUrl(url)) {
            return;
        }

        // The normalized original URL is compared with the normalized new URL to choose which one
        // is recorded. The last argument, !isUserGesture, is passed to updateVisitedHistory.
        String last = EntityStore.normalizeUrl(tab.getCurrentWebView().getOriginalUrl());
        if (last == null) {
            return;
        }
        boolean isUserGesture = tab.getCurrentWebView().getUserEnter();
        // A URL that EntityStore recognises as a redirect URL is never treated as a user gesture.
        if (EntityStore.isRedirectUrl(url)) {
            isUserGesture = false;
        }
        String curr = EntityStore.normalizeUrl(url);

        if(last.equals(curr)){
            BrowserProvider2.updateVisitedHistory(controller.getContext2().getContentResolver(), curr, !isUserGesture);
            EngineController.getInstance().getCoreEnv().getHistoryManager().markVisited(curr);
        }else {
            // Example: the user enters "a.com" and it redirects to "b.com", so last and curr
            // differ. With a user gesture the entered "a.com" is recorded; otherwise "b.com" is
            // recorded.
            if(isUserGesture){
                BrowserProvider2.updateVisitedHistory(controller.getContext2().getContentResolver(), last, !isUserGesture);
                EngineController.getInstance().getCoreEnv().getHistoryManager().markVisited(last);
            }else{
                BrowserProvider2.updateVisitedHistory(controller.getContext2().getContentResolver(), curr, !isUserGesture);
                EngineController.getInstance().getCoreEnv().getHistoryManager().markVisited(curr);
            }
        }
    }

    private void checkUrl(String url) {
        if (tab.getCurrentWebView().getUrl() != null) {
            String currentUrl = tab.getCurrentWebView().getUrl();
        }
    }


    /**
     * Returning null lets the engine fetch the request normally. A non-null response replaces the
     * network result.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(String url) {
        // While a translation is requested, the translate script and image are served from bundled
        // assets, matched by the end of the request path.
        if (tab.isTranslateRequested()) {
            if (url.endsWith("liebiao/jaguar/translate.js")) {
                String scriptContent = AssetsUtil.readAssetText(
                        tab.getCurrentWebView().getContext(), "translate.js", "UTF-8");
                ByteArrayInputStream inputStream = new ByteArrayInputStream(scriptContent.getBytes());
                return new WebResourceResponse("text/javascript", "UTF-8", inputStream);
            } else if (url.endsWith("liebiao/jaguar/translate.png")) {
                try {
                    InputStream ins = tab.getCurrentWebView()
                            .getContext().getResources().getAssets().open("translate.png");
                    return new WebResourceResponse("image/png", null, ins);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("KWebViewClientImpl", "liebiao/jaguar/translate.png request error");
                    return null;
                }
            }
        }
        BrowserLogger.verbose("KWebViewClientImpl", "shouldInterceptRequest" + "  url is :" + url);
        // On KitKat and later, market URLs receive an empty HTML body, while onPageStarted hands
        // them to an external app.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                UrlHandler.isMarketUrl(url)) {
            InputStream emptyInputStream = new ByteArrayInputStream(new byte[]{});
            return new WebResourceResponse("text/html", "utf-8", emptyInputStream);
        }
        // The ad blocker uses the page URL stored in the web view's adblock state as referrer,
        // falling back to the request URL when it is empty. A blocked request gets a response with
        // empty MIME type and encoding and a null stream, so no content is delivered.
        if (controller.isAdBlockEnabled() && !UrlUtils.isAboutBlank(url)) {
            try {
                AdblockState adblockState = tab.getCurrentWebView().getWebView().getAdblockerState();
                String referrer = adblockState.url;
                if(TextUtils.isEmpty(referrer)){
                    referrer = url;
                }
                if (controller.getService(1) != null && ((PBAdBlocker) controller.getService(1)).shouldBlock(url, null, referrer,
                        null, adblockState)) {
                    DebugLog.logShow("KWebViewClientImpl", "Url= " + url + " is blocked.");
                    return new WebResourceResponse("", "", null);
                }
            } catch (Exception e) {
                DebugLog.log("KWebViewClientImpl", "Match url fail, exception= " + e);
            }
        }
        return null;
    }

    @Override
    public void onPostRedirect(final Message dontResend, final Message resend) {
        new AlertDialog.Builder(controller.getContext2())
                .setTitle(R.string.browserFrameRedirect)
                .setMessage(R.string.browserFrame307Post)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resend.sendToTarget();
                    }
                }).setNegativeButton(
                R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dontResend.sendToTarget();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dontResend.sendToTarget();
            }
        }).show();
    }


    @Override
    public void onReceivedSslError(SslErrorHandler handler, SslError error) {
        // Every SSL error is cancelled without prompting the user, so the affected load fails.
        handler.cancel();
    }

    @Override
    public void onReceivedHttpAuthRequest(IKHttpAuthHandler handler, String host, String realm) {
        String username = null;
        String password = null;
        // Stored credentials are looked up through the tab controller's current web view. They are
        // used only when exactly two entries come back and both are non-null; otherwise the event
        // is dispatched and the user is asked.
        KWebView webView = controller.getTabController().getCurrentWebView();
        if (webView != null) {
            String[] up = controller.getTabController().getCurrentWebView().getQueryParts(host, realm);
            if (up != null && up.length == 2) {
                username = up[0];
                password = up[1];
            }
        }

        if (username != null && password != null) {
            handler.proceed(username, password);
        } else {
            WebEventDispatcher.getInstance().dispatch(
                    WebEventDispatcher.EventType.HTTP_AUTH,
                    new WebEventDispatcher.EventData(handler, host, realm));
            showHttpAuthDialog(handler, host, realm);
        }
    }

    @Override
    public void onUnhandledKeyEvent(KeyEvent event) {
        if (tab.isInBackground()) {
            return;
        }
        // Only the foreground tab whose web view is the loaded one forwards key events. Key code 0
        // goes to onUnknownKeyEvent, and every other code goes to onUnhandledKeyEvent.
        if (tab.getCurrentWebView() != controller.getTabController().getLoadedWebView()) {
            return;
        }
        if (event.getKeyCode() == 0) {
            controller.onUnknownKeyEvent(event.getKeyCode(), event);
        } else {
            controller.onUnhandledKeyEvent(event.getKeyCode(), event);
        }
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
        if (tab.isInBackground()) {
            return false;
        }
        // A long-pressed link may already have been opened by handleLongPress. In that case no
        // engine window is created.
        if (handleLongPress(view)) {
            return false;
        }
        // With 100 or more tabs open, the user is told and no window is created.
        if (controller.getTabController().getTabCount() >= 100) {
            new AlertDialog.Builder(controller.getContext2())
                    .setTitle(R.string.too_many_windows_dialog_title)
                    .setMessage(R.string.too_many_windows_dialog_message)
                    .setPositiveButton(R.string.ok, null).show();
            return false;
        }

        final WindowCreateRequest request = new WindowCreateRequest(view, resultMsg);
        // Popups opened by a user gesture get a tab at once. Others are refused when popup
        // blocking is on, and otherwise wait for the user to choose allow or block.
        if (userGesture) {
            openNewWindow(dialog, request);
            return true;
        } else {
            if (BrowserSettingsModel.getInstance().isBlockPopupWindows()) {
                return false;
            }
            DialogInterface.OnClickListener setupHandler =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            openNewWindow(dialog, request);
                        }
                    };
            DialogInterface.OnClickListener cancelHandler =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                        }
                    };
            new AlertDialog.Builder(controller.getContext2())
                    .setTitle(R.string.attention)
                    .setMessage(R.string.popup_window_attempt)
                    .setPositiveButton(R.string.allow, setupHandler)
                    .setNegativeButton(R.string.block, cancelHandler)
                    .setCancelable(false)
                    .create().show();
            return true;
        }
    }

    @Override
    public void onProgressChanged(int newProgress) {
        // Progress is forwarded as given, from 0 to 100.
        if (tab != null) {
            tab.updateProgress(false, newProgress);
        }
        // At 100 the cookies are flushed through TaskExecutor queue 2 rather than inside the
        // callback, and the text zoom is reapplied.
        if (newProgress == 100) {
            TaskExecutor.execute(2, new Runnable() {
                @Override
                public void run() {
                    cookieManager.flush();
                }
            });
            tab.applyTextZoom(-1);
        }
        controller.updateUi();

        // These checks run on every progress update. At 60, for example, the capture script and
        // refresh run but the loading update does not. The flags inside each helper keep each
        // one's effect to once per load.
        if (newProgress >= 50) {
            injectCaptureScript();
        }
        if (newProgress >= 20) {
            refreshIfCurrent(null, false);
        }
        if (newProgress >= 90) {
            updateLoadingIfCurrent(null);
        }
    }

    @Override
    public void onReceivedLoginRequest(String eventType, String args1, String args2) {
        // Do nothing
    }

    @Override
    public void onReceivedTouchIconUrl(String url, boolean precomposed) {
        // Do nothing
    }

    @Override
    public void onReceivedTitle(String title) {
        if (tab.getCurrentWebView() == null) {
            return;
        }

        BrowserLogger.debug("KWebViewClientImpl", "onReceivedTitle:" + title);
        String url = tab.getCurrentWebView().getUrl();
        tab.notifyUrlTitle(url, title);
        // Marks a pending switch, which the next onPageStarted clears.
        tab.setPendingSwitch(true);
        controller.updateTitle(url, title);
        // Night mode applies the display mode with a black web view background. Day mode sets
        // white first and then applies the day display mode.
        if (BrowserSettingsModel.getInstance().isNightMode()) {
            DisplayModeManager.getInstance().apply(
                    tab.getCurrentWebView(), true, false);
            tab.getCurrentWebView().getWebView()
                    .setBackgroundColor(Color.parseColor("#000000"));
        } else {
            tab.getCurrentWebView().getWebView().setBackgroundColor(Color.WHITE);
            DisplayModeManager.getInstance().apply(tab.getCurrentWebView(), false, true);
        }
        injectCaptureScript();
        controller.onUrlTitleChanged(url, title);
        refreshIfCurrent(url, true);
    }

    @Override
    public void onReceivedIcon(Bitmap favicon) {
        BrowserLogger.debug("KWebViewClientImpl", "onReceivedIcon");
        if (null != favicon) {
            controller.updateFavicon(tab.getCurrentWebView().getUrl(), favicon);
        }
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // The two-argument form passes true and a fixed orientation value. The three-argument form
        // passes false with the page's requested orientation.
        controller.showCustomView(view, true, 6, callback);
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation,
            WebChromeClient.CustomViewCallback callback) {
        controller.showCustomView(view, false, requestedOrientation, callback);
    }

    @Override
    public void onHideCustomView() {
        // Posting with zero delay makes hideCustomView run after the current callback has
        // returned, rather than inside it.
        ThreadUtils.postOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                controller.hideCustomView();
            }
        }, 0L);
    }

    @Override
    public void onRequestFocus() {
        if (null == controller || null == controller.getTabController()) {
            return;
        }
        // Switches to this tab only when it is in the background and the tab controller still
        // lists it.
        int index = controller.getTabController().indexOf(tab);
        if (null != tab && tab.isInBackground() && index != -1) {
            controller.switchTab(index);
        }
    }

    @Override
    public void onCloseWindow() {
        int index = controller.getTabController().indexOf(tab);
        // When this is the last tab, its reload and document-loaded state is reset before closing,
        // and the controller is told the tab closed.
        if (controller.getTabController().getTabCount() > 1) {
            controller.getTabController().closeTab(index);
        } else {
            if (null != tab) {
                tab.resetReloadPending();
                tab.setDocumentLoaded(false);
            }
            controller.getTabController().closeTab(index);
            controller.onTabClosed(tab);
        }
    }

    @Override
    public boolean onJsAlert(String url, String message, final JsResult r) {
        // The dispatcher's result tells the engine whether the alert was handled.
        return WebEventDispatcher.getInstance().dispatch(
                WebEventDispatcher.EventType.JS_ALERT,
                new WebEventDispatcher.EventData(url, message, null, r));
    }

    @Override
    public boolean onJsConfirm(String url, String message, final JsResult r) {
        return WebEventDispatcher.getInstance().dispatch(
                WebEventDispatcher.EventType.JS_CONFIRM,
                new WebEventDispatcher.EventData(url, message, null, r));
    }

    @Override
    public boolean onJsBeforeUnload(String url, String message, final JsResult r) {
        // Only ask the user when the page can go back
        if (tab.getCurrentWebView().canGoBack()) {
            String content = controller.getContext2().getString(
                    R.string.js_dialog_before_unload, message);
            new AlertDialog.Builder(controller.getContext2())
                    .setMessage(content)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            r.confirm();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            r.cancel();
                        }
                    }).setCancelable(false).show();
        } else {
            r.confirm();
        }
        return true;
    }

    @Override
    public boolean onJsPrompt(String url, String message, String defaultValue, final JsPromptResult result) {
        // Prompts tagged with this marker come from the injected capture script
        if ("3.1415926535".equals(defaultValue)) {
            // The marker must match the one written into the script in injectCaptureScript.
            // Changing one without the other sends capture prompts to the ordinary prompt dispatch
            // instead of to the tab.
            tab.onJsPrompt(message, result);
            return true;
        }
        return WebEventDispatcher.getInstance().dispatch(
                WebEventDispatcher.EventType.JS_PROMPT,
                new WebEventDispatcher.EventData(url, message, defaultValue, result));
    }

    @Override
    public boolean shouldOverrideKeyEvent(KeyEvent event) {
        // Do nothing
        return false;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage msg) {
        // Do nothing
        return false;
    }

    @Override
    public void onScaleChanged(float oldScale, float newScale) {
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(
            String origin,
            final GeolocationPermissions.Callback callback) {
        // The event is dispatched first, and then an info bar from GeolocationHandler is added.
        // SecuritySiteTip bars go to the top container and all other types to the bottom one; a
        // null bar adds nothing.
        WebEventDispatcher.getInstance().dispatch(
                WebEventDispatcher.EventType.GEO_LOCATION,
                new WebEventDispatcher.EventData(origin, callback));

        GeolocationHandler handler =
                new GeolocationHandler(callback, origin, controller.getContext2(),
                        HomeWebController.getInstance());
        InfoBar infoBar = handler.getInfoBar();
        if (null == infoBar) {
            return;
        }
        if (infoBar.getType() == InfoBar.InfoBarType.SecuritySiteTip) {
            tab.getCurrentWebView().getInfobarContainer().addInfoBar(infoBar);
        } else {
            tab.getCurrentWebView().getBottomInfobarContainer().addInfoBar(infoBar);
        }
    }

    @Override
    public void getVisitedHistory(ValueCallback<String[]> callback) {
        // Do nothing
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadFileLessThanLollipop, String acceptType, String capture) {
        // Background tabs answer with null at once, which releases the engine's pending chooser
        // callback.
        if (tab.isInBackground()) {
            uploadFileLessThanLollipop.onReceiveValue(null);
        } else {
            FileChooser.openFileChooser(controller.getActivity(), uploadFileLessThanLollipop, acceptType, capture);
        }
    }

    @Override
    public void onShowFileChooser(ValueCallback<Uri[]> uploadFile, WebChromeClient.FileChooserParams fileChooserParams) {
        if (tab.isInBackground()) {
            uploadFile.onReceiveValue(null);
        } else {
            FileChooser.openFileChooser(controller.getActivity(), uploadFile, fileChooserParams);
        }
    }

    /**
     * Runs only while the tab is suspended, a flag set in onPageStarted for remote URLs, and the
     * web view URL equals the tab's current URL. It then clears the flag, so repeated calls from
     * progress, title and history updates inject once per load.
     */
    private void injectCaptureScript() {
        String url = tab.getCurrentWebView().getUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (tab.isInBackground()) {
            return;
        }
        if (tab.isSuspended() && url.equals(tab.getCurrentUrl())) {
            // The script calls captureReady on the injected bridge object if it exists. Otherwise,
            // unless skipPromptFallback is set, it sends the JSON request through prompt with the
            // marker that onJsPrompt recognises. If the document is still loading, it waits for
            // DOMContentLoaded.
            String captureCall = "javascript:var jesion = "
                    + "{\"class_name\": \"com.galvano.browser.KInjectionJavaScriptObject"
                    + "\", \"params\": {\"function_name\": \"captureReady\","
                    + "}, \"sync\": false}; function __javaReady___() {   "
                    + "if (\"undefined\" === typeof(__injectionJavaScriptObject___))"
                    + (JsBridgeConfig.skipPromptFallback ? ";" : " prompt(JSON.stringify(jesion), \"3.1415926535\");")
                    + "   else "
                    + "     __injectionJavaScriptObject___.captureReady(); }"
                    + " function __contentReady___() {   __javaReady___();   "
                    + "document.removeEventListener(\"DOMContentLoaded\", __contentReady___, false); }; "
                    + "function __setReady___() {  if (document.readyState === \"loading\" || document.readyState === \"uninitialized\") "
                    + "{    document.addEventListener(\"DOMContentLoaded\", __contentReady___, false);  }"
                    + " else if (document.readyState === \"interactive\" || document.readyState === \"complete\") "
                    + "{    __javaReady___();  } };  __setReady___();";
            tab.getCurrentWebView().loadUrl(captureCall);
            tab.setSuspended(false);
        }
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        // Do nothing
    }

    @Override
    public void onCacheManifestReceived(String cacheManifest) {
        // Do nothing
    }

    @Override
    public boolean onJsTimeout() {
        return false;
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        return null;
    }

    private boolean isLocalScheme(String url) {
        String schemePlusColon = Uri.parse(url).getScheme();
        for (String localScheme : localSchemes) {
            if (localScheme.equalsIgnoreCase(schemePlusColon)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null URL means the web view's current URL. The suppressed flag raised in onPageStarted is
     * cleared, and the capture script tried, only when that URL equals the tab's current URL.
     */
    public void refreshIfCurrent(String url, boolean checkCaptureScript) {
        if (!updateEnabled) {
            return;
        }
        if (url == null) {
            url = tab.getCurrentWebView().getUrl();
        }
        String currentUrl = tab.getCurrentUrl();
        if (tab.isSuppressed()) {
            if (!TextUtils.isEmpty(url) && url.equals(currentUrl)) {
                injectCaptureScript();
                tab.setSuppressed(false);
            }
        }
    }

    /**
     * Same matching rule as refreshIfCurrent, but it clears the alternate flag raised in
     * onPageStarted.
     */
    public void updateLoadingIfCurrent(String url) {
        if (!updateEnabled) {
            return;
        }
        if (url == null) {
            url = tab.getCurrentWebView().getUrl();
        }
        String currentUrl = tab.getCurrentUrl();
        if (tab.isAlternate()) {
            if (!TextUtils.isEmpty(url) && url.equals(currentUrl)) {
                tab.setAlternate(false);
            }
        }
    }

    /**
     * Only one listener is kept. A new call replaces it, and null stops the notifications.
     */
    public void setUrlLoadListener(KWebView.UrlLoadListener l) {
        urlLoadListener = l;
    }

    /**
     * A link to the same host as the displayed page is never counted. Otherwise the link's host
     * must exactly match one of three fixed host names, and a URL that WebAddress cannot parse
     * counts as no match.
     */
    private boolean isSocialHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (UrlPolicy.isSameHost(tab.getDisplayUrl(), url)) {
            return false;
        }
        if (socialHosts == null) {
            socialHosts = new HashSet<String>();
            socialHosts.add("www.facebook.com");
            socialHosts.add("twitter.com");
            socialHosts.add("www.tumblr.com");
        }
        try {
            WebAddress address = new WebAddress(url);
            String host = address.getHost();
            return socialHosts.contains(host);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Checks what was long-pressed in the view that asked for a window. Returning true means the
     * press was handled and onCreateWindow creates no engine window. Email hits launch a mailto
     * intent and return true only if it started; beyond that, only anchors with a non-empty URL go
     * on.
     */
    private boolean handleLongPress(WebView webView) {
        if (!DeviceUtils.isLinkInterceptEnabled()) {
            return false;
        }
        WebView.HitTestResult result = webView.getHitTestResult();
        if (result == null) {
            return false;
        }

        if (result.getType() == WebView.HitTestResult.EMAIL_TYPE) {
            String email = result.getExtra();
            Intent intent= new Intent(Intent.ACTION_VIEW,
                    Uri.parse("mailto:" + email));
            if (controller.startActivityIfNeeded(intent, -1)) {
                return true;
            }
            return false;
        }

        String url = result.getExtra();
        if (result.getType() != WebView.HitTestResult.SRC_ANCHOR_TYPE
                || TextUtils.isEmpty(url)) {
            return false;
        }

        if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
            if (UrlPolicy.shouldIntercept(url, webView.getUrl(), webView.getSettings().getUserAgentString())) {
                return true;
            }
        }

        // Links to the listed social hosts return false, so window creation goes ahead as usual.
        if (isSocialHost(url)) {
            return false;
        }
        if (UrlHandler.isPlayStoreUrl(url)) {
            if (UrlHandler.openInGooglePlay(controller.getContext2(), url)) {
                return true;
            }
        }

        // Links that start with the page's own original URL or current URL are left to the normal
        // window flow.
        if (!TextUtils.isEmpty(url)
                && (url.startsWith(webView.getOriginalUrl())
                || url.startsWith(webView.getUrl()))) {
            return false;
        }
        // Any other anchor is opened through the controller, and true stops the engine from
        // creating a window.
        controller.openUrl(url, 0, 0, 8, false);
        return true;
    }
}
