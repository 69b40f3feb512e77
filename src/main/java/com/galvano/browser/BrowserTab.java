/*
 * Holds the state of one browser tab around a single KWebView: its page state (none, home, web
 * page or last home page), parent and child tabs, load progress, translation flags, info bars and
 * user agent choice. A load goes through loadEntry. It may first put in a new or pooled view
 * through swapWebView, which strips the old view of its bridges and clients, destroys it and
 * registers the new one. The inner HistoryController chooses back and forward moves between the
 * view's own history and the home states, calling tabActionListener and setState. setState in turn
 * pauses or resumes timers and tells the main controller. saveTo writes the tab to a Bundle and a
 * TabData, writeToBundle goes the other way, and loadStateFromBundle plus restoreFromBundle bring
 * a restored tab back once it is shown with a view.
 */
package com.galvano.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;

import com.galvano.browser.content.widget.infobar.InfoBar;
import com.galvano.browser.content.widget.infobar.InfoBarContainer;
import com.galvano.browser.core.apis.IKWebBackForwardList;
import com.galvano.browser.core.apis.IKWebBackForwardListClient;
import com.galvano.browser.core.apis.IKWebHistoryItem;
import com.galvano.browser.core.apis.IKWebSettings;
import com.galvano.browser.core.apis.IKWebViewProvider;
import com.galvano.browser.core.apis.IKWebViewSaveState;
import com.galvano.browser.core.glue.DisplayModeManager;
import com.galvano.browser.core.glue.KWebView;
import com.galvano.browser.core.glue.WebViewListener;
import com.galvano.browser.core.kandroidwebview.ElementWebView;
import com.galvano.browser.entity.UrlEntity;
import com.galvano.browser.entity.WebAddress;
import com.galvano.browser.env.AppEnvUtils;
import com.galvano.browser.home.SearchHistoryTable;
import com.galvano.browser.local.LocalUrlChecker;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.model.impl.manager.UserAgentManager;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.utils.DeviceUtils;
import com.galvano.browser.utils.BrowserLogger;
import com.galvano.browser.utils.UrlUtils2;
import com.galvano.browser.view.home.HomePresenter;
import com.galvano.browser.webdata.IWebViewHistory;
import com.galvano.browser.webdata.SavedTab;
import com.galvano.browser.webdata.TabData;
import com.galvano.browser.webdata.TabSessionState;
import com.galvano.browser.webdata.TabState;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.chromium.base.ThreadUtils;

public class BrowserTab {

	/**
	 * The owning controller. Every call to the main controller goes through its delegate, and its
	 * indexOfTab gives both the parent index saved in bundles and the isClosing test.
	 */
	private final KTabController tabController;
	/**
	 * Set only by the constructor; isLoadedFromKBrowser tests its prefix and saveTo writes it
	 * under appid.
	 */
	private String appId;
	/**
	 * Boxed, but assigned only from the constructor's boolean, so the unboxing in saveTo always
	 * has a value.
	 */
	private Boolean closeOnExit;
	/**
	 * 0 until a source is set, 1 after setUrlFromHome, 2 when opened from another app; it is
	 * handed to the web view on each page start, page finish and load.
	 */
	private int urlFromType;
	private BrowserTab parentTab;
	/**
	 * Created lazily by addChildTab, so it stays null for a tab that never had children.
	 */
	private Vector<BrowserTab> childTabs;
	/**
	 * Starts false, so the first onShown does its work; onShown and onHidden act only when the
	 * flag changes.
	 */
	private boolean shown;
	private boolean documentLoaded;
	private boolean suspended;
	private boolean locked;
	/**
	 * Changed through setState, which reruns updateViewVisibility; HistoryController.restoreState
	 * writes it directly and skips that step.
	 */
	private PageState state = PageState.STATE_NONE;
	private KWebView webView = null;
	private boolean suppressed;
	private boolean alternate;
	/**
	 * savedState is the last bundle saveTo produced or adopted; restoredState is an incoming
	 * bundle that overrides the display URL and title until restoreFromBundle consumes it.
	 */
	private Bundle savedState;
	private Bundle restoredState;
	private Object tag;
	private static Bitmap favicon;
	private String initialUrl;
	/**
	 * Stands in for the original URL while the tab has no web view yet.
	 */
	private String launchUrl;
	private InfoBar infoBar;
	private int progressMark;
	/**
	 * Set at each page start; onPageFinished measures the load time from it.
	 */
	private long pageStartTime = 0;
	private boolean reloadPending = false;
	private boolean pendingSwitch = false;
	private boolean needsHomeShortcut = false;

	/**
	 * Highest progress seen for the current load. updateProgress only lets it rise, except that 0
	 * and 100 always overwrite it.
	 */
	private int loadProgress = 0;
	private String currentUrl = null;
	private String lastTitle;
	private boolean usable = true;
	private HistoryController historyController;
	private boolean historyLocked = false;
	/**
	 * The bridge swapWebView adds to each normally attached view; it is set to null when that view
	 * is swapped out, and views attached as only-tab views get none.
	 */
	private JsBridgeHandler injectionObject = null;
	private KTabController.IKTabActionListener tabActionListener;
	private KTabController.IKTabStateChangedListener tabStateListener;

	/**
	 * The default agent of the current view's settings, rebuilt on every swap;
	 * toggleMobileUserAgent appends the app version to it for mobile mode.
	 */
	private String userAgent = null;

	/**
	 * Starts true, so isTranslating stays false until startTranslate clears it.
	 */
	private boolean translateSkipped = true;
	private String translateTarget = "";
	private boolean translateReady = false;

	// 重载前是否注入js
	private boolean translateInjected = false;

	private boolean translateRequested = false; // 用来控制再次进入页面的翻译

	/**
	 * Any real navigation clears the last-home record in the history controller. Empty URLs and
	 * javascript: loads, such as the translation calls below, leave the record alone.
	 */
	private KWebView.UrlLoadListener urlLoadListener = new KWebView.UrlLoadListener() {
		@Override
		public void onUrlLoad(String url) {
			if ((TextUtils.isEmpty(url))
					|| (url.startsWith("javascript"))) {
				return;
			}

			BrowserTab.this.historyController.updateHistoryFrom(false);
		}
	};

	/**
	 * When set, URL notices carry the web view's original URL instead of the URL passed in.
	 */
	private boolean useOriginalUrl = false;

	public void setTranslateSkipped(boolean skipped) {
		this.translateSkipped = skipped;
	}

	public boolean isTranslating() {
		// All three must hold. For example, startTranslate with an empty language and no earlier
		// target leaves the target empty, so this stays false even though translation was
		// requested.
		return this.translateRequested && !translateTarget.isEmpty()
				&& !translateSkipped;
	}

	public boolean isTranslateReady() {
		return translateReady;
	}

	public void setTranslateReady(boolean translateReady) {
		// attachView sets this to true for every newly attached view.
		this.translateReady = translateReady;

		// new page, always reset the flag
		if (!this.translateReady) {
			translateInjected = false;
		}
	}

	public boolean isTranslateRequested() {
		return translateRequested;
	}

	public void startTranslate(String language) {
		// An empty language keeps the previous target. If the page is not ready, only the flags
		// are set here and no script runs.
		if (!language.isEmpty())
			setTranslateTarget(language);

		translateRequested = true;
		this.translateSkipped = false;
		if (isTranslateReady()) {
			// The first call on a page injects the script; later calls only call its entry point
			// with the current target, which is placed inside single quotes in the URL.
			if (translateInjected) {
				getCurrentWebView().loadUrl("javascript:translatePage('" + translateTarget
						+ "')");
			} else {
				initTranslateScript();
			}
		}
	}

	public void cancelTranslate() {

		// Only a page that received the script is told to cancel; translateTarget is kept for the
		// next start.
		translateRequested = false;
		if (translateInjected) {
			getCurrentWebView().loadUrl("javascript:cancelTranslatePage()");
		}

	}

	public void setTranslateTarget(String translateTarget) {
		synchronized (this) {
			this.translateTarget = translateTarget;
		}
	}

	private void initTranslateScript() {
		// Marked before the load, so a second startTranslate calls translatePage instead of adding
		// the script again. The script's src is relative, so it resolves against the current
		// page's address.
		translateInjected = true;
		getCurrentWebView().loadUrl("javascript:translate_init_script = document.createElement('script'); translate_init_script.type = \"text/javascript\"; translate_init_script.src = '"
				+ "liebiao/jaguar/translate.js"
				+ "';document.body.appendChild(translate_init_script);");
	}

	public void onPageStarted(String url) {
		// Prefetchable URLs get prefetch access on the bridge and text zoom mode 1. Other URLs
		// only lose the access, and their zoom is left as it was.
		if (injectionObject != null) {
			if (UrlEntity.isPrefetchable(url)) {
				injectionObject.setPrefetchAccessibility(true);
				applyTextZoom(1);
			} else {
				injectionObject.setPrefetchAccessibility(false);
			}
		}

		pageStartTime = System.currentTimeMillis();
		if (webView != null) {
			webView.setUrlFrom(this.urlFromType);
		}
	}

	public void onPageFinished(String url) {
		// Load time is recorded only when the finished URL is the one the tab tracks and the clock
		// moved forward. For example, a start at 1000 ms and a finish at 1850 ms records 850.
		if (url != null && url.equals(this.currentUrl)) {
			long firstPaintTime = System.currentTimeMillis();
			if (firstPaintTime > pageStartTime) {
				LoadTimeReporter.getInstance().record(url,
						firstPaintTime - pageStartTime);
			}
		}

		// On tablets with useOriginalUrl set, the listener gets the view's original URL and no
		// title.
		if (DeviceUtils.isTablet() && useOriginalUrl
				&& tabStateListener != null) {
			tabStateListener.onUrlChanged(webView.getOriginalUrl(), null);
		}
		if (webView != null) {
			webView.setUrlFrom(this.urlFromType);
		}
	}

	private boolean pendingHomeShortcut = false;
	private boolean restoreNeeded = false;

	/**
	 * Acts once per setNeedsHomeShortcut(true): the flag is cleared before the write. In incognito
	 * mode the write is skipped and the flag stays set for a later call.
	 */
	public void maybeAddHomeShortcut(String url) {
		if (this.pendingHomeShortcut
				&& !BrowserSettingsModel.getInstance().isIncognitoMode()) {
			this.pendingHomeShortcut = false;
			String normalizedKey = UrlUtils2.normalizeKey(url);
			SearchHistoryTable.addSearchHistory(normalizedKey, 1);
		}
	}

	public void setNeedsHomeShortcut(boolean pendingHomeShortcut) {
		this.pendingHomeShortcut = pendingHomeShortcut;
	}

	public void setCurrentUrl(String url) {
		this.currentUrl = url;
	}

	public String getCurrentUrl() {
		return this.currentUrl;
	}

	public Bundle getRestoredState() {
		return this.restoredState;
	}

	public Boolean isCloseOnExit() {
		return this.closeOnExit;
	}

	public void setSavedState(Bundle savedState) {
		this.savedState = savedState;
	}

	public void setRestoredState(Bundle restoredState) {
		this.restoredState = restoredState;
	}

	public boolean isUrlFromNone() {
		return urlFromType == 0;
	}

	public void setUrlFromHome() {
		urlFromType = 1;
	}

	public boolean isUrlFromThirdApp() {
		return urlFromType == 2;
	}

	public void setUrlFromThirdApp(boolean fromThirdApp) {
		// Passing false resets to 0 even when the tab was marked as coming from home.
		if (fromThirdApp) {
			urlFromType = 2;
		} else {
			urlFromType = 0;
		}
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public PageState getState() {
		return state;
	}

	public void setState(PageState state) {
		// Setting the same state again does nothing, so visibility callbacks fire only on a real
		// change.
		if (state == this.state) {
			return;
		}
		this.state = state;
		updateViewVisibility();
	}

	public boolean isHomeOrLastHome() {
		return isHomePage() || isLastHomePage();
	}

	public boolean isHomePage() {
		return state == PageState.STATE_HOME_PAGE;
	}

	public boolean isLastHomePage() {
		return state == PageState.STATE_LAST_HOME_PAGE;
	}

	public void onHidden() {
		// Each call acts only on a change of the shown flag. Repeated calls do nothing.
		if (!shown) {
			return;
		}
		shown = false;
		// Only a web page has its timers paused here; home states pause them in
		// updateViewVisibility.
		if (state == PageState.STATE_WEB_PAGE) {
			webView.pauseTimers();
		}

		tabController.getDelegate().getMainController().onTabHidden(this);
	}

	public void onShown() {
		if (shown) {
			return;
		}
		shown = true;
		if (state == PageState.STATE_WEB_PAGE) {
			webView.resumeTimers();
		}

		tabController.getDelegate().getMainController().onTabShown(this);
	}

	public boolean isInBackground() {
		return !shown;
	}

	public void setDocumentLoaded(boolean loaded) {
		this.documentLoaded = loaded;
	}

	public boolean hasDocumentLoaded() {
		return documentLoaded;
	}

	public boolean isUsable() {
		return usable;
	}

	public void setUsable(boolean usable) {
		this.usable = usable;
	}

	public void setAppId(String appId) {
		this.initialUrl = appId;
	}

	// load for your url
	public void loadEntry(UrlEntity state, boolean ignoreForward,
			boolean newTab, boolean privateMode, boolean loadDataDirect) {
		// A new view is made only in private mode, and only when the URL is missing or not local.
		// In every other case, the empty branch included, the current view is kept.
		if (((state != null) && (state.url != null)) || (privateMode)) {
			if ((!privateMode)
					|| ((state != null) && (LocalUrlChecker
							.isLocalUrl(state.url)))) {
				;
			} else {
				recreateViewInPrivate();
			}
		}

		if (state != null) {
			// When a pooled home view can be taken, it is already attached and the load ends here
			// without loading the URL.
			if (canReuseWebView(ignoreForward, newTab, loadDataDirect,
					state.url)) {
				return;
			}
			// The current view and its history are destroyed, and the URL loads into a newly
			// created view.
			if (ignoreForward) {
				reloadIntoNewView();
			}
			ElementWebView innerweb = webView.getWebView();
			if (innerweb != null) {
				innerweb.getAdblockerState().reset();
			}

			// The DNT header goes with every new-tab load and with every load while Do Not Track
			// is on; only a same-tab load with the setting off uses the plain path.
			if (!newTab
					&& !BrowserSettingsModel.getInstance().isDoNotTrack()) {
				this.webView.loadUrlInternal(state.url, state.extraData, true);
			} else {
				Map<String, String> header = new HashMap<String, String>();
				header.put("DNT", "1");
				this.webView.loadUrlWithHeaders(state.url, state.extraData, true,
						header);

			}
			webView.setUrlFrom(urlFromType);
			// A started load clears any pending switch.
			setPendingSwitch(false);
		}
	}

	public void loadEntryWithUserAgent(UrlEntity state, boolean ignoreForward,
			boolean newTab, boolean mobileUserAgent, boolean privateMode,
			boolean loadDataDirect) {

		// Only the desktop case changes anything: the view is told it is not mobile and gets a
		// fixed desktop agent plus the app version. A mobile request keeps whatever agent is set.
		if (!mobileUserAgent) {
			setMobileUserAgent(mobileUserAgent);
			(webView.getSettings())
					.setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_3) AppleWebKit/537.75.14 (KHTML, like Gecko) Version/7.0.3 Safari/7046A194A ACHEETAHI/"
							+ AppEnvUtils.getVersionName());
		}

		loadEntry(state, ignoreForward, newTab, privateMode, loadDataDirect);
	}

	/**
	 * Takes a ready home view from HomeWebController. On success it becomes this tab's view as an
	 * only-tab view, shown with the animate path, with no bridge, and with the current night mode
	 * and bookmark state applied.
	 */
	private boolean tryReuseWebView() {
		KWebView webView = HomeWebController.getInstance().obtainHomeView(
				tabController);
		if (webView == null) {
			return false;
		}
		attachView(webView, true);
		DisplayModeManager.getInstance().applyNightMode(this.webView,
				BrowserSettingsModel.getInstance().isNightMode(), false);
		tabController.getDelegate().getMainController()
				.checkBookmarkState(this.webView.getUrl());
		return true;
	}

	private boolean canReuseWebView(boolean newTab, boolean privateMode,
			boolean loadDataDirect, String url) {
		// The checks short-circuit, so tryReuseWebView, which swaps views, runs only after the
		// others pass. The current webView must be non-null for the original URL read.
		return newTab && !privateMode && !loadDataDirect
				&& HomeWebController.shouldRedirectHome(url, webView.getOriginalUrl())
				&& tryReuseWebView();
	}

	/**
	 * The new view takes the old view's private flag inside attachView before the old one is
	 * destroyed.
	 */
	private void reloadIntoNewView() {
		KWebView newWebView = tabController.createWebView(
				(IKWebViewSaveState) null, false, isPrivateBrowsing());
		attachView(newWebView, false);
		notifyPageInfo(this.webView);
	}

	private void recreateViewInPrivate() {
		KWebView newWebView = tabController.createWebView(
				(IKWebViewSaveState) null, true, isPrivateBrowsing());
		attachView(newWebView, false);
		notifyPageInfo(this.webView);
	}

	/**
	 * Order matters. The private flag is read from the old view before swapWebView destroys it,
	 * and attachTab and the full screen binding run only once this.webView is the new view.
	 */
	private void attachView(KWebView newWebView, boolean onlyTab) {
		newWebView.setPrivateBrowingEnabled(this.webView.isPrivateBrowsing());
		swapWebView(newWebView, true, onlyTab);
		tabController.attachTab(this, true, true);
		tabController.getDelegate().getMainController()
				.getFullScreenStatus().bindWebView(this.webView.getWebView());
		notifyPageInfo(this.webView);
		setTranslateReady(true);
	}

	public void setPendingSwitch(boolean pendingSwitch) {
		this.pendingSwitch = pendingSwitch;
	}

	public boolean isBackNavigable() {
		// True only when canGoBackInHistory fails, isNavigationBlocked holds and the state is not
		// home. For example, a tab opened from home (type 1) whose view cannot go back fails
		// canGoBackInHistory because its type is not 0, and counts as blocked because it is not
		// from another app, so the result is true unless the tab is on the home page.
		if (canGoBackInHistory() || !isNavigationBlocked()) {
			return false;
		}
		if (historyController == null) {
			return false;
		}
		return historyController.isNotHome();
	}

	public void clearPendingSwitch() {
		// A locked tab keeps its pending switch.
		if (locked) {
			return;
		}
		this.setPendingSwitch(false);
	}

	public boolean canGoBack() {
		if (historyController == null) {
			return false;
		}
		return historyController.canNavigateBack();
	}

	public void goBackAll() {
		// Steps back one entry at a time so navigateHistory sets the user agent for each entry
		// before the move; the loop ends once the view reports nothing behind.
		while ((webView != null) && (webView.canGoBack())) {
			navigateHistory(true);
			webView.goBack();
		}
		tabController.markDirty();
	}

	public boolean isNavigationAvailable() {
		// Performs the back move through tryGoBack after marking the controller dirty. True means
		// the move was handled inside the web view.
		tabController.markDirty();
		return historyController.tryGoBack();
	}

	public void resetNavigation() {
		// Performs the forward move: handleBackPress steps forward in the view, or between the
		// home and web page states.
		tabController.markDirty();
		historyController.handleBackPress();
	}

	public void setRestoreNeeded(boolean b) {
		this.restoreNeeded = b;
	}

	private boolean isNavigationBlocked() {
		return !isUrlFromThirdApp() || (webView == null) || webView.canGoBack()
				|| isLastHomePage();
	}

	private boolean canGoBackInHistory() {
		return (webView != null) && !isLastHomePage() && !historyLocked
				&& isUrlFromNone() && !webView.canGoBack()
				&& getParentTab() != null;
	}

	private boolean isStalledLoad() {
		// A load counts as stalled when it is not a pending reload and has not reached 100. On
		// tablets that means the view reports 50 or less; on phones the view's URL differs from
		// currentUrl. For example, a phone with currentUrl a, view URL b and loadProgress 60 is
		// stalled. A stalled load adopts the view's URL and clears cookies.
		String url = webView.getUrl();
		if (url == null) {
			return false;
		}
		boolean ret;
		if (DeviceUtils.isTablet()) {
			if ((webView.getProgress() <= 50) && (!isReloadPending())
					&& (loadProgress != 100)) {
				ret = true;
			} else {
				ret = false;
			}
		} else {
			if (currentUrl != null && !currentUrl.equals(webView.getUrl())
					&& !isReloadPending() && loadProgress != 100) {
				ret = true;
			} else {
				ret = false;
			}
		}
		if (ret) {
			this.currentUrl = webView.getUrl();
			webView.clearCookies();
		}
		return ret;
	}

	public void lockHistory() {
		// Freezes canGoBackInHistory, then records the view's list index as the last-home entry.
		// When a list exists this moves the tab to last home, which needs tabActionListener to be
		// set.
		historyLocked = true;
		historyController.updateHistoryFrom(true);
	}

	public void setTabActionListener(KTabController.IKTabActionListener listener) {
		this.tabActionListener = listener;
	}

	public void setTabStateListener(
			KTabController.IKTabStateChangedListener listener) {
		this.tabStateListener = listener;
		if (tabStateListener != null) {
			applyTabSettings();
		}
	}

	public BrowserTab(KTabController tabController, boolean closeOnExit,
			String appId, String urlData) {
		this.tabController = tabController;
		this.webView = null;
		this.closeOnExit = closeOnExit;
		this.appId = appId;
		this.launchUrl = urlData;

		this.historyController = new HistoryController();
	}

	public String getAppId() {
		return this.appId;
	}

	public boolean isLoadedFromKBrowser() {
		return appId != null ? appId.startsWith("_load_url_from_kbrowser_")
				: false;
	}

	public String getOriginalUrl() {
		if (webView != null) {
			return webView.getOriginalUrl();
		}
		return launchUrl;
	}

	public boolean isPrivateBrowsing() {
		return webView != null ? webView.isPrivateBrowsing() : false;

	}

	public KWebView getWebView() {
		return webView;
	}

	public KWebView getCurrentWebView() {
		return webView;
	}

	public void setWebView(KWebView webView) {
		swapWebView(webView, false, false);
	}

	private void swapWebView(KWebView newWebView, boolean animate,
			boolean onlyTab) {
		if (newWebView == null) {
			return;
		}
		if (this.webView != null) {
			this.webView
					.removeJavascriptInterface("__injectionJavaScriptObject___");

			this.webView.removeJavascriptInterface("searchBoxJavaBridge_");
			this.webView.setKWebViewClient(null);
			this.webView.setKWebViewDataClient(null);
			BrowserSettingsModel.getInstance().unregisterSettings(
					this.webView.getSettings());
			tabController.getDelegate().getMainController()
					.getWebViewHolder().removeView(this.webView);
			this.webView.destroy();
			this.injectionObject = null;
		}
		if (animate) {
			tabController.getDelegate().getMainController().showWebView(newWebView);
		}
		this.webView = newWebView;
		if (this.webView != null) {
			this.webView.setUrlLoadListener(urlLoadListener);
			// Only-tab views get no bridge. Instead the listener is fed a fixed URL, so the
			// last-home record is cleared just as for a real load.
			if (!onlyTab) {
				injectionObject = new JsBridgeHandler(this);
				this.webView.addJavascriptInterface(
						injectionObject,
						"com.galvano.browser.KInjectionJavaScriptObject",
						"__injectionJavaScriptObject___");
			} else {
				urlLoadListener.onUrlLoad("http://www.google.com/");
			}
		}
		updateUserAgent();
	}

	/**
	 * With no view or no settings, a fixed mobile agent string is kept instead.
	 */
	private void updateUserAgent() {
		if ((this.webView != null)) {
			IKWebSettings settings = this.webView.getSettings();
			if (settings != null) {
				this.userAgent = settings.buildUserAgent((Context) null);
				return;
			}
		}
		this.userAgent = "Mozilla/5.0 (Linux; U; Android 4.1) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";

	}

	/**
	 * Removes the readyCapture bridge and, when the inner view is a ViewGroup, its hierarchy
	 * listener.
	 */
	public void clearHierarchyListener() {
		if (this.webView == null) {
			return;
		}
		this.webView
				.removeJavascriptInterface("readyCapture");

		if ((this.webView != null)
				&& ((this.webView.getInnerView() instanceof ViewGroup))) {
			((ViewGroup) this.webView.getInnerView())
					.setOnHierarchyChangeListener(null);
		}
	}

	public String getDisplayUrl() {
		// A restored bundle wins over the live view, so a tab not yet restored shows its saved
		// URL; an empty saved URL falls through to the view.
		String savedUrl = getSavedUrl();
		if (!TextUtils.isEmpty(savedUrl)) {
			return savedUrl;
		} else if (this.webView != null) {
			return this.webView.getUrl();
		}
		return null;
	}

	public String getDisplayTitle() {
		// While a restored bundle exists, getSavedTitle returns a non-null string, possibly empty,
		// so the live title is not read. Otherwise the live title is used, or lastTitle while the
		// view has none; a non-empty live title clears lastTitle.
		String savedTitle = getSavedTitle();
		if ((savedTitle == null) && (this.webView != null)) {
			savedTitle = this.webView.getTitle();
			if (TextUtils.isEmpty(savedTitle)) {
				savedTitle = this.lastTitle;
			} else {
				this.lastTitle = "";
			}
		}
		return savedTitle;
	}

	private void setParentTab(BrowserTab tab) {
		// The stored index is the parent's position in the controller at this moment.
		this.parentTab = tab;
		if (this.savedState != null) {
			if (tab == null) {
				this.savedState.remove("parentTab");
			} else {
				this.savedState.putInt("parentTab",
						this.tabController.indexOfTab(tab));
			}
		}
	}

	public void addChildTab(BrowserTab tab) {
		if (this.childTabs == null) {
			this.childTabs = new Vector<BrowserTab>();
		}
		// Vector accepts duplicates, so adding the same tab twice lists it twice.
		this.childTabs.add(tab);
		tab.setParentTab(this);
	}

	public void detachFromParent() {
		// Only this side of the link is cleared; this tab's own children still point at it.
		if (this.parentTab != null) {
			this.parentTab.childTabs.remove(this);
		}
		this.parentTab = null;
	}

	void reparentChildren() {
		// Moves the children up one level: the parent drops this tab and adopts each child, then
		// each child's parent link is set again, to the grandparent or to null at the top. This
		// tab's own child list is left as it was.
		if (this.parentTab != null) {
			this.parentTab.childTabs.remove(this);
			if (this.childTabs != null) {
				for (BrowserTab tab : this.childTabs) {
					this.parentTab.addChildTab(tab);
				}
			}
		}
		if (this.childTabs != null) {
			for (BrowserTab tab : this.childTabs) {
				tab.setParentTab(this.parentTab);
			}
		}
	}

	public BrowserTab getParentTab() {
		return this.parentTab;
	}

	public void resetReloadPending() {
		if ((webView != null) && (isReloadPending())) {
			setReloadPending(false);
		}
	}

	public void setReloadPending(boolean reloadPending) {
		this.reloadPending = reloadPending;
	}

	private boolean isReloadPending() {
		return this.reloadPending;
	}

	public Object getTag() {
		return this.tag;
	}

	public void setTag(Object paramObject) {
		this.tag = paramObject;
	}

	public void applyTabSettings() {
		// Pushes the page font size to the view, then replays URL, title, favicon and progress to
		// the listener.
		KWebView webView = getCurrentWebView();
		if (webView == null) {
			return;
		}
		// update all settings that may have changed

		BrowserSettingsModel browserSettings = BrowserSettingsModel
				.getInstance();
		IKWebSettings settings = webView.getSettings();
		settings.setFontSize(browserSettings.getPageFontSize());
		final KWebView wv = webView;
		BrowserActivity.getInstance().getController()
				.setChangePageFontSizeCallBack(new MainController.ChangePageFontSizeCallBack() {

				});
		notifyPageInfo(wv);
		// A finished load sends onStateChanged(100). For an unfinished one, for example
		// loadProgress 40, the first call sends onProgressChanged(40); the second does not raise
		// the value, so it sends nothing. Only 0 would also reach onStateChanged.
		if (wv.getProgress() >= 100) {
			updateProgress(false, 100);
		} else {
			updateProgress(true, this.loadProgress);
			updateProgress(false, this.loadProgress);
		}
	}

	private void notifyPageInfo(KWebView webView) {
		// Prefers the back/forward list's current item, using its original URL when the URL is
		// null. Without a list, the view is read directly. A list with no current item gives only
		// a URL, with a null title and favicon.
		String url = null;
		String title = null;
		Bitmap fav = null;

		IKWebBackForwardList currentList = webView.getBackForwardList();
		if (currentList == null) {
			url = webView.getUrl();
			if (TextUtils.isEmpty(url)) {
				url = webView.getOriginalUrl();
			}
			title = webView.getTitle();
			fav = webView.loadFavicon(webView.getUrl());
		} else {
			IKWebHistoryItem currentItem = currentList.getCurrentItem();
			if (currentItem != null) {
				url = currentItem.getUrl();
				if (url == null) {
					url = currentItem.getOriginalUrl();
				}
				title = currentItem.getTitle();
				fav = currentItem.getFavicon();
			} else {
				url = getWebView().getUrl();
				if ((url == null) && (webView != null)) {
					url = this.currentUrl;
				}
			}
		}

		if (this.tabStateListener != null) {
			this.tabStateListener.onUrlChanged(url, title);
			this.tabStateListener.onFaviconChanged(fav);
		}
	}

	public void updateProgress(boolean onlyProgress, int progress) {
		// A locked tab always reports a finished state change.
		if (this.locked) {
			onlyProgress = false;
			progress = 100;
		}

		boolean bUpdated = false;
		// Progress only rises within a load. For example, from 60 a report of 40 sends no state
		// change; with onlyProgress it still sends 60, because the listener gets loadProgress, not
		// the argument.
		if ((progress == 0) || (progress == 100)) {
			this.progressMark = 0;
			this.loadProgress = progress;
			bUpdated = true;
		} else if (this.loadProgress < progress) {
			bUpdated = true;
			this.loadProgress = progress;
		}

		if (tabStateListener != null) {
			if (onlyProgress) {
				this.tabStateListener.onProgressChanged(loadProgress);
			} else {
				if (!bUpdated)
					return;
				this.tabStateListener.onStateChanged(loadProgress);
			}
		}
	}

	public void notifyUrlTitle(String url, String title) {
		// Background tabs send nothing, so the address bar follows only the tab on screen.
		if ((this.tabStateListener != null) && (!isInBackground())) {
			String loadUrl = this.useOriginalUrl ? this.webView.getOriginalUrl() : url;
			this.tabStateListener
					.onUrlChanged(loadUrl, title);
			tabController.getDelegate().getMainController()
					.checkBookmarkState(webView.getUrl());
		}
	}

	public void setBackForwardListClient(IKWebBackForwardListClient client) {
		webView.setWebBackForwardListClient(client);
	}

	private void updateViewVisibility() {
		if (webView == null) {
			return;
		}
		// Home states always pause the web view and report the tab shown, whatever the shown flag.
		if (isHomeOrLastHome()) {
			webView.pauseTimers();
			tabController.getDelegate().getMainController().onTabShown(this);
		} else if (shown) {
			webView.resumeTimers();
			tabController.getDelegate().getMainController().onTabHidden(this);
		} else {
			webView.pauseTimers();
			tabController.getDelegate().getMainController().onTabShown(this);
		}
	}

	public boolean showInfoBar(InfoBar infoBar) {
		if ((webView == null) || (infoBar == null)) {
			return false;
		}
		InfoBarContainer infoBarContainer = null;
		MainController controller = tabController.getDelegate().getMainController();

		// Web pages use the view's own container. Home states use the home view's top container
		// and fail when there is none.
		if (!isHomeOrLastHome()) {
			infoBarContainer = webView.getInfobarContainer();
		} else {
			if (controller == null) {
				return false;
			}
			if (controller.getHomeView() == null) {
				return false;
			}
			infoBarContainer = controller.getHomeView()
					.getTopInfoBarContainer();
		}

		if (infoBarContainer == null) {
			return false;
		}

		// A save-password bar already held is closed on a later pass before the new bar takes its
		// place.
		scheduleInfoBarClose(this.infoBar);
		this.infoBar = infoBar;
		// A privacy-mode bar is refused when the container already shows one, yet it still becomes
		// the tab's held bar.
		if (this.infoBar.getType() == InfoBar.InfoBarType.PrivacyMode
				&& infoBarContainer
						.hasInfoBarOfType(InfoBar.InfoBarType.PrivacyMode)) {
			return false;
		}
		return infoBarContainer.addInfoBar(infoBar);
	}

	private void scheduleInfoBarClose(final InfoBar bar) {
		// Only save-password bars are closed, through a runnable posted to the view, which is
		// skipped if this tab's view is null when it runs.
		if ((bar == null) || (webView == null)) {
			return;
		}
		if (bar.getType() == InfoBar.InfoBarType.ConfirmSavePassword) {
			webView.post(new Runnable() {
				public void run() {
					if (webView != null) {
						bar.dismiss();
					}
				}
			});
		}
	}

	public void dismissInfoBars() {
		// With no held bar nothing happens, not even the bottom cleanup. A held night mode bar is
		// dropped but not dismissed.
		if (infoBar == null) {
			return;
		}
		if (webView != null && webView.getBottomInfobarContainer() != null) {
			webView.getBottomInfobarContainer().removeInfoBarsOfType(
					InfoBar.InfoBarType.ConfirmSavePassword);
		}
		if ((webView != null)
				&& (infoBar.getType() != InfoBar.InfoBarType.NightMode)) {
			infoBar.dismiss();
		}
		infoBar = null;
	}

	// 清除夜间模式解锁的状态条
	public void dismissNightModeBar() {
		// The held reference is dropped in every case, even when it was not a night mode bar and
		// so stays on screen.
		if ((infoBar != null && webView != null)
				&& (infoBar.getType() == InfoBar.InfoBarType.NightMode)) {
			infoBar.dismiss();
		}
		infoBar = null;
	}

	// 清除保存密码部分状态条
	public void dismissSavePasswordBars() {
		// Unlike dismissNightModeBar, a held bar of another type is kept.
		if (webView != null && webView.getBottomInfobarContainer() != null) {
			webView.getBottomInfobarContainer().removeInfoBarsOfType(
					InfoBar.InfoBarType.ConfirmSavePassword);
		}
		if (infoBar != null && webView != null
				&& infoBar.getType() == InfoBar.InfoBarType.ConfirmSavePassword) {
			infoBar.dismiss();
			infoBar = null;
		}
	}

	public boolean isMobileUa() {
		// Reads the global setting, not this view's own flag.
		return BrowserSettingsModel.getInstance().isWebViewMobileUa();
	}

	public void setMobileUserAgent(boolean userAgent) {
		webView.setMobileUserAgent(userAgent);
	}

	public void toggleMobileUserAgent(String curURL) {
		if (webView.getSettings() == null) {
			return;
		}

		// Flips the global setting's value. For example, with the setting on mobile, isUa becomes
		// false, the view gets the fixed desktop agent, and the report carries result 1. The
		// mobile case uses the agent captured at the last view swap plus the version.
		boolean isUa = !BrowserSettingsModel.getInstance().isWebViewMobileUa();
		webView.setMobileUserAgent(isUa);

		if (!isUa) {
			(webView.getSettings())
					.setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_3) AppleWebKit/537.75.14 (KHTML, like Gecko) Version/7.0.3 Safari/7046A194A ACHEETAHI/"
							+ AppEnvUtils.getVersionName());
		} else {
			webView.getSettings().setUserAgentString(
					this.userAgent + " ACHEETAHI/" + AppEnvUtils.getVersionName());
		}

		// The page then reloads: the original URL with text zoom mode 2, or currentUrl through
		// reloadOrLoad when the original URL is empty.
		if (TextUtils.isEmpty(this.webView.getOriginalUrl())) {
			webView.reloadOrLoad(currentUrl);
		} else {
			applyTextZoom(2);
			webView.loadUrl(this.webView.getOriginalUrl());
		}
		webView.setUrlFrom(urlFromType);

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("action1", "14");
		map.put("action2", "0");
		map.put("action3", "0");
		map.put("result", isUa ? "2" : "1");
		StatsReporter.report("xpbrowser_setting", map);
	}

	public void setInjectionObject(JsBridgeHandler injectionObject) {
		this.injectionObject = injectionObject;
	}

	/**
	 * Sets the text zoom mode on the settings of the current web view.
	 */
	public void applyTextZoom(int mode) {
		// A missing view, provider or settings object makes this do nothing.
		KWebView webView = getWebView();
		if (webView == null) {
			return;
		}

		IKWebViewProvider provider = webView.getProvider();
		if (provider == null) {
			return;
		}

		IKWebSettings setting = provider.getSettings();
		if (setting == null) {
			return;
		}

		setting.setTextZoom(mode);
	}

	/**
	 * This runs at most once per restored bundle, because the bundle is cleared at the end. It
	 * only runs while the tab is shown and has a view. Controller flags are restored first. Home
	 * states skip the back/forward list.
	 */
	public void restoreFromBundle() {
		if ((this.restoredState == null) || (this.webView == null)
				|| (isInBackground())) {
			return;
		}
		// The back/forward list comes from the nested tabbundle; the history flags are read from
		// the outer bundle.
		Bundle state = this.restoredState.getBundle("tabbundle");
		if (this.historyController != null) {
			this.historyController.restoreState(this.restoredState);
		}
		if (!isHomeOrLastHome()) {
			this.webView.restoreBackForwardList(state);
			// Progress restarts at zero for the restored page.
			updateProgress(true, 0);
		}
		this.restoredState = null;
	}

	public void loadStateFromBundle(Bundle instanceState) {
		// A bundle without tabbundle always means home, whatever homePage says. saveTo writes
		// homePage true for last-home tabs too, so they come back as home here;
		// HistoryController.restoreState can set last home afterwards from isEndHome.
		boolean isHomePage = instanceState.getBundle("tabbundle") == null ? true
				: instanceState.getBoolean("homePage", false);
		boolean isEndHome = instanceState.getBoolean("isEndHome", false);

		if (isHomePage) {
			setState(BrowserTab.PageState.STATE_HOME_PAGE);
		} else if (isEndHome) {
			setState(BrowserTab.PageState.STATE_LAST_HOME_PAGE);
		} else {
			setState(BrowserTab.PageState.STATE_WEB_PAGE);
		}

	}

	public boolean saveTo(TabState tabState) {
		// A tab still holding an unrestored bundle saves that bundle unchanged. Otherwise only a
		// view of type 16 can save; any other type, or a failed history save, clears the data and
		// returns false.
		KWebView webview = getCurrentWebView();
		if (webview == null) {
			return false;
		}

		Bundle stateBundle = getRestoredState();
		if (stateBundle != null) {
			setSavedState(stateBundle);
			tabState.setData(toTabData(stateBundle));
			return true;
		}

		Bundle bundle = new Bundle();
		int webviewtype = webview.getWebViewType();
		boolean canBackForward = false;
		if (webviewtype == 16) {
			canBackForward = saveBackForwardList(webview, bundle);
		}
		if (!canBackForward) {
			tabState.setData(null);
			return false;
		}
		bundle.putInt("webviewtype", webviewtype);
		// restoredState is null past this point, so the display URL and title come from the live
		// view.
		if (getDisplayUrl() != null) {
			bundle.putString("currentUrl", getDisplayUrl());
		}
		if (getDisplayTitle() != null) {
			bundle.putString("currentTitle", getDisplayTitle());
		}
		bundle.putBoolean("closeonexit", isCloseOnExit().booleanValue());
		if (getAppId() != null) {
			bundle.putString("appid", getAppId());
		}
		if (getOriginalUrl() != null) {
			bundle.putString("originalUrl", getOriginalUrl());
		}
		if (getParentTab() != null) {
			bundle.putInt("parentTab", tabController.indexOfTab(getParentTab()));
		}
		bundle.putBoolean("homePage", this.isHomeOrLastHome());
		bundle.putBoolean("HasDocumentLoaded", this.hasDocumentLoaded());
		bundle.putBoolean("isfromthirdapp", this.isUrlFromThirdApp());
		bundle.putBoolean("isPrivateBrowsing", this.isPrivateBrowsing());
		bundle.putBoolean("isMobileUA", this.isMobileUa());
		bundle.putString("userAgent", getUserAgentString());
		if (this.historyController != null) {
			this.historyController.saveState(bundle);
		}
		this.setSavedState(bundle);
		tabState.setData(toTabData(bundle));
		return true;
	}

	private TabData toTabData(Bundle bundle) {
		// Missing keys get defaults. For example, a bundle without homePage reads as a home tab
		// and one without isMobileUA as mobile; parentTab defaults to 0, the same value as a
		// parent at index 0.
		if (bundle == null)
			return null;
		TabData tabData = new SavedTab();
		tabData.setWebViewType(bundle.getInt("webviewtype", 16));
		tabData.setCurrentUrl(bundle.getString("currentUrl", ""));
		tabData.setCurrentTitle(bundle.getString("currentTitle", ""));
		tabData.setCloseOnExit(bundle.getBoolean("closeonexit", false));
		tabData.setAppId(bundle.getString("appid", ""));
		tabData.setOriginalUrl(bundle.getString("originalUrl", ""));
		tabData.setParentTab(bundle.getInt("parentTab", 0));
		tabData.setHomePage(bundle.getBoolean("homePage", true));
		tabData.setDocumentLoaded(bundle.getBoolean("HasDocumentLoaded", false));
		tabData.setFromThirdApp(bundle.getBoolean("isfromthirdapp", false));
		tabData.setPrivateBrowsing(bundle.getBoolean("isPrivateBrowsing", false));
		tabData.setMobileUa(bundle.getBoolean("isMobileUA", true));
		tabData.setUserAgent(bundle.getString("userAgent", ""));
		tabData.setHasEndHome(bundle.getBoolean("hasEndHome", false));
		tabData.setEndHome(bundle.getBoolean("isEndHome", false));
		tabData.setHistoryIndex(bundle.getInt("historyIndex", -1));
		Bundle historyBundle = bundle.getBundle("tabbundle");
		if (historyBundle == null) {
			tabData.setHistory((IWebViewHistory) null);
		} else {
			TabSessionState tabHistory = TabSessionState.restore(historyBundle);
			tabData.setHistory(tabHistory);
		}
		return tabData;
	}

	private boolean saveBackForwardList(KWebView webview, Bundle bundle) {
		// An empty or missing list still returns true but leaves out tabbundle, so the tab
		// restores as home. Only NoSuchMethodError is caught, and it is reported as false.
		if (webview == null || bundle == null)
			return false;

		try {
			Bundle tmpBundle = new Bundle();
			IKWebBackForwardList theList = webview.saveBackForwardList(tmpBundle);
			if (theList != null
					&& theList.getSize() > 0) {
				bundle.putBundle("tabbundle", tmpBundle);
			}

		} catch (NoSuchMethodError ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	private String getUserAgentString() {
		// Empty when there is no view or no settings.
		KWebView webview = getCurrentWebView();
		if (webview == null || (webview.getSettings() == null))
			return "";
		return webview.getSettings().getUserAgentString();
	}

	private String getSavedTitle() {
		// Falls back to the saved URL for an empty title, and caches the result in lastTitle.
		String title = null;
		if (this.restoredState != null) {
			title = this.restoredState.getString("currentTitle", "");
			if (TextUtils.isEmpty(title)) {
				title = this.restoredState.getString("currentUrl", "");
			}
			this.lastTitle = title;
		}
		return title;
	}

	private String getSavedUrl() {
		String str = null;
		if (this.restoredState != null) {
			str = this.restoredState.getString("currentUrl", "");
		}
		return str;
	}

	public boolean isSuspended() {
		return this.suspended;
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	public boolean isSuppressed() {
		return this.suppressed;
	}

	public void setSuppressed(boolean suppressed) {
		this.suppressed = suppressed;
	}

	public boolean isAlternate() {
		return this.alternate;
	}

	public void setAlternate(boolean alternate) {
		this.alternate = alternate;
	}

	public boolean onJsPrompt(String message, JsPromptResult result) {
		return this.webView.handleJsPrompt(message, result);
	}

	public static boolean writeToBundle(TabData tabData, Bundle bundle) {
		// The inverse of toTabData. When the history cannot be written, only the private, mobile
		// and agent keys go in; the result is true either way.
		boolean canWrite = writeHistoryToBundle(tabData, bundle);
		if (canWrite) {
			bundle.putInt("webviewtype", tabData.getWebViewType());
			bundle.putString("currentUrl", tabData.getCurrentUrl());
			bundle.putString("currentTitle", tabData.getCurrentTitle());
			bundle.putBoolean("closeonexit", tabData.isCloseOnExit());
			bundle.putString("appid", tabData.getAppId());
			bundle.putString("originalUrl", tabData.getOriginalUrl());
			bundle.putInt("parentTab", tabData.getParentTab());
			bundle.putBoolean("homePage", tabData.isHomePage());
			bundle.putBoolean("HasDocumentLoaded", tabData.hasDocumentLoaded());
			bundle.putBoolean("isfromthirdapp", tabData.isFromThirdApp());
			bundle.putBoolean("hasEndHome", tabData.hasEndHome());
			bundle.putBoolean("isEndHome", tabData.isEndHome());
			bundle.putInt("historyIndex", tabData.getHistoryIndex());
		}
		bundle.putBoolean("isPrivateBrowsing", tabData.isPrivateBrowsing());
		bundle.putBoolean("isMobileUA", tabData.isMobileUa());
		bundle.putString("userAgent", tabData.getUserAgent());

		return true;
	}

	private static boolean writeHistoryToBundle(TabData tabData, Bundle bundle) {
		// A null history counts as written, with nothing added; a history of any type other than
		// TabSessionState counts as failed.
		if (tabData == null || bundle == null)
			return false;
		IWebViewHistory history = tabData.getHistory();
		if (history != null) {
			if (history instanceof TabSessionState) {
				return ((TabSessionState) history).save(bundle);
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Applies the user agent for the history entry one step back or forward.
	 */
	private void navigateHistory(boolean bBack) {
		// Runs only while the view is in mobile mode. The list is read through a throwaway bundle,
		// then the neighbour is chosen. For example, index 2 of 5 going back gives item 1, whose
		// URL sets the agent; index 0 going back finds no item and leaves the agent alone.
		if (!webView.isMobileUserAgent()) {
			return;
		}
		Bundle outState = new Bundle();
		final IKWebBackForwardList forwardList = webView
				.saveBackForwardList(outState);
		if (forwardList == null)
			return;

		int currentIndex = forwardList.getCurrentIndex();
		int listSize = forwardList.getSize();
		if (currentIndex < 0 || currentIndex >= listSize) {
			return;
		}

		if (bBack) {
			currentIndex--;
		} else {
			currentIndex++;
		}

		if (currentIndex >= 0 && currentIndex < listSize) {
			IKWebHistoryItem item = forwardList.getItemAt(currentIndex);
			UserAgentManager.getInstance().applyUserAgent(webView,
					item.getUrl());
		} else {
			return;
		}
	}

	/**
	 * Keeps the last-home record: endHomeFlag says one exists, historyIndex is the view's list
	 * index taken when it was made, and inHomeTransition is true only while onLastHomeRequested
	 * runs.
	 */
	private final class HistoryController {
		public boolean endHomeFlag = false;
		public int historyIndex = -1;
		private boolean inHomeTransition = false;

		public HistoryController() {
		}

		public boolean isNotHome() {
			return !isHomeState();
		}

		/**
		 * Answers whether a forward move is possible. From home with a real original URL it goes
		 * back to the page; with a record, anywhere but last home; otherwise the view's own
		 * canGoForward decides. For example, home with original URL about:blank and no record
		 * falls through to canGoForward.
		 */
		public synchronized boolean canNavigateBack() {
			if (isHomeState()) {
				String originalUrl = BrowserTab.this.getOriginalUrl();
				BrowserLogger.debugFormat("devdbg",
						"original url : %s", originalUrl);
				if (isValidUrl(originalUrl)) {
					return true;
				}
			}
			if (endHomeFlag) {
				return !isLastHomeState()
						&& !inHomeTransition;
			} else if (isHomeState() && isValidUrl(BrowserTab.this.getOriginalUrl())) {
				return true;

			} else {
				if ((webView != null)) {
					return webView.canGoForward();
				}
			}
			return false;
		}

		public synchronized boolean tryGoBack() {
			// From last home, back returns to the web page and reports false. Otherwise a stalled
			// load counts as handled without moving; failing that, the view steps back, setting
			// restoreNeeded when the page being left is a blank marker.
			if (isLastHomeState() || inHomeTransition) {
				goToWebPage();
			} else {
				if (webView != null) {
					if (isStalledLoad()
							&& webView.getOriginalUrl() != null
							&& !webView.getOriginalUrl().equals("about:blank")) {
						return true;
					} else if (webView.canGoBack()) {
						navigateHistory(true);
						if (isBlankMarker(webView.getUrl()))
							setRestoreNeeded(true);
						webView.goBack();
						return true;
					}
				}
				// With nothing left, the listener hears onBackExhausted and the tab turns home
				// unless it came from another app. The result is false, and without a listener the
				// state is left as is.
				if (tabActionListener != null) {
					boolean isFromThirdApp = urlFromType == 2;
					tabActionListener.onBackExhausted(BrowserTab.this);
					if (!isFromThirdApp) {
						setState(BrowserTab.PageState.STATE_HOME_PAGE);
					}
				}
				return false;
			}
			return false;
		}

		public synchronized void handleBackPress() {
			// Performs the forward move that canNavigateBack allowed. With a record, home goes to
			// the web page, and a web page steps forward or, at the list's end, moves to last
			// home. Without a record, a web page steps forward when it can, and anything else goes
			// to the web page.
			if (!canNavigateBack()) {
				return;
			}
			if (endHomeFlag) {
				if (isHomeState()) {
					goToWebPage();
				} else if ((webView != null)) {
					if (webView.canGoForward()) {
						goForwardInWebView();
					} else {
						goToLastHome();
					}

				}
			} else {
				if ((webView != null) && (!isHomeState())
						&& (goForwardInWebView())) {
				} else {
					goToWebPage();
				}
			}
		}

		public synchronized void updateHistoryFrom(boolean storeCurrent) {
			// Only a store with a back/forward list sets the record, taking the list's current
			// index and moving to last home; every other call clears it, as each real URL load
			// does.
			if ((storeCurrent) && (webView != null)) {
				IKWebBackForwardList currentList = webView
						.getBackForwardList();
				if (currentList != null) {
					endHomeFlag = true;
					historyIndex = currentList.getCurrentIndex();
					goToLastHome();
				} else {
					endHomeFlag = false;
					historyIndex = -1;
				}
			} else {
				endHomeFlag = false;
				historyIndex = -1;
			}
		}

		public synchronized boolean isLastHomeState() {
			return state == BrowserTab.PageState.STATE_LAST_HOME_PAGE;
		}

		public synchronized boolean isHomeState() {
			return state == BrowserTab.PageState.STATE_HOME_PAGE;
		}

		public synchronized int getHistoryIndex() {
			return this.historyIndex;
		}

		public synchronized void saveState(Bundle outState) {
			if (outState == null) {
				return;
			}
			outState.putBoolean("hasEndHome", endHomeFlag);
			// Also true while the last-home transition is under way.
			outState.putBoolean("isEndHome",
					isLastHomeState() || inHomeTransition);
			outState.putInt("historyIndex", getHistoryIndex());
		}

		public void restoreState(Bundle savedInstanceState) {
			if (savedInstanceState == null) {
				return;
			}
			endHomeFlag = savedInstanceState.getBoolean("hasEndHome", false);
			historyIndex = savedInstanceState.getInt("historyIndex", -1);
			// The state field is written directly, so no visibility callbacks fire; isEndHome
			// false keeps the current state.
			if (savedInstanceState.getBoolean("isEndHome", false)) {
				state = BrowserTab.PageState.STATE_LAST_HOME_PAGE;
			}
		}

		private void goToLastHome() {
			// The flag is true only during the listener call, so canNavigateBack and tryGoBack
			// called from inside it see the last-home case. tabActionListener must be set.
			inHomeTransition = true;
			tabActionListener.onLastHomeRequested(BrowserTab.this);
			inHomeTransition = false;
			setState(PageState.STATE_LAST_HOME_PAGE);
		}

		private void goToWebPage() {
			// Without a listener nothing changes, the state included.
			if (tabActionListener != null) {
				setReloadPending(false);
				tabActionListener.onWebPageRequested(BrowserTab.this);
				setState(PageState.STATE_WEB_PAGE);
			}
		}

		private boolean goForwardInWebView() {
			// The agent for the next entry is set before the view moves forward.
			if (webView.canGoForward()) {
				navigateHistory(false);
				webView.goForward();
				return true;
			}
			return false;
		}
	}

	/**
	 * Matches about:blank anywhere in the URL, while isValidUrl rejects only the exact string.
	 */
	private boolean isBlankMarker(String url) {
		return url != null && url.contains("about:blank");
	}

	private boolean isValidUrl(String url) {
		return !TextUtils.isEmpty(url)
				&& !"about:blank".equals(url);
	}

	public InfoBarContainer getInfoBarContainer() {
		// Returns the home view's bottom container whatever the tab's state; any missing link
		// gives null.
		if (tabController == null) {
			return null;
		}
		KTabController.Delegate delegate = tabController.getDelegate();
		if (delegate == null) {
			return null;
		}
		MainController mainController = delegate.getMainController();
		if (mainController == null) {
			return null;
		}

		HomePresenter homeView = mainController.getHomeView();
		if (homeView == null) {
			return null;
		} else {
			return homeView.getBottomInfoBarContainer();
		}
	}

	public void setUseOriginalUrl(boolean use) {
		this.useOriginalUrl = use;
	}

	public static void dismissSavePasswordOnUiThread() {
		// Static, so any thread can call it. The tab cleared is the one current when the runnable
		// runs, not when it was posted.
		ThreadUtils.postOnUiThread(new Runnable() {

			@Override
			public void run() {
				MainController controller = BrowserActivity.getInstance()
						.getController();
				if (controller != null) {
					BrowserTab curTab = controller.getTabController()
							.getCurrentTab();
					if (curTab != null) {
						curTab.dismissSavePasswordBars();
					}
				}
			}
		});
	}

	// Members under the names MainController and the clients call.

	private boolean attached;

	/**
	 * canGoBack tests for a forward step (see HistoryController.canNavigateBack).
	 */
	public boolean canGoForward() {
		return canGoBack();
	}

	/**
	 * False when nothing was left to go back to.
	 */
	public boolean goBack() {
		return isNavigationAvailable();
	}

	public void goForward() {
		resetNavigation();
	}

	public void goHome() {
		tabController.showHome(this);
	}

	/**
	 * Loads address into this tab; the flags are loadEntry's, in its order.
	 */
	public void load(WebAddress address, boolean ignoreForward, boolean newTab,
			boolean privateMode, boolean loadDataDirect) {
		loadEntry(address, ignoreForward, newTab, privateMode, loadDataDirect);
	}

	/**
	 * As load, for a tab that takes over from another: it also takes that tab's page state.
	 */
	public void load(WebAddress address, boolean ignoreForward, boolean newTab,
			PageState navigationState, boolean privateMode, boolean loadDataDirect) {
		loadEntry(address, ignoreForward, newTab, privateMode, loadDataDirect);
		// Null or STATE_NONE keeps the state that loadEntry left.
		if (navigationState != null && navigationState != PageState.STATE_NONE) {
			setState(navigationState);
		}
	}

	public PageState getPageState() {
		return getState();
	}

	public PageState getNavigationState() {
		return getState();
	}

	public String getTitle() {
		return getDisplayTitle();
	}

	public String getUrl() {
		return getDisplayUrl();
	}

	public String getLoadUrl() {
		return getOriginalUrl();
	}

	public boolean isIncognito() {
		return isPrivateBrowsing();
	}

	public boolean hasParentTab() {
		return getParentTab() != null;
	}

	public Object getHomeState() {
		return getTag();
	}

	public void setHomeState(Object state) {
		setTag(state);
	}

	public void toggleUserAgent(String url) {
		toggleMobileUserAgent(url);
	}

	public boolean isOpenedByExternalApp() {
		return isUrlFromThirdApp();
	}

	public void setOpenedByExternalApp(boolean external) {
		setUrlFromThirdApp(external);
	}

	/**
	 * A URL typed in the address bar also goes into the search history once it loads.
	 */
	public void setFromInput(boolean fromInput) {
		setNeedsHomeShortcut(fromInput);
	}

	public void updateState() {
		applyTabSettings();
	}

	/**
	 * onHidden is the hiding step and onShown the showing one (see the shown flag).
	 */
	public void onPause() {
		onHidden();
	}

	public void onResume() {
		onShown();
	}

	/**
	 * A tab no longer held by the tab controller is on its way out.
	 */
	public boolean isClosing() {
		return tabController.indexOfTab(this) < 0;
	}

	/**
	 * Tabs cannot be pinned in this browser.
	 */
	public boolean isPinned() {
		return false;
	}

	public boolean isAttached() {
		return attached;
	}

	public void setAttached(boolean attached) {
		this.attached = attached;
	}

	/**
	 * The controller tells the tab these three, but nothing in the tab acts on them.
	 */
	public void setKeepHistory(boolean keep) {
	}

	public void setNeedClearForward(boolean clear) {
	}

	public void setSilent(boolean silent) {
	}

	/**
	 * A stopped page counts as loaded, so the progress bar finishes.
	 */
	public void setStopped(boolean stopped) {
		if (stopped) {
			updateProgress(false, 100);
		}
	}

	/**
	 * The tab was opened by the copy-to-open helper; nothing in the tab depends on it.
	 */
	public void markFromHelper() {
	}

	public void onNewWindowOpened() {
	}

	/**
	 * The home page is on screen: the tab is a home tab now, and the page's info bars do not
	 * stay over it.
	 */
	public void onShowHomePage() {
		tabController.showHome(this);
		dismissInfoBars();
	}

	/**
	 * The back command does the navigation; the key itself needs nothing from the tab.
	 */
	public void onBackKey() {
	}

	/**
	 * Before the screen goes: the progress ends at progress and no listener hears from the tab
	 * any more. With destroyView the tab's views are torn down too.
	 */
	public void release(boolean destroyView, int progress) {
		// The final progress goes out while the listener is still set. A value other than 0 or 100
		// below the current progress sends nothing, and a locked tab sends 100.
		updateProgress(false, progress);
		setTabStateListener(null);
		if (destroyView && webView != null) {
			webView.destroy();
		}
	}

	/**
	 * The listener has no callbacks, so there is nothing to keep.
	 */
	public void setWebViewListener(WebViewListener listener) {
	}

	/**
	 * STATE_NONE is the starting state. STATE_LAST_HOME_PAGE is entered through the history
	 * controller's last-home move and left by going back to the web page.
	 */
	public static enum PageState {
		STATE_NONE, STATE_HOME_PAGE, STATE_WEB_PAGE, STATE_LAST_HOME_PAGE;

		private PageState() {
		}
	}
}
