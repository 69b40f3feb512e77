package com.galvano.browser.core.kandroidwebview;

import android.app.Activity;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebIconDatabase;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import com.galvano.browser.EngineController;
import com.galvano.browser.core.apis.ICoreEnv;
import com.galvano.browser.core.apis.IKCookieManager;
import com.galvano.browser.core.apis.IKWebViewDataClear;
import com.galvano.browser.core.apis.IKWebViewFactory;

import java.io.File;

/**
 * The web core over the platform engine: CookieManager, WebStorage, WebViewDatabase and
 * WebIconDatabase.
 */
public class AndroidCoreEnv implements ICoreEnv {
	private final KAndroidWebViewProviderFactory factory = new KAndroidWebViewProviderFactory();

	private final IKCookieManager cookieManager = new IKCookieManager() {
		@Override
		public String getCookie(String url) {
			return CookieManager.getInstance().getCookie(url);
		}

		@Override
		public void setAcceptCookie(boolean accept) {
			CookieManager.getInstance().setAcceptCookie(accept);
		}

		@Override
		public void removeAllCookies() {
			CookieManager.getInstance().removeAllCookies(null);
		}

		@Override
		public void flush() {
			CookieManager.getInstance().flush();
		}
	};

	/**
	 * The platform engine asks for visited pages itself (getVisitedHistory) and keeps no bookmark
	 * cache, so these three have nothing to record.
	 */
	private final HistoryManager historyManager = new HistoryManager() {
		@Override
		public void markVisited(String url) {
		}
	};

	private final VisitedLinks visitedLinks = new VisitedLinks() {
		@Override
		public void addUrl(String url) {
		}
	};

	private final BookmarkCache bookmarkCache = new BookmarkCache() {
		@Override
		public void add(String url) {
		}
	};

	/**
	 * The engine's HTTP cache lives under the app's cache directory.
	 */
	private final CacheManager cacheManager = new CacheManager() {
		@Override
		public void clearCache() {
			Context context = EngineController.getAppContext();
			if (context != null) {
				deleteContents(context.getCacheDir());
			}
		}
	};

	/**
	 * The platform keeps no icon database any more; where it still answers, it is opened and
	 * closed, otherwise nothing happens.
	 */
	private final IconDatabase iconDatabase = new IconDatabase() {
		@Override
		public void open(String path) {
			try {
				WebIconDatabase.getInstance().open(path);
			} catch (Throwable e) {
			}
		}

		@Override
		public void close() {
			try {
				WebIconDatabase.getInstance().close();
			} catch (Throwable e) {
			}
		}
	};

	/**
	 * Pausing writes the cookies out, so a process killed in the background keeps them.
	 */
	private final WebViewLifecycle lifecycle = new WebViewLifecycle() {
		@Override
		public void pause() {
			cookieManager.flush();
		}

		@Override
		public void resume() {
		}

		@Override
		public void clearState() {
			CookieManager.getInstance().removeSessionCookies(null);
		}
	};

	@Override
	public void init(Activity activity, boolean force) {
		factory.init(activity, force);
	}

	@Override
	public IKCookieManager getCookieManager() {
		return cookieManager;
	}

	@Override
	public HistoryManager getHistoryManager() {
		return historyManager;
	}

	@Override
	public VisitedLinks getVisitedLinks() {
		return visitedLinks;
	}

	@Override
	public BookmarkCache getBookmarkCache() {
		return bookmarkCache;
	}

	@Override
	public CacheManager getCacheManager() {
		return cacheManager;
	}

	@Override
	public IconDatabase getIconDatabase() {
		return iconDatabase;
	}

	@Override
	public WebViewLifecycle getWebViewLifecycle() {
		return lifecycle;
	}

	@Override
	public IKWebViewDataClear getDataClear(final Context context) {
		return new IKWebViewDataClear() {
			@Override
			public void clearCache() {
				new WebView(context).clearCache(true);
			}

			@Override
			public void clearWebStorage() {
				WebStorage.getInstance().deleteAllData();
			}

			@Override
			public void clearFormData() {
				WebViewDatabase.getInstance(context).clearFormData();
			}

			/**
			 * The engine keeps no history of its own beyond each view's.
			 */
			@Override
			public void clearHistory() {
			}

			@Override
			public void clearHttpAuth() {
				WebViewDatabase.getInstance(context).clearHttpAuthUsernamePassword();
			}

			@Override
			public void clearPasswords() {
				WebViewDatabase.getInstance(context).clearUsernamePassword();
			}

			@Override
			public void clearAll() {
				clearCache();
				clearWebStorage();
				clearFormData();
				clearHistory();
				clearHttpAuth();
				clearPasswords();
			}
		};
	}

	@Override
	public IKWebViewFactory getWebViewFactory() {
		return factory;
	}

	/**
	 * Applied to each tab view the factory makes from now on.
	 */
	@Override
	public void setLoadsImagesAutomatically(boolean flag) {
		factory.loadsImagesAutomatically = flag;
	}

	@Override
	public void setSupportMultipleWindows(boolean flag) {
		factory.supportMultipleWindows = flag;
	}

	private static void deleteContents(File dir) {
		File[] files = dir != null ? dir.listFiles() : null;
		if (files == null) {
			return;
		}
		for (File f : files) {
			deleteContents(f);
			f.delete();
		}
	}
}
