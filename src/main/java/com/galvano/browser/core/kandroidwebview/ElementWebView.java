/*
 * Extends the platform WebView for a browser tab. It routes page events through a client bridge
 * that resets per-page ad-block state, opens some link clicks in a new tab, and spots video
 * resources to offer as downloads in the address bar. After a page finishes it injects scripts: a
 * click hook on video tags, ad hiding from a per-domain rule looked up on a shared background
 * thread, and helper scripts. Scroll and resume timestamps collected while browsing feed a usage
 * report sent from onPause. Tab-level actions go out through the tab callback, so setTabCallBack
 * must be called before pause, link opening or the blank-page notice.
 */
package com.galvano.browser.core.kandroidwebview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.galvano.browser.BrowserTab;
import com.galvano.browser.EngineController;
import com.galvano.browser.MainController;
import com.galvano.browser.StatsReporter;
import com.galvano.browser.base.ReflectionHooks;
import com.galvano.browser.core.apis.IKOnScrollChangedListener;
import com.galvano.browser.core.apis.IKWebViewClient;
import com.galvano.browser.facebook.FacebookImageHelper;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.stats.DownloadTracker;
import com.galvano.browser.task.TaskExecutor;
import com.galvano.browser.utils.AssureUtil;
import com.galvano.browser.utils.FileExtensionUtil;
import com.galvano.browser.utils.UrlPolicy;
import com.galvano.browser.float_video.FloatVideoHelper;
import com.galvano.browser.view.impl.AddressBar;
import com.galvano.browser.view.impl.DownloadInfo;
import com.galvano.browser.log.DebugLog;
import com.galvano.download_refactor.handler.FetchUrlMimeType;
import antivirus.privatebrowsing.adblock.AdblockState;
import kk.cc.antivirus.privatebrowsing.customadblock.AdBlockDatabaseHelper;
import kk.cc.antivirus.privatebrowsing.customadblock.AdBlockScriptLoader;
import kk.cc.antivirus.privatebrowsing.customadblock.CustomAdBlockInterface;
import kk.cc.antivirus.privatebrowsing.jsengine.JsInterfaceGuard;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.chromium.base.ApiCompatibilityUtils;
import org.chromium.base.ThreadUtils;

/**
 * One instance backs one tab. The destroyed flag, set first in destroy, makes scroll handling
 * return early and touch events be consumed without reaching the page.
 */
public class ElementWebView extends WebView {

	private JsInterfaceGuard pageTracker;

	/**
	 * A listener returning true stops the event before WebView's own touch handling runs; it is
	 * only asked when the view is not destroyed.
	 */
	public interface IKOnTouchEventListener {

		/**
		 * Notify user has touched the ElementWebView
		 *
		 * @param wv
		 *            the ElementWebView has been touched.
		 * @param event
		 *            the touch event
		 * @return whether the event is consumed
		 */
		boolean onTouchEvent(ElementWebView wv, MotionEvent event);
	}

	private IKOnScrollChangedListener scrollListener;
	private IKOnTouchEventListener touchListener;

	/**
	 * Hosts matched by plain substring anywhere in a URL; a match on either the current or the
	 * target URL keeps a link out of the open-in-new-tab path.
	 */
	private static final ArrayList<String> allowedHosts = new ArrayList<String>() {
		{
			add("yun.baidu.com");
		}
	};

	/**
	 * URL fragments that stop handleDownload early, so no download prompt is shown for these
	 * stream requests.
	 */
	public static final String[] videoPlaybackUrls = {
			"drive.google.com/videoplayback?",
			"docs.google.com/videoplayback?",
			"googlevideo.com/videoplayback?"
	};

	/**
	 * Substring list checked against a finished page's URL; a match skips the ad-hiding pass for
	 * that page.
	 */
	private static String[] adHosts = {
			"xhamster.com"
	};

	/**
	 * Returns true when any listed host appears anywhere in the URL, not only in the host part; an
	 * empty or null URL gives false.
	 */
	private static boolean isAllowedHost(String url) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}

		boolean result = false;
		for (String allowedHost : allowedHosts) {
			if (url.contains(allowedHost)) {
				result = true;
			}
		}
		return result;
	}

	private boolean destroyed;
	
	/**
	 * Set on resume and on each page start; onPause measures time on the page from it.
	 */
	private long lastResumeTime = 0;
	/**
	 * Content height multiplied by zoom scale, refreshed on scroll and page finish; the
	 * denominator of the scroll percentage in onPause.
	 */
	private float contentHeight = 0;
	
	private float lastScrollY = 0;
	/**
	 * The largest vertical scroll offset seen so far. It is never reset here, so it spans every
	 * page shown since the view was created.
	 */
	private float maxScrollY = 0;
	private float maxHeight = 0;
	private String lastPageUrl = "about:blank";
	
	/**
	 * When non-null, getUrl returns this instead of the real URL. loadMhtUrl sets it for archives
	 * loaded as data, and onPageStarted clears it for any other URL.
	 */
	private String overrideUrl = null;

	public ElementWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initSettings();
		destroyed = false;
		adblockerState = new AdblockState();
	}

	/**
	 * Runs on the UI thread because the address bar is touched; it quietly does nothing when there
	 * is no controller, current tab or address bar. The referer argument is accepted but not
	 * passed on.
	 */
	void showVideoPrompt(final String url, final String mime,
						 final long size, final String name, final String referer) {

		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MainController controller = BrowserActivity.getInstance().getController();
				if (null != controller) {
					BrowserTab tab = controller.getTabController().getCurrentTab();
					AddressBar addressBar = controller.getAddressBar();
					if (tab != null && addressBar != null) {
						DownloadInfo info = new DownloadInfo(true, true, url,
								mime, size, name);
						addressBar.setTabSettings(tab, info);
						addressBar.updateDownloadButton(tab, 1);
						DownloadTracker.report(DownloadTracker.SNIFFED_VIDEO);
					}
				}
			}
		});
	}

	/**
	 * Only absolute http or https URLs go on to the sniffing policy, and the fragment list above
	 * can still drop them. The request's cookies go along to the MIME fetch, and the page URL is
	 * captured now as referer because the result arrives later.
	 */
	private void handleDownload(final String url, final String mimeType) {
		if (null == url || url.contains("youtube")
				|| (!url.startsWith("http://") && !url.startsWith("https://"))) {
			return;
		}

		Context ctx = BrowserActivity.getInstance().getController()
				.getContext2();
		if (!UrlPolicy.shouldSniff(ctx, url, getUrl())) {
			return;
		}

		for(String playbackUrl : videoPlaybackUrls) {
			if (url.indexOf(playbackUrl) >= 0) {
				return;
			}
		}

		String cookies = EngineController.getInstance()
				.getCoreEnv().getCookieManager().getCookie(url);
		final String referer = getUrl();

		FetchUrlMimeType.start(url, cookies, "", "",
				new FetchUrlMimeType.Callback() {

					@Override
					public void onResult(String sniffUrl, String mime,
								  String name, long size) {
						// Unknown sizes (negative) are allowed, but known small bodies are
						// dropped: a size of 5000 is ignored, while -1 or 20000 shows the prompt.
						boolean sizeOk = size > 10000 || size < 0;

						if (!sizeOk) {
							return;
						}
						showVideoPrompt(url, mime, size, name, referer);
					}
				});
	}

	/**
	 * Called from the constructor, so every instance gets the bridges, settings wrapper and
	 * main-thread handler before any page loads.
	 */
	public void initSettings() {
		// Removes the platform's legacy search-box bridge name so pages cannot call it.
		removeJavascriptInterface("searchBoxJavaBridge_");
		addJavascriptInterface(new CustomAdBlockInterface(this), "customAdblock");
		FacebookImageHelper.addImageUrlInterface(this);
		// The DOWNLOADVIDEO bridge is only added on API 19 and up, matching the API check in
		// onPageFinished that injects the script calling it.
		if (Build.VERSION.SDK_INT >= 19) {
			addJavascriptInterface(new Object() {
				@JavascriptInterface
				public void download(final String url) {
					ThreadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							handleDownload(url, "");
						}
					});
				}
			}, "DOWNLOADVIDEO");

			addJavascriptInterface(new FloatVideoHelper.ReportBridge(this), "cmFloatVideoReporter");
		}

		// Created after the bridges are registered; the same guard later checks each finished page
		// in onPageFinished.
		pageTracker = new JsInterfaceGuard(BrowserActivity.getInstance().getController(), this);
		pageTracker.checkSecurity();

		if (BrowserSettingsModel.getInstance().isNightMode()) {
			setBackgroundColor(Color.parseColor("#000000"));
		}
		final WebSettings settings = getSettings();
		ApiCompatibilityUtils.setPageCacheCapacity(settings, getContext());
		ApiCompatibilityUtils.setProperty(settings, "use_minimal_memory", "false");
		settings.setDisplayZoomControls(false);
		settings.setTextZoom(BrowserSettingsModel.getInstance().getPageFontSize());
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// The wrapper is registered with the settings model below and unregistered in finalize;
		// private-browsing state is read through it.
		elementSettings = new WebSettingsWrapper(settings);
		// When the mobile user-agent setting is off, a fixed desktop user agent replaces the
		// default one.
		if (!BrowserSettingsModel.getInstance().isWebViewMobileUa()) {
			getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_3) "
					+ "AppleWebKit/537.75.14 (KHTML, "
					+ "like Gecko) Version/7.0.3 Safari/7046A194A ACHEETAHI/1");
		}

		BrowserSettingsModel.getInstance().registerSettings(elementSettings);
		ensureHandler();
	}
	
	public void loadBlankPage() {
		loadUrl("about:blank");
	}

	/**
	 * Reads the whole file as text. The stream is closed only on success; an IOException from
	 * reading goes to the caller.
	 */
	private String readFile(String filename) throws IOException {
		File file = new File(filename);
		InputStream fin = new FileInputStream(file);
		String ret = readStream(fin);
		fin.close();
		return ret;
	}

	/**
	 * Every line, the last one included, gets a trailing newline, so a two-line input "a\nb" comes
	 * back as "a\nb\n". Line separators become plain newlines, and the stream is closed through
	 * the reader.
	 */
	public String readStream(InputStream is) throws IOException {
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
		StringBuilder stringBuilder = new StringBuilder();
		String line;
		while (( line = bufferedReader.readLine()) != null ) {
			stringBuilder.append(line).append("\n");
		}
		bufferedReader.close();
		return stringBuilder.toString();
	}

	private static String escapeJsString(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c < 0x20 || c > 0x7e || c == '\\' || c == '\'' || c == '"'
					|| c == '<' || c == '>' || c == '&') {
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public void setNetworkAvailable(final boolean networkUp) {
		TaskExecutor.post(0, new Runnable() {
			@Override
			public void run() {
				try {
					ElementWebView.super.setNetworkAvailable(networkUp);
				}
				catch (NullPointerException e) {}
			}});
	}

	@Override
	public void loadUrl(String url) {
		if (null != url) {
			if (isMhtUrl(url)) {
				loadMhtUrl(url);
			} else {
				super.loadUrl(url);
			}
			if (DebugLog.debugEnabled) {
				if(!url.startsWith("javascript") && !url.equals("about:blank")) {
					Log.d("WebViewProfiling", "loadUrl " + url);
				}
			}
		}
	}

	private boolean isMhtUrl(String url) {
		return !TextUtils.isEmpty(url) && (url.startsWith("file://") || url.startsWith("/storage")) && url.endsWith(".mht");
	}

	private void loadMhtUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			try {
				int index = url.indexOf("/storage");
				if (index > -1) {
					url = url.substring(index, url.length());
				}
				String content = readFile(url);
				String fakeMhtUrl = "file:///offline_pages/fake_root.mht";
				overrideUrl = fakeMhtUrl;
				super.loadDataWithBaseURL(fakeMhtUrl, content, "application/x-webarchive-xml", "UTF-8", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			super.loadUrl(url.startsWith("/storage") ? "file://" + url : url);
		}
	}

	/**
	 * Shared by all instances and created once in startHandlerThread; it runs the domain rule
	 * lookup for ad hiding off the main thread.
	 */
	private static Handler threadHandler;

	/**
	 * Runs on the main looper and turns the two message codes into tab callback calls. Each sender
	 * removes its pending message before posting, so at most one of each kind is queued.
	 */
	private class MessageHandler extends Handler {
		public MessageHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
				case MSG_NOTIFY_TAB_ATTACHED:
					notifyTabAttached();
					break;
				case MSG_OPEN_IN_TAB:
					openInTab((String) msg.obj);
					break;
			}
		}
	}

	/**
	 * The background thread is started once per process. The later ensureHandler call also covers
	 * the per-instance main-thread handler.
	 */
	protected void startHandlerThread() {
		if (null == threadHandler) {
			final HandlerThread thread = new HandlerThread("thread_ElementWebView");
			thread.start();
			threadHandler = new Handler(thread.getLooper());
		}
		ensureHandler();
	}

	private void ensureHandler() {
		if (messageHandler == null) {
			messageHandler = new MessageHandler(Looper.getMainLooper());
		}
	}

	/**
	 * A link counts as shareable when it is a non-blank web URL, differs from the current page,
	 * and neither URL matches the allowed-host list.
	 */
	private boolean isShareableUrl(String url) {
		return !TextUtils.isEmpty(url)
				&& !TextUtils.equals("about:blank", url)
				&& Patterns.WEB_URL.matcher(url).matches()
				&& !TextUtils.equals(getUrl(), url)
				&& !isAllowedHost(getUrl()) && !isAllowedHost(url);
	}

	/**
	 * Exceptions from the super call are logged and swallowed, so a resize never throws out of
	 * layout.
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		try {
			super.onSizeChanged(w, h, oldw, oldh);
		} catch (Exception e) {
			DebugLog.log("ElementWebView", e.toString());
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public void addJavascriptInterface(Object object, String name) {
		super.addJavascriptInterface(object, name);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		if (destroyed) {
			return;
		}
		// These metrics are refreshed before listeners run. onPause reads them for the scroll
		// pixel and percentage figures.
		contentHeight = getContentHeight() * getScale();
		maxScrollY = Math.max(maxScrollY, getScrollY());
		lastScrollY = getScrollY();
		maxHeight = Math.max(maxHeight, getHeight());
		
		super.onScrollChanged(l, t, oldl, oldt);
		
		if (null != scrollListener) {
			scrollListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}

	/**
	 * Index 0 holds the Y coordinate and index 1 holds X of the last touch. The getter returns
	 * this same array, so callers see later touches.
	 */
	private int [] touchLocation = new int [] { 0, 0 };

	public int[] getTouchLocation() {
		return touchLocation;
	}

	public void resetTouchLocation() {
		touchLocation[0] = 0;
		touchLocation[1] = 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Runs before the destroyed check, so the save-password prompt is dismissed and the
		// location recorded even for a destroyed view.
		BrowserTab.dismissSavePasswordOnUiThread();
		touchLocation[0] = (int) event.getY();
		touchLocation[1] = (int) event.getX();
		if (destroyed) {
			return true;
		}
		if (null != touchListener && touchListener.onTouchEvent(this, event))
			return true;
		return super.onTouchEvent(event);
	}

	@Override
	public void destroy() {
		// Marks the view destroyed first, then swaps in inert clients, detaches from the parent
		// and clears queued messages, so no callback or posted message reaches a half-torn-down
		// view. Any exception is printed, not thrown.
		try {
			Log.d("ElementWebView", "destroy");

			destroyed = true;
			ReflectionHooks.clearWebViewCallbacks(this);
			setWebChromeClient(null);
			setWebViewClient(new WebViewClientBridge(new DefaultKWebViewClient()));
			if (null != getParent()) {
				((ViewGroup) getParent()).removeView(this);
			}

			messageHandler.removeCallbacksAndMessages(null);

			super.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setOnScrollChangedListener(IKOnScrollChangedListener l) {
		scrollListener = l;
	}

	public void setOnTouchEventListener(IKOnTouchEventListener l) {
		touchListener = l;
	}

	@Override
	public boolean canGoBack() {
		// Asks whether two steps back exist, so a view with only one history entry behind the
		// current page reports that it cannot go back.
		return super.canGoBackOrForward(-2);
	}

	private int index;

	public void setIndex(int i) {
		index = i;
	}

	private EventBus getEventBus() {
        return BrowserActivity.getInstance().getController().getEventBus();
	}

	public void setKWebViewClient(final IKWebViewClient client) {
		// Wraps the given client; each override here calls the wrapped behavior and adds the
		// browser's own handling.
		setWebViewClient(new WebViewClientBridge(client) {
			@Override
			public void onPageStarted(WebView webview, String url, Bitmap favicon) {
				super.onPageStarted(webview, url, favicon);
				if (url == null) {
					return;
				}
				// Only the fixed archive base keeps the override, so any real navigation makes
				// getUrl report the actual URL again.
				if (!url.equals("file:///offline_pages/fake_root.mht")) {
					ElementWebView.this.overrideUrl = null;
				}
				// Ad-block state is reset per page and marked loading with the new URL before the
				// page-started event is posted, so subscribers see fresh state.
				adblockerState.reset();
				adblockerState.url = url;
				adblockerState.pageLoading = true;
				
				MainController controller = BrowserActivity.getInstance().getController();
				if (null != controller) {
					AddressBar addressBar = controller.getAddressBar();
					if (null != addressBar && addressBar.isDownloadLayoutVisible()) {
						addressBar.setAddressBarDownloadLayoutVisibility(View.GONE);
					}
				}

				if (getEventBus() != null) {
					getEventBus().post(new com.galvano.browser.event.PageStartedEvent(webview, url));
				}

				UrlPolicy.shouldSniff((Context) null, "", "");

				// Starts the browsing-time window over for each new page.
				lastResumeTime = System.currentTimeMillis();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// When the wrapped client leaves the load alone and the hit test has an extra (the
				// tapped link or image URL), a shareable URL is sent to openInTab through the
				// main-thread handler. Returning true keeps this view from navigating.
				if (!super.shouldOverrideUrlLoading(view, url)) {
					if (getHitTestResult() != null
							&& getHitTestResult().getExtra() != null
							&& isShareableUrl(url)) {
						messageHandler.removeMessages(MSG_OPEN_IN_TAB);
						messageHandler.obtainMessage(MSG_OPEN_IN_TAB, url).sendToTarget();
						return true;
					}

					return false;

				} else {
					return true;
				}
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);

				// Sniffing only runs on KitKat and up, because playSwfVideo needs
				// evaluateJavascript.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					return;
				}

				if (url.contains("youtube")) {
					return;
				}

				// The MIME type is looked up in order: the file extension of the rewritten URL,
				// then a "mime" query parameter on hierarchical URIs, then a host-specific guess.
				// If all three give null the resource is ignored.
				String urlTmp = rewriteUrl(url);
				MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
				String mimeType = mimeTypeMap.getMimeTypeFromExtension(FileExtensionUtil
						.getExtension(urlTmp));

				if (null == mimeType && !Uri.parse(url).isOpaque()) {
					mimeType = Uri.parse(url).getQueryParameter("mime");
				}

				if (null == mimeType) {
					mimeType = guessMimeType(url);
					if (null == mimeType) {
						return;
					}
				}

				if (playSwfVideo(view, url, mimeType)) {
					return;
				}

				if (UrlPolicy.isVideoType(url, mimeType)) {
					handleDownload(url, mimeType);
				}
			}

			// Returns video/mp4 only for a fixed host when the URL ends in "__mp4"; every other
			// URL gives null.
			private String guessMimeType(String url) {
				if (url.contains("spankbang.com") && url.endsWith("__mp4")) {
					return "video/mp4";
				}
				return null;
			}

			// For one fixed host, "/?" becomes "?" so the extension before the query can be found;
			// the rewritten URL is used only for the extension lookup.
			private String rewriteUrl(String url) {
				if (url.contains("bravotube.net")) {
					return url.replace("/?", "?");
				}
				return url;
			}

			// Returns false, so the caller goes on to the video-type check, when the type is
			// already video or the URL is not a .swf. Otherwise it reports the resource as handled
			// and asks the page for the declared type of a source element whose src equals the
			// URL, and that type is what handleDownload receives.
			private boolean playSwfVideo(final WebView view, final String url, String mimeType) {
				if (UrlPolicy.isVideoType(url, mimeType) || !url.endsWith(".swf")) {
					return false;
				}
				ThreadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String script = "(function(videoUrl){"
								+ "var videos=document.getElementsByTagName('video');"
								+ "var videoType='';"
								+ "for(var i=0;i<videos.length;i++){"
								+ "if(videos[i].currentSrc==videoUrl){"
								+ "var sourceList=videos[i].getElementsByTagName('source');"
								+ "for(var j=0;j<sourceList.length;j++){"
								+ "if(sourceList[j].src==videoUrl){"
								+ "videoType=sourceList[j].type;"
								+ "break;}}\n"
								+ "break;}}\n"
								+ "return videoType;})('"
								+ escapeJsString(url) + "');";

						view.evaluateJavascript(script, new ValueCallback() {
							@Override
							public void onReceiveValue(Object o) {
								onTypeReceived((String)o);
							}

							public void onTypeReceived(String type) {
								// evaluateJavascript delivers the result as a JSON string, so a
								// result of "\"video/mp4\"" becomes video/mp4. An empty type means
								// no matching video or source was found.
								type = type.replace("\"", "");
								if (type.isEmpty()) {
									return;
								}
								handleDownload(url, type);
							}
						});;
					}
				});
				return true;
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				WebResourceResponse r = FloatVideoHelper.interceptRequest(view, url);
				return null != r ? r : super.shouldInterceptRequest(view, url);
			}

			@Override
			public void onPageFinished(final WebView view, final String url) {
				// A finished blank page moves forward in history and posts the tab-attached
				// message, which calls the tab callback's onWebViewClosed.
				lastPageUrl = url;
				
				if (TextUtils.equals(url, "about:blank")) {
					goForward();
					messageHandler.removeMessages(MSG_NOTIFY_TAB_ATTACHED);
					messageHandler.obtainMessage(MSG_NOTIFY_TAB_ATTACHED).sendToTarget();
				}
				super.onPageFinished(view, url);

				contentHeight = getContentHeight() * getScale();
				maxScrollY = Math.max(maxScrollY, getScrollY());
				lastScrollY = getScrollY();
				maxHeight = Math.max(maxHeight, getHeight());
				
				// Defines a click handler that passes the clicked video's current source to the
				// DOWNLOADVIDEO bridge. The handler is rebound on every DOM subtree change, and
				// removing it first keeps one listener per video.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					if (null != url && !url.contains("youtube")) {
						loadUrl("javascript:function onVideoTagClicked(event){"
								+ "	DOWNLOADVIDEO.download(event.target.currentSrc);"
								+ "}"
								+ "function onDOMSubtreeModifiedListener() {"
								+ "	var videos = document.getElementsByTagName('video');"
								+ "	if(videos){"
								+ "		for(var i=0;i<videos.length;i++){"
								+ "			var video = videos[i];"
								+ "			video.removeEventListener ('click', onVideoTagClicked, false);"
								+ "			video.addEventListener('click', onVideoTagClicked, false);"
								+ "		}"
								+ "	}"
								+ "	}"
								+ "document.addEventListener('DOMSubtreeModified', onDOMSubtreeModifiedListener, false);"
								+ "onDOMSubtreeModifiedListener();");
					}
				}

				FacebookImageHelper.hideFacebookPlaceholders(ElementWebView.this, url);
				FloatVideoHelper.inject(view, url);
				pageTracker.checkWebView(view, url);
				// The rest runs only when the finished URL matches the view's current URL, which
				// skips callbacks for frames or pages that are no longer shown.
				if (url.equals(ElementWebView.this.getUrl())) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							// The ad-block check runs on the main looper. The domain lookup then
							// moves to the shared background thread, and hideAds brings the result
							// back to the main-thread handler to run script.
							if(!containsAdHost(url)
									&& BrowserActivity.getInstance().getController()
									.isAdBlockEnabled()) {
								startHandlerThread();
								threadHandler.post(new Runnable() {
									@Override
									public void run() {
										String domain = null;
										try {
											domain = com.google.common.net.InternetDomainName.from(new URI(url).getHost())
													.topPrivateDomain().toString();
										} catch (Exception ignored) {
										}

										if (domain != null) {
											AdBlockDatabaseHelper helper = AdBlockDatabaseHelper.getInstance();
											String domainId = helper.getRule(domain);
											hideAds(view, url, domainId);
										}

									}
								});
							}
						}
					});
					if (BrowserActivity.getInstance().getController() != null) {
						showYoutubePrompt(getUrl());
					}
				}
			}

			// A non-empty rule id runs the page's hideAd call with that id in brackets, followed
			// by the loaded hide script. With no rule, an AdblockCheckEvent carrying the shared
			// ad-block state is posted instead.
			private void hideAds(final WebView view, final String url, final String domainId) {
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 过滤广告特殊处理
                        if (domainId != null && domainId.length() > 0) {
                            loadUrl("javascript:"
                                    + "hideAd('["
                                    + domainId
                                    + "]');"
                                    + AdBlockScriptLoader.getInstance().hideScript);
                        } else if (getEventBus() != null) {
                            getEventBus().post(
                                    new com.galvano.browser.event.AdblockCheckEvent(view, url, adblockerState));
                        }
                    }
                });
			}

			// Waits 200 ms, then checks that the current URL is still on the checked host. A watch
			// page fills the address bar's download info with its URL and sets button state 2; any
			// other page on that host clears the info but keeps state 2.
			private void showYoutubePrompt(final String url) {
				if (!TextUtils.isEmpty(url) && url.contains("youtube.com") && null != messageHandler) {
					messageHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							String currentUrl = getUrl();
							if (TextUtils.isEmpty(currentUrl) || !currentUrl.contains("youtube.com")) {
								return;
							}
							MainController controller = BrowserActivity.getInstance().getController();
							if (controller == null) {
								return;
							}
							AddressBar addressBar = controller.getAddressBar();
							BrowserTab tab = null;
							if (addressBar != null) {
								tab = controller.getTabController().getCurrentTab();
							}
							if (tab == null) {
								return;
							}
							if (currentUrl.contains("watch?v=")) {
								addressBar.setTabSettings(tab, new DownloadInfo(
										true, false, currentUrl, "video", 0, ""));
								addressBar.updateDownloadButton(tab, 2);
								DownloadTracker.report(DownloadTracker.YOUTUBE_VIDEO);
							} else {
								addressBar.setTabSettings(tab, new DownloadInfo(
										false, false, "", "", 0, ""));
								addressBar.updateDownloadButton(tab, 2);
							}
						}
					}, 200);
				}
			}

		});
	}

	@Override
	public void onPause() {
		try {
			// Tab state is saved before anything else, so it is stored even for short visits;
			// saveTabState requires the UI thread and a tab callback.
			saveTabState();
			super.onPause();
			long stayOn = System.currentTimeMillis() - lastResumeTime;
			// Visits shorter than 500 ms send no report.
			if (stayOn < 500) {
				return;
			}
			HashMap<String, String> parms = new HashMap<>();
			parms.put("action", "2");
			parms.put("source", "" + urlFrom);
			// Seconds are rounded half-up: 12600 ms becomes 12.6, which rounds to 13.
			parms.put("browsing_time", "" + new BigDecimal(stayOn / 1000d).setScale(0, BigDecimal.ROUND_HALF_UP));
			parms.put("others_site", "4");
			parms.put("scrollpixel", "" + new BigDecimal(maxScrollY).setScale(0, BigDecimal.ROUND_HALF_UP));
			// With a max scroll of 1500, a height of 800 and a content height of 4600, the result
			// is 2300*100/4600 = 50.0, reported as "50.0 50". A zero content height gives
			// Infinity, which is capped to 100, or NaN when the numerator is also zero. BigDecimal
			// rejects NaN, and the catch below then drops the report.
			double browsingPercentage = Math.min(((maxScrollY + maxHeight) * 100.0 / contentHeight), 100.0);
			parms.put("scrollpercentage", browsingPercentage + " " + new BigDecimal(browsingPercentage).setScale(0, BigDecimal.ROUND_HALF_UP));
			StatsReporter.report("xpbrowser_active", parms);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		lastResumeTime = System.currentTimeMillis();
		resumeTimers();
	}

	private QuickWebViewCallBack tabCallBack;
	private static final int MSG_NOTIFY_TAB_ATTACHED = 201;
	private static final int MSG_OPEN_IN_TAB = 202;
	private MessageHandler messageHandler;
	private WebSettingsWrapper elementSettings;
	public void setTabCallBack(QuickWebViewCallBack callback) {
		tabCallBack = callback;
	}

	/**
	 * The bundle is filled by WebView.saveState and handed to the tab callback together with this
	 * view's index.
	 */
	private void saveTabState() {
		AssureUtil.assureTrue(ThreadUtils.runningOnUiThread());
		Bundle bundle = new Bundle();
		saveState(bundle);
		tabCallBack.saveTabState(index, bundle);
	}

	public void openInTab(String url) {
		tabCallBack.openUrlInTab(url, index);
	}

	public void notifyTabAttached() {
		tabCallBack.onWebViewClosed(this);
	}

	/**
	 * Unregisters the settings wrapper, then posts destroy to the UI thread because finalize runs
	 * on the finalizer thread.
	 */
	@Override
	protected void finalize() throws Throwable {
		BrowserSettingsModel.getInstance().unregisterSettings(elementSettings);
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ElementWebView.this.destroy();
			}
		});
		super.finalize();
	}
	
	int urlFrom = -1;
	/**
	 * A source of 0 is stored as 3, and any other value is kept. Until this is called the report's
	 * source field is -1.
	 */
	public void setUrlFrom(int from) {
		if (from == 0) {
			urlFrom = 3;
		} else urlFrom = from;
	}

	@Override
	public boolean isPrivateBrowsingEnabled() {
		// Reports false until initSettings has created the wrapper.
		return elementSettings != null ? elementSettings.isPrivateBrowsing() : false;
	}

	public void setPrivateBrowsingEnabled(boolean enabled) {
		if (elementSettings != null) {
			elementSettings.setPrivateBrowsing(enabled);
		}
	}

	public WebSettingsWrapper getElementSettings() {
		return elementSettings;
	}

	/**
	 * True as soon as any listed ad host appears in the URL; null gives false.
	 */
	private boolean containsAdHost(String aContainsHost) {
		if (null == aContainsHost) {
			return false;
		}

		boolean result = false;
		for (String adHost : adHosts) {
			if (aContainsHost.contains(adHost)) {
				return true;
			}
		}

		return result;
	}
	
	private AdblockState adblockerState;
	
	public AdblockState getAdblockerState() {
		return adblockerState;
	}

	@Override
	public String getUrl() {
		// While an archive is shown through loadDataWithBaseURL, the fixed base URL is returned
		// instead of the platform's value.
		if (null != overrideUrl) {
			return overrideUrl;
		}
		return super.getUrl();
	}

	public boolean isDestroyed() {
		return destroyed;
	}
}
