/*
 * Keeps a chain of web views for one tab, where going back past the start of a view's own history
 * flips to the earlier view in the chain. Views are held by soft reference in webViews, with
 * currentIndex marking the one shown. A view that has been collected is rebuilt from the Bundle
 * kept in savedStates for its position. Listeners, JavaScript interfaces and settings set through
 * this class are stored in fields, so each new or rebuilt view gets the same ones as the current
 * view. The shown view is swapped through the flipper, and calls on it go through controller.
 */
package com.galvano.browser.core.kandroidwebview;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import com.galvano.browser.base.ReflectionHooks;
import com.galvano.browser.core.apis.AbstractKWebView;
import com.galvano.browser.core.apis.IKDownloadListener;
import com.galvano.browser.core.apis.IKOnScrollChangedListener;
import com.galvano.browser.core.apis.IKWebViewClient;
import com.galvano.browser.core.apis.IKWebViewDataClient;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.screen.FullScreenStatus;
import com.galvano.browser.utils.AssureUtil;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.chromium.base.ThreadUtils;

public class TabManager implements QuickWebViewCallBack {

	/**
	 * Position i in this list matches the index given to the view by setIndex and the key used in
	 * savedStates and saveStateKey. An entry holds null once its soft reference is cleared, and
	 * entries after currentIndex are dropped by trimWebViews.
	 */
	LinkedList<SoftReference<ElementWebView>> webViews = new LinkedList<SoftReference<ElementWebView>>();
	/**
	 * Holds the saved state of each chain position, filled by saveTabState and restoreState, and
	 * read when a collected view must be rebuilt.
	 */
	HashMap<Integer, Bundle> savedStates = new HashMap<Integer, Bundle>();

	private final WebViewFactory webViewFactory;

	/**
	 * Position in webViews of the view that is shown and wrapped by controller; the navigation
	 * methods keep it within 0..size-1.
	 */
	int currentIndex = 0;

	private Context context;

	/**
	 * Gives the Bundle key for a position, for example the fixed prefix followed by "2" for
	 * position 2; saveState and restoreState must build keys the same way.
	 */
	public static String saveStateKey(int index) {
		return "jaguar_save_state_tag" + index;
	}

	private WebSettingsWrapper2 settingsWrapper;

	private final KAndroidWebViewFlipper flipper;

	private final CurrentWebViewDelegate controller;

	private IKWebViewClient webViewClient;
	private IKWebViewDataClient webViewDataClient;
	private IKDownloadListener downloadListener;
	private View.OnCreateContextMenuListener contextMenuListener;
	private View.OnLongClickListener longClickListener;
	private ElementWebView.IKOnTouchEventListener touchEventListener;
	private IKOnScrollChangedListener scrollChangedListener;
	private HashMap<String, Object> javascriptInterfaces = new HashMap<String, Object>();

	private FullScreenStatus fullScreenStatus;

	/**
	 * The first view is built before settingsWrapper exists, so setupWebView skips applyToWebView
	 * for it, and setPrivateBrowsing then pushes the flag to it. A view that needs to be new comes
	 * from newWebView, and otherwise one comes from takeWebView.
	 */
	public TabManager(Context context, WebViewFactory webViewFactory, AbstractKWebView.WebViewParams params) {
		this.context = context;
		this.webViewFactory = webViewFactory;
		ElementWebView webview;
		if (params.needsNewWebView()) {
			webview = createPrivateWebView();
		} else {
			webview = createNormalWebView();
		}
		flipper = new KAndroidWebViewFlipper(context);
		flipper.addView(webview);

		controller = new CurrentWebViewDelegate(webview);
		settingsWrapper = new WebSettingsWrapper2(webViews, controller);
		setPrivateBrowsing(params.isPrivateBrowsing());
		// Full-screen status is read only once, here; if the activity or its controller is not
		// ready yet, this tab never gets it, and every full-screen call below is skipped.
		if (BrowserActivity.getInstance() != null && BrowserActivity.getInstance().getController() != null && BrowserActivity.getInstance().getController().getFullScreenStatus() != null)
			fullScreenStatus = BrowserActivity.getInstance().getController().getFullScreenStatus();
	}

	public WebSettingsWrapper2 getWebSettings() {
		return settingsWrapper;
	}

	public KAndroidWebViewFlipper getFlipper() {
		return flipper;
	}

	public CurrentWebViewDelegate getController() {
		return controller;
	}

	private ElementWebView createNormalWebView() {
		ElementWebView ret = webViewFactory.takeWebView();
		setupWebView(ret);
		return ret;
	}

	private ElementWebView createPrivateWebView() {
		ElementWebView ret = webViewFactory.newWebView();
		setupWebView(ret);
		return ret;
	}

	/**
	 * When settingsWrapper exists, applyToWebView replaces the user agent set by applyUserAgent
	 * with the current view's user agent and copies its private-browsing flag.
	 */
	private void setupWebView(ElementWebView w) {
		WebSettingsWrapper2.applyUserAgent(context, w);
		WebSettingsWrapper2.applyDefaultSettings(w);
		w.setTabCallBack(this);
		applyListeners(w);
		addWebView(w);
		if (settingsWrapper != null)
			settingsWrapper.applyToWebView(w);
	}

	/**
	 * A listener field that is still null is skipped, so the view keeps its own default for it.
	 * The chrome client and the download listener get a new adapter object for each view.
	 */
	private void applyListeners(ElementWebView w) {
		if (webViewClient != null)
			w.setKWebViewClient(webViewClient);
		if (webViewDataClient != null)
			w.setWebChromeClient(new DataClientChromeAdapter(webViewDataClient));
		if (downloadListener != null)
			w.setDownloadListener(new DownloadListenerBridge(downloadListener));
		if (contextMenuListener != null) {
			w.setOnCreateContextMenuListener(contextMenuListener);
		}
		if (longClickListener != null) {
			w.setOnLongClickListener(longClickListener);
		}
		if (touchEventListener != null) {
			w.setOnTouchEventListener(touchEventListener);
		}
		if (scrollChangedListener != null)
			w.setOnScrollChangedListener(scrollChangedListener);
		for (String name : javascriptInterfaces.keySet()) {
			w.addJavascriptInterface(javascriptInterfaces.get(name), name);
		}
	}

	/**
	 * All views after currentIndex are dropped before the append, so the new view lands right
	 * after the current one. For example, with 4 views and currentIndex 1, views 2 and 3 are
	 * destroyed and the new view gets index 2.
	 */
	private void addWebView(ElementWebView w) {
		trimWebViews();
		webViews.add(new SoftReference<ElementWebView>(w));

		w.setIndex(webViews.size() - 1);
	}

	/**
	 * The counter also counts removed entries, so the test uses original positions. A cleared
	 * reference is removed without a destroy call.
	 */
	private void trimWebViews() {
		Iterator<SoftReference<ElementWebView>> it = webViews.iterator();
		int index = 0;
		while (it.hasNext()) {
			SoftReference<ElementWebView> ref = it.next();
			if (index > currentIndex) {
				ElementWebView w = ref.get();
				if (w != null)
					w.destroy();
				it.remove();
			}
			++index;
		}
	}

	public boolean canGoBack() {
		return controller.canGoBack() || (currentIndex != 0);
	}

	public boolean canGoForward() {
		// The size check keeps an empty list from comparing currentIndex with -1.
		return controller.canGoForward() || (webViews.size() != 0 && (currentIndex != (webViews.size() - 1)));
	}

	public void setWebViewClient(IKWebViewClient webviewClient) {
		controller.setWebViewClient(webviewClient);
		this.webViewClient = webviewClient;
	}

	public IKWebViewClient getWebViewClient() {
		return webViewClient;
	}

	/**
	 * Asserts that it runs on the UI thread. Full screen is left for a while after either kind of
	 * back step.
	 */
	public void goBack() {
		AssureUtil.assureTrue(ThreadUtils.runningOnUiThread());
		if (controller.canGoBack()) {
			controller.goBack();
		} else {
			goToPreviousWebView();
		}
		if (fullScreenStatus != null) {
			fullScreenStatus.tempExitFullScreen(true, true);
		}
	}

	private void goToPreviousWebView() {
		if (currentIndex == 0)
			return;
		// The index is decremented before the switch, so switchToCurrentWebView picks up the
		// earlier view.
		--currentIndex;
		switchToCurrentWebView();
		flipper.showView(controller.getWebView(), KAndroidWebViewFlipper.Direction.Previous);
	}

	/**
	 * If the view at currentIndex was collected, a new one is built at that position and restored
	 * from its saved Bundle, which is null if nothing was saved. For a rebuilt view the title
	 * callback and the script calls below are skipped.
	 */
	private void switchToCurrentWebView() {
		ElementWebView webView = webViews.get(currentIndex).get();
		boolean complete = true;
		if (webView == null) {
			webView = createRestoredWebView();
			webView.restoreState(getSavedState(currentIndex));
			complete = false;
		}

		controller.switchWebView(webView);

		if (complete) {
			if (webViewDataClient != null) {
				webViewDataClient.onReceivedTitle(controller.getTitle());
			}
			// If the page defined __ks_onfind_video, calls postVideoFound with it. The second
			// script runs only when the current URL contains the given path.
			controller.loadUrl("javascript:if(window.__ks_onfind_video != undefined){postVideoFound(__ks_onfind_video);}");
			if (!TextUtils.isEmpty(controller.getUrl()) && controller.getUrl().contains("video.example/detail.php"))
				controller.loadUrl("javascript:if(typeof TSID != undefined){__kstvs_callback_history_change();}");
		}
	}

	/**
	 * Does the same setup as setupWebView, but replaces the entry at currentIndex instead of
	 * appending. Because of that, nothing is trimmed and later views stay in the chain.
	 */
	private ElementWebView createRestoredWebView() {
		ElementWebView webView = webViewFactory.newWebView();
		WebSettingsWrapper2.applyUserAgent(context, webView);
		WebSettingsWrapper2.applyDefaultSettings(webView);
		webView.setIndex(currentIndex);
		webView.setTabCallBack(this);
		applyListeners(webView);
		webViews.set(currentIndex, new SoftReference<ElementWebView>(webView));
		settingsWrapper.applyToWebView(webView);
		return webView;
	}

	/**
	 * Returns null when no state was saved for the index.
	 */
	private Bundle getSavedState(int index) {
		return savedStates.get(new Integer(index));
	}

	/**
	 * Uses the current view's own history first, then moves to the next view in the chain; at the
	 * last view it does nothing.
	 */
	public void goForward() {
		if (controller.canGoForward()) {
			controller.goForward();
		} else {
			if (currentIndex == webViews.size() - 1)
				return;
			goToNextWebView();
		}
	}

	private void goToNextWebView() {
		if (currentIndex + 1 >= webViews.size())
			return;

		currentIndex++;

		switchToCurrentWebView();
		flipper.showView(controller.getWebView(), KAndroidWebViewFlipper.Direction.Next);
	}

	public void setDownloadListener(final IKDownloadListener downloadListener) {
		controller.setDownloadListener(new DownloadListenerBridge(downloadListener));
		this.downloadListener = downloadListener;
	}

	public void pause() {
		controller.pauseWebView();
		if (fullScreenStatus != null)
			fullScreenStatus.onResume();
	}

	public void resume() {
		controller.resumeWebView();
	}

	public void setWebViewDataClient(IKWebViewDataClient webViewDataClient) {
		controller.setWebChromeClient(new DataClientChromeAdapter(webViewDataClient));
		this.webViewDataClient = webViewDataClient;
	}

	@Override
	public void openUrlInTab(String url, int index) {
		if (index >= currentIndex) {
			// Open new tab
			createNormalWebView();
			goToNextWebView();
			controller.loadUrl(url);
		} else if (index == currentIndex - 1) {
			controller.loadUrl(url);
		}
		if (fullScreenStatus != null && controller.getWebView() != null) {
			fullScreenStatus.bindWebView(controller.getWebView());
		}
	}

	@Override
	public void onWebViewClosed(ElementWebView w) {
		// At the first view goToPreviousWebView returns early, so a closed current view then stays
		// as controller's view.
		if (w == controller.getWebView()) {
			// The current webview was closed; show the previous one
			goToPreviousWebView();
		}
	}

	@Override
	public void saveTabState(int index, Bundle bundle) {
		// A later save for the same index replaces the earlier Bundle.
		savedStates.put(new Integer(index), bundle);
	}

	/**
	 * Writes currentIndex, the chain size, a fresh save of the shown view, and for every other
	 * position the Bundle from savedStates, which may be null. The return value is the current
	 * view's back/forward list.
	 */
	public WebBackForwardList saveState(Bundle outState) {
		outState.putInt("jaguar_cur_webview_index", currentIndex);
		outState.putInt("jaguar_webview_size", webViews.size());
		Bundle bundle = new Bundle();
		WebBackForwardList ret = controller.saveState(bundle);
		outState.putBundle(saveStateKey(currentIndex), bundle);
		for (int i = 0; i < webViews.size(); ++i) {
			if (i == currentIndex)
				continue;
			outState.putBundle(saveStateKey(i), savedStates.get(new Integer(i)));
		}
		return ret;
	}

	/**
	 * Refills the chain with empty soft references of the saved size and stores each position's
	 * Bundle. Only the current position gets a real view; the others are rebuilt when
	 * switchToCurrentWebView reaches them. Returns null if the saved index is not within
	 * 0..size-1.
	 */
	public WebBackForwardList restoreState(Bundle savedInstanceState) {
		currentIndex = savedInstanceState.getInt("jaguar_cur_webview_index");
		int size = savedInstanceState.getInt("jaguar_webview_size");
		webViews.clear();
		WebBackForwardList ret = null;
		for (int i = 0; i < size; ++i) {
			webViews.add(new SoftReference<ElementWebView>(null));
			Bundle b = savedInstanceState.getBundle(saveStateKey(i));
			savedStates.put(new Integer(i), b);
			if (i == currentIndex) {
				ElementWebView webView = createRestoredWebView();
				controller.attachWebView(webView);
				flipper.showView(controller.getWebView(), KAndroidWebViewFlipper.Direction.Next);
				ret = controller.restoreState(b);
			}
		}
		return ret;
	}

	/**
	 * Stored so that later views get the interface too; registering a second object under the same
	 * name replaces the first.
	 */
	public void addJavascriptInterface(Object object, String name) {
		javascriptInterfaces.put(name, object);
		controller.addJavascriptInterface(object, name);
	}

	public void setOnCreateContextMenuListener(View.OnCreateContextMenuListener listener) {
		contextMenuListener = listener;
		controller.setOnCreateContextMenuListener(contextMenuListener);
	}

	public void setOnLongClickListener(View.OnLongClickListener listener) {
		longClickListener = listener;
		controller.setOnLongClickListener(longClickListener);
	}

	/**
	 * Each view that can still be reached is taken out of the recycler, has its callbacks cleared,
	 * and is destroyed. Collected entries are skipped, and the list itself is left as it is.
	 */
	public void destroy() {
		for (SoftReference<ElementWebView> ref : webViews) {
			ElementWebView webview = ref.get();
			if (webview == null)
				continue;
			WebViewRecycler.getInstance().removeView(webview);
			ReflectionHooks.clearWebViewCallbacks(webview);
			webview.destroy();

		}
	}

	public void setOnScrollChangedListener(IKOnScrollChangedListener listener) {
		scrollChangedListener = listener;
		controller.setOnScrollChangedListener(scrollChangedListener);
	}

	public void setOnTouchEventListener(ElementWebView.IKOnTouchEventListener listener) {
		touchEventListener = listener;
		controller.setOnTouchEventListener(touchEventListener);
	}

	/**
	 * Later views are trimmed only for a URL that passes isNavigableUrl, or when that check
	 * throws. Reloading the same URL or about:blank therefore keeps the forward views.
	 */
	public void loadUrl(String url) {
		try {
			if (isNavigableUrl(url)) {
				trimWebViews();
			}
		} catch (Exception e) {
			trimWebViews();
		}

		controller.loadUrl(url);
	}

	private boolean isNavigableUrl(String url) {
		// True only for a non-empty URL that is not about:blank, matches Patterns.WEB_URL, and
		// differs from the current view's URL.
		return !TextUtils.isEmpty(url) && !TextUtils.equals("about:blank", url) && Patterns.WEB_URL.matcher(url).matches() && !TextUtils.equals(controller.getUrl(), url);
	}

	public void loadUrlWithHeaders(String url, Map<String, String> headers) {
		// Unlike loadUrl, this never trims later views.
		controller.loadUrlWithHeaders(url, headers);
	}

	public boolean isPrivateBrowsingEnabled() {
		return settingsWrapper.isPrivateBrowsing();
	}

	public void setPrivateBrowsing(boolean privateBrowsing) {
		settingsWrapper.setPrivateBrowsing(privateBrowsing);
	}

	public void setFindListener2(WebView.FindListener findListener) {
		// Only the view shown right now gets the find listener.
		if (controller != null && controller.getWebView() != null)
			controller.getWebView().setFindListener(findListener);
	}

}
