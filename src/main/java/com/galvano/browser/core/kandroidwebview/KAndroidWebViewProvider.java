/*
 * Implements the browser's web-view provider interface on top of Android WebViews. The constructor
 * builds a TabManager from the builder's context and factory, then takes the container flipper and
 * the current-view delegate from it. Tab-level work goes through the manager: navigation, clients,
 * listeners, settings, state saving, privacy and pause/resume. Calls that touch only the visible
 * page go straight to the delegate. Some interface members return fixed values or do nothing.
 * Bitmap capture draws the flipper on the UI thread while the caller blocks.
 */
package com.galvano.browser.core.kandroidwebview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.http.SslCertificate;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import com.galvano.browser.core.apis.AbstractKWebView;
import com.galvano.browser.core.apis.IKDownloadListener;
import com.galvano.browser.core.apis.IKFindListener;
import com.galvano.browser.core.apis.IKOnScrollChangedListener;
import com.galvano.browser.core.apis.IKWebBackForwardList;
import com.galvano.browser.core.apis.IKWebBackForwardListClient;
import com.galvano.browser.core.apis.IKWebSettings;
import com.galvano.browser.core.apis.IKWebViewClient;
import com.galvano.browser.core.apis.IKWebViewDataClient;
import com.galvano.browser.core.apis.IKWebViewProvider;
import com.galvano.browser.utils.DensityUtils;
import com.galvano.browser.utils.ReflectionUtils;

import java.lang.reflect.Method;
import java.util.Map;

import org.chromium.base.ThreadUtils;

public class KAndroidWebViewProvider implements IKWebViewProvider {

    private Context context;
    private WebViewFactory webViewFactory;

    /**
     * The manager's controller for the visible view; page-level calls are sent here.
     */
    private CurrentWebViewDelegate webViewDelegate;
    /**
     * Built once in the constructor; the flipper and delegate fields both come from it.
     */
    private TabManager webViewManager;
    /**
     * Returned by getWebViewContainer and drawn by captureBitmap.
     */
    private KAndroidWebViewFlipper flipper;

    /**
     * Holds the last listener given to setFindListener, even when the API check skips registering
     * it.
     */
    private IKFindListener findListener = null;









    /**
     * The flipper and delegate are read only after the TabManager is constructed, so both are the
     * manager's own instances.
     */
    public KAndroidWebViewProvider(AbstractKWebView.Builder builder) {

        context = builder.getContext();
        webViewFactory = builder.getWebViewFactory();

        webViewManager = new TabManager(
                context ,
                webViewFactory,
                builder
        );

        flipper = webViewManager.getFlipper();
        webViewDelegate = webViewManager.getController();
    }


    @Override
    public void setSize(int w, int h) {

        // The delegate reports the size as a change from 0x0.
        webViewDelegate.notifySizeChanged(w, h);
    }


    @Override
    public void addJavascriptInterface(Object object, String name) {


        webViewManager.addJavascriptInterface(object, name);
    }


    @Override
    public boolean canGoBack() {


        // History checks and moves go through the manager rather than the delegate.
        return webViewManager.canGoBack();
    }


    @Override
    public boolean canGoForward() {


        return webViewManager.canGoForward();
    }


    @Override
    public void clearCache(boolean includeDiskFiles) {


        webViewDelegate.clearCache(includeDiskFiles);
    }


    @Override
    public void clearFormData() {


        webViewDelegate.clearFormData();
    }


    @Override
    public IKWebBackForwardList getBackForwardList() {


        // The delegate returns null when copying fails; that null is passed on unwrapped.
        WebBackForwardList list = webViewDelegate.copyBackForwardList();

        return list != null ? new BackForwardListAdapter(list) : null;
    }


    @Override
    public void destroy() {


        webViewManager.destroy();
    }


    @Override
    public boolean dispatchKey(KeyEvent event) {


        boolean ret;
        // Any exception during key dispatch is printed and reported as not handled.
        try {
            ret = webViewDelegate.dispatchKeyEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }


    @Override
    public void setFindListener(IKFindListener listener) {


        findListener = listener;

        // Registration needs API 16 or later; on older versions the listener is only stored.
        if (16 <= Build.VERSION.SDK_INT && webViewManager != null) {
            webViewManager.setFindListener2(new FindListenerAdapter(listener));
        }
    }


    @Override
    public SslCertificate getCertificate() {


        return webViewDelegate.getCertificate();
    }


    @Override
    public int getContentHeight() {


        return webViewDelegate.getContentHeight();
    }


    @Override
    public int getContentScrollY() {


        return webViewDelegate.getScrollY();
    }


    @Override
    public int getContentMeasuredHeight() {


        return webViewDelegate.getMeasuredHeight();
    }


    @Override
    public Bitmap loadFavicon(String url) {


        return webViewDelegate.getFavicon();
    }


    @Override
    public AbstractKWebView.HitTestResult getHitTestResult() {


        WebView.HitTestResult r = webViewDelegate.getHitTestResult();

        // A null hit-test result stays null instead of being wrapped.
        return r == null ? null : new AbstractKWebView.HitTestResult(r);
    }


    @Override
    public String[] getQueryParts(String host, String realm) {


        // Returns the HTTP auth username and password the view has stored for this host and realm.
        return webViewDelegate.getHttpAuthUsernamePassword(host, realm);
    }


    @Override
    public String getOriginalUrl() {


        return webViewDelegate.getOriginalUrl();
    }


    @Override
    public int getProgress() {


        return webViewDelegate.getProgress();
    }


    @Override
    public IKWebSettings getSettings() {


        // Settings come from the manager, not from the delegate's wrapper.
        return webViewManager.getWebSettings();
    }


    @Override
    public float getScale() {


        return webViewDelegate.getScale();
    }


    @Override
    public String getTitle() {


        return webViewDelegate.getTitle();
    }


    @Override
    public String getUrl() {


        return webViewDelegate.getUrl();
    }


    @Override
    public IKWebViewClient getKWebViewClient() {


        return webViewManager.getWebViewClient();
    }


    @Override
    public void setKWebViewClient(IKWebViewClient client) {


        // A null client is ignored, so the current client stays in place.
        if (client == null) {
            return;
        }

        webViewManager.setWebViewClient(client);
    }


    @Override
    public void goBack() {


        // Exceptions from history navigation are printed and swallowed here, unlike goForward,
        // which lets them propagate.
        try {
            webViewManager.goBack();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    @Override
    public void goForward() {


        webViewManager.goForward();
    }


    @Override
    public void loadData(String data, String mimeType, String encoding) {


        webViewDelegate.loadData(data, mimeType, encoding);
    }


    @Override
    public void loadDataWithBaseUrl(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {



        webViewDelegate.loadDataWithBaseUrl(baseUrl, data, mimeType, encoding, historyUrl);
    }


    @Override
    public void loadUrl(String url) {



        // Only NullPointerException is caught; any other exception from the manager propagates.
        try {
            webViewManager.loadUrl(url);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void loadUrlWithHeaders(String url, Map<String, String> additionalHttpHeaders) {


        webViewManager.loadUrlWithHeaders(url, additionalHttpHeaders);
    }


    @Override
    public InputConnection createInputConnection(EditorInfo outAttrs) {


        return webViewDelegate.createInputConnection(outAttrs);
    }


    @Override
    public boolean dispatchGenericMotion(MotionEvent event) {


        return webViewDelegate.onGenericMotion(event);
    }


    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {


        return webViewDelegate.onHoverEvent(event);
    }


    @Override
    public void initAccessibilityEvent(AccessibilityEvent event) {


        webViewDelegate.onInitializeAccessibilityEvent(event);
    }


    @Override
    public void initAccessibilityNodeInfo(AccessibilityNodeInfo info) {


        webViewDelegate.onInitializeAccessibilityNodeInfo(info);
    }


    @Override
    public boolean dispatchKeyDown(int keyCode, KeyEvent event) {


        return webViewDelegate.onKeyDown(keyCode, event);
    }


    @Override
    public boolean dispatchKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {


        return webViewDelegate.onKeyMultiple(keyCode, repeatCount, event);
    }


    @Override
    public boolean dispatchKeyUp(int keyCode, KeyEvent event) {


        return webViewDelegate.onKeyUp(keyCode, event);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {


        return webViewDelegate.onTouch(event);
    }


    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {


        return webViewDelegate.onTrackball(event);
    }


    @Override
    public boolean isLoading() {


        WebBackForwardList webBackForwardList = webViewDelegate.copyBackForwardList();

        boolean ret = webBackForwardList != null && webBackForwardList.getSize() > 1;

        return ret;

    }


    @Override
    public void pauseJavaScriptTimers() {


        webViewDelegate.pauseTimers();
    }


    @Override
    public boolean performAccessibility(int action, Bundle arguments) {


        return webViewDelegate.performAccessibilityAction(action, arguments);
    }


    @Override
    public boolean performLongClick() {


        return webViewDelegate.performLongClick();
    }


    @Override
    public void reload() {


        webViewDelegate.reload();
    }


    @Override
    public void removeJavascriptInterface(String jsInterfaceName) {


        webViewDelegate.removeJavascriptInterface(jsInterfaceName);
    }


    @Override
    public void dispatchMessage(Message hrefMsg) {


        webViewDelegate.requestFocusNodeHref(hrefMsg);
    }


    @Override
    public IKWebBackForwardList restoreBackForwardList(Bundle outState) {


        // The list from the manager is wrapped without a null check.
        WebBackForwardList list = webViewManager.restoreState(outState);

        return new BackForwardListAdapter(list);
    }


    @Override
    public void resumeJavaScriptTimers() {


        webViewDelegate.resumeTimers();
    }


    @Override
    public IKWebBackForwardList saveBackForwardList(Bundle outState) {


        WebBackForwardList list = webViewManager.saveState(outState);

        return new BackForwardListAdapter(list);
    }


    @Override
    public void setDownloadListener(IKDownloadListener listener) {


        // A null listener is ignored, leaving the existing one registered.
        if (listener == null) {
            return;
        }

        webViewManager.setDownloadListener(listener);
    }


    @Override
    public void setInitialScale(int scalePercent) {


        webViewDelegate.setInitialScale(scalePercent);
    }


    @Override
    public void setNetworkAvailable(boolean networkUp) {


        webViewDelegate.setNetworkAvailable(networkUp);
    }


    @Override
    public void setScrollBarStyle(int style) {


        webViewDelegate.setScrollBarStyle(style);
    }


    @Override
    public boolean isPrivateBrowsing() {


        // Private-browsing state is read and set on the manager.
        return webViewManager.isPrivateBrowsingEnabled();
    }


    @Override
    public void setPrivateBrowsingEnabled(boolean enabled) {


        webViewManager.setPrivateBrowsing(enabled);
    }


    @Override
    public void clearCookies() {


        webViewDelegate.stopLoading();
    }


    /**
     * Only the bitmap config is passed on; the capture always covers the flipper from its current
     * scroll position.
     */
    @Override
    public Bitmap captureBitmap(int x, int y, Bitmap.Config bitmapConfig, boolean zommToHeight) {


        return renderBitmap(bitmapConfig);
    }

    private Bitmap renderBitmap(Bitmap.Config bitmapConfig) {


        BitmapCapture bitmapCapture = new BitmapCapture(flipper, bitmapConfig);
        // Runs the capture on the UI thread and waits for it to finish, so the field read below
        // holds the final result. The result is null if the capture bailed out or failed.
        ThreadUtils.runOnUiThreadBlocking(bitmapCapture);

        Bitmap ret;
        ret = bitmapCapture.bitmap;

        return ret;
    }

    /**
     * Carries the result out of the UI-thread run through its public bitmap field.
     */
    private class BitmapCapture implements Runnable {

        public Bitmap bitmap;
        KAndroidWebViewFlipper flipper = null;
        Bitmap.Config config = null;

        public BitmapCapture(KAndroidWebViewFlipper flipper, Bitmap.Config bitmapConfig) {

            this.flipper = flipper;
            this.config = bitmapConfig;
        }

        @Override
        public void run() {
            // A flipper with no width yet, for example before layout, yields no bitmap.
            if (flipper == null || flipper.getWidth() <= 0) {
                return;
            }

            try {




                // Example: a 1080x2400 flipper on a screen 2200 pixels high gives a 1080x2200
                // bitmap. A 1080x1800 flipper keeps its 1800 height.
                int height = Math.min(flipper.getHeight(), DensityUtils.getScreenHeight());
                bitmap = Bitmap.createBitmap(
                        flipper.getWidth(),
                        height,
                        this.config == null ? Bitmap.Config.RGB_565 : this.config);
                Canvas canvas = new Canvas(bitmap);
                // The white fill shows wherever the views draw nothing.
                canvas.drawColor(Color.WHITE);
                // Shifting by the negative scroll places the visible part of the flipper at the
                // bitmap's origin.
                canvas.translate(-flipper.getScrollX(), -flipper.getScrollY());
                flipper.draw(canvas);
            } catch (Throwable e) {
                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }
                e.printStackTrace();
            }

        }
    }


    @Override
    public KAndroidWebViewFlipper getWebViewContainer() {


        return this.flipper;
    }


    @Override
    public ElementWebView getElementWebView() {


        // The current ElementWebView comes from the delegate, so it changes whenever the delegate
        // switches views.
        return webViewDelegate.getWebView();
    }


    @Override
    public void pauseTimers() {


        try {
            // Failures while pausing or resuming through the manager are printed, not rethrown.
            webViewManager.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void resumeTimers() {


        try {
            webViewManager.resume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public int getWebViewType() {


        return 16;
    }


    @Override
    public long getLastShownTimestamp() {


        // Always 0; nothing here records when the view was last shown.
        return 0L;
    }


    @Override
    public String getReferer() {


        // Always null; no referrer is tracked by this provider.
        return null;
    }


    @Override
    public void setKWebViewDataClient(IKWebViewDataClient chromeClient) {


        webViewManager.setWebViewDataClient(chromeClient);
    }


    @Override
    public void setWebBackForwardListClient(IKWebBackForwardListClient client) {


        // Only API 16 through 18 take this path. Methods are found by name through reflection, and
        // any reflection failure is printed and ignored.
        boolean gingerBread = 16 <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < 19;
        if (gingerBread) {
            try {
                Class webViewClassicClass = ReflectionUtils.findClass("android.webkit.WebViewClassic");

                Method getClassicWebView = ReflectionUtils.findMethod(webViewClassicClass, "fromWebView", WebView.class);

                Method setWebBackForwardListClientMethod = ReflectionUtils.findMethod(webViewClassicClass, "setWebBackForwardListClient", WebView.class);

                Object instance = getClassicWebView.invoke(null, webViewDelegate.getWebView());

                Object listener = new android.webkit.WebBackForwardListClient() {
                };

                setWebBackForwardListClientMethod.invoke(instance, listener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void stopLoading() {


        boolean kitKat = Build.VERSION.SDK_INT >= 19;
        if (!kitKat) {


            webViewDelegate.freeMemory();
        }
    }


    @Override
    public void loadUrlWithState(final String jsUrl, boolean needSchedule) {

        // When true, the javascript: URL loads immediately on the calling thread; when false, it
        // is posted to the UI thread. In both cases a Throwable from the load is printed, not
        // rethrown.
        if (needSchedule) {
            try {
                webViewDelegate.loadUrl("javascript:" + jsUrl);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        } else {
            ThreadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        webViewDelegate.loadUrl("javascript:" + jsUrl);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            });
        }
    }


    @Override
    public void setPageActive(boolean taken) {


        // True paints the current view's background black, and false paints it white.
        if (taken) {
            webViewDelegate.setBackgroundColor(Color.parseColor("#000000"));
        } else {
            webViewDelegate.setBackgroundColor(Color.parseColor("#ffffff"));
        }
    }


    @Override
    public void setContextMenuListener(View.OnCreateContextMenuListener listener) {


        // Context-menu, long-click, scroll and touch listeners go through the manager rather than
        // only the current view.
        webViewManager.setOnCreateContextMenuListener(listener);
    }


    @Override
    public void setLongClickListener(View.OnLongClickListener listener) {


        webViewManager.setOnLongClickListener(listener);
    }


    @Override
    public void setOnScrollChangedListener(IKOnScrollChangedListener listener) {


        webViewManager.setOnScrollChangedListener(listener);
    }


    @Override
    public void setOnTouchEventListener(ElementWebView.IKOnTouchEventListener listener) {


        webViewManager.setOnTouchEventListener(listener);
    }


    @Override
    public View getInnerView() {


        // Always null; no inner view is exposed.
        return null;
    }


    @Override
    public void setEmbeddedTitleBar(View view) {


    }


    @Override
    public void setVisibleView(boolean visible) {


    }
}
