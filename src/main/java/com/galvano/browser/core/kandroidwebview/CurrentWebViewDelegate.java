/*
 * Puts one ElementWebView behind a stable object, so the rest of the browser can swap the live
 * view without rewiring its callers. switchWebView pauses the outgoing view and records it with
 * WebViewRecycler, then attachWebView resumes the new view and rebuilds the settings wrapper
 * around it. All other methods forward straight to whichever view is attached at call time. Only
 * copyBackForwardList and onInitializeAccessibilityNodeInfo absorb the view's exceptions; every
 * other forwarder lets them propagate.
 */
package com.galvano.browser.core.kandroidwebview;

import android.graphics.Bitmap;
import android.net.http.SslCertificate;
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

import com.galvano.browser.core.apis.IKOnScrollChangedListener;
import com.galvano.browser.core.apis.IKWebViewClient;
import com.galvano.browser.log.DebugLog;

import java.util.Map;

public class CurrentWebViewDelegate {

    /**
     * The only view every forwarder acts on; it must be non-null before any forwarder runs, and it
     * changes only through switchWebView or attachWebView.
     */
    private ElementWebView webView;
    /**
     * Wrapper around the current view's WebSettings, rebuilt on every attach so it never refers to
     * a view that was switched out.
     */
    private WebSettingsWrapper settings;

    public CurrentWebViewDelegate(ElementWebView webView) {

        // The field is still null here, so switchWebView skips the pause-and-record step and only
        // attaches.
        switchWebView(webView);
    }

    /**
     * The order is pause, then record with the recycler, then attach. Passing the view that is
     * already attached would pause it, record it and then resume it again.
     */
    public void switchWebView(ElementWebView newWebView) {
        if (this.webView != null) {
            this.webView.onPause();
            WebViewRecycler.getInstance().recordView(this.webView);
        }
        this.attachWebView(newWebView);
    }

    /**
     * Unlike switchWebView, this does not pause or record the view it replaces. A null argument
     * fails at the onResume call.
     */
    public void attachWebView(ElementWebView newWebView) {

        this.webView = newWebView;
        this.webView.onResume();

        settings = new WebSettingsWrapper(this.webView.getSettings());
    }

    /**
     * Reports the new size to the view as if it had grown from 0x0, so the view never sees a real
     * previous size.
     */
    public void notifySizeChanged(int w, int h) {
        webView.onSizeChanged(w, h, 0, 0);
    }

    public void addJavascriptInterface(Object bridge, String jsInterfaceName) {
        webView.addJavascriptInterface(bridge, jsInterfaceName);
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public boolean canGoForward() {
        return webView.canGoForward();
    }

    public void clearCache(boolean includeDiskFiles) {
        webView.clearCache(includeDiskFiles);
    }

    public void clearFormData() {
        webView.clearFormData();
    }

    /**
     * Any exception from the copy becomes null, so callers must handle a null history list.
     */
    public WebBackForwardList copyBackForwardList() {
        WebBackForwardList result;
        try {
            result = webView.copyBackForwardList();
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * The key, motion and accessibility forwarders below return the view's own handled flag
     * unchanged.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        return webView.dispatchKeyEvent(event);
    }

    public SslCertificate getCertificate() {
        return webView.getCertificate();
    }

    public int getContentHeight() {
        return webView.getContentHeight();
    }

    public Bitmap getFavicon() {
        return webView.getFavicon();
    }

    public WebView.HitTestResult getHitTestResult() {
        return webView.getHitTestResult();
    }

    public String[] getHttpAuthUsernamePassword(String host, String realm) {
        return webView.getHttpAuthUsernamePassword(host, realm);
    }

    public String getOriginalUrl() {
        return webView.getOriginalUrl();
    }

    public int getProgress() {
        return webView.getProgress();
    }

    public float getScale() {
        return webView.getScale();
    }

    public String getTitle() {
        return webView.getTitle();
    }

    public String getUrl() {
        return webView.getUrl();
    }

    /**
     * Goes through the view's setKWebViewClient hook, not WebView.setWebViewClient.
     */
    public void setWebViewClient(IKWebViewClient client) {
        webView.setKWebViewClient(client);
    }

    public void goBack() {
        webView.goBack();
    }

    public void goForward() {
        webView.goForward();
    }

    public void loadData(String data, String mimeType, String encoding) {
        webView.loadData(data, mimeType, encoding);
    }

    public void loadDataWithBaseUrl(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void loadUrlWithHeaders(String url, Map<String, String> additionalHttpHeaders) {
        webView.loadUrl(url, additionalHttpHeaders);
    }

    public InputConnection createInputConnection(EditorInfo outAttrs) {
        return webView.onCreateInputConnection(outAttrs);
    }

    public boolean onGenericMotion(MotionEvent event) {
        return webView.onGenericMotionEvent(event);
    }

    public boolean onHoverEvent(MotionEvent event) {
        return webView.onHoverEvent(event);
    }

    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        webView.onInitializeAccessibilityEvent(event);
    }

    /**
     * Exceptions thrown while the view fills in the node info are logged under this class's tag
     * and dropped, so info keeps whatever was set before the failure.
     */
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        try {
            webView.onInitializeAccessibilityNodeInfo(info);
        } catch (Exception e) {
            DebugLog.log("CurrentWebViewDelegate",e.toString());
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return webView.onKeyDown(keyCode, event);
    }

    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return webView.onKeyMultiple(keyCode, repeatCount, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return webView.onKeyUp(keyCode, event);
    }

    public boolean onTouch(MotionEvent event) {
        return webView.onTouchEvent(event);
    }

    public boolean onTrackball(MotionEvent event) {
        return webView.onTrackballEvent(event);
    }

    /**
     * WebView.pauseTimers and resumeTimers act process-wide, so these two calls affect every
     * WebView and not only the attached one.
     */
    public void pauseTimers() {
        webView.pauseTimers();
    }

    public boolean performAccessibilityAction(int action, Bundle arguments) {
        return webView.performAccessibilityAction(action, arguments);
    }

    public boolean performLongClick() {
        return webView.performLongClick();
    }

    public void reload() {
        webView.reload();
    }

    public void removeJavascriptInterface(String jsInterfaceName) {
        webView.removeJavascriptInterface(jsInterfaceName);
    }

    public void requestFocusNodeHref(Message hrefMsg) {
        webView.requestFocusNodeHref(hrefMsg);
    }

    public WebBackForwardList restoreState(Bundle outState) {
        return webView.restoreState(outState);
    }

    public void resumeTimers() {
        webView.resumeTimers();
    }

    public WebBackForwardList saveState(Bundle outState) {
        return webView.saveState(outState);
    }

    public void setDownloadListener(DownloadListenerBridge listener) {
        webView.setDownloadListener(listener);
    }

    public void setInitialScale(int scalePercent) {
        webView.setInitialScale(scalePercent);
    }

    public void setNetworkAvailable(boolean networkUp) {
        webView.setNetworkAvailable(networkUp);
    }

    public void setScrollBarStyle(int style) {
        webView.setScrollBarStyle(style);
    }

    public void stopLoading() {
        webView.stopLoading();
    }

    /**
     * Returns the live reference, which points to a recycled view after the next switchWebView.
     */
    public ElementWebView getWebView() {
        return this.webView;
    }

    /**
     * Pause and resume touch only the attached view; views already handed to the recycler are left
     * as they are.
     */
    public void pauseWebView() {

        webView.onPause();
    }

    public void resumeWebView() {
        webView.onResume();
    }

    public void setWebChromeClient(DataClientChromeAdapter dataClientChromeAdapter) {

        webView.setWebChromeClient(dataClientChromeAdapter);
    }

    public void freeMemory() {

        webView.freeMemory();
    }

    public void setBackgroundColor(int backcolor) {
        webView.setBackgroundColor(backcolor);
    }

    public void setOnCreateContextMenuListener(View.OnCreateContextMenuListener listener) {
        webView.setOnCreateContextMenuListener(listener);
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        webView.setOnLongClickListener(listener);
    }

    public void setOnTouchEventListener(ElementWebView.IKOnTouchEventListener listener) {
        webView.setOnTouchEventListener(listener);
    }

    public void setOnScrollChangedListener(IKOnScrollChangedListener listener) {
        webView.setOnScrollChangedListener(listener);
    }

    /**
     * Scroll offset and measured height are the attached view's own values, in pixels.
     */
    public int getScrollY() {
        return webView.getScrollY();
    }

    public int getMeasuredHeight() {

        return webView.getMeasuredHeight();
    }

    /**
     * Reads the wrapper from the view itself, not from the settings field built in attachWebView.
     */
    public WebSettingsWrapper getElementSettings() {
        return webView.getElementSettings();
    }
}
