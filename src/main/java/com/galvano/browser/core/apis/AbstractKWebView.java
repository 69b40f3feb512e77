package com.galvano.browser.core.apis;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.galvano.browser.core.kandroidwebview.ElementWebView;
import com.galvano.browser.core.kandroidwebview.WebViewFactory;

/**
 * The view a tab shows. The engine's page views live inside it, behind whatever provider the
 * subclass plugs in.
 */
public abstract class AbstractKWebView extends FrameLayout {

	public AbstractKWebView(Context context) {
		super(context);
	}

	/**
	 * The engine view currently shown, or null while nothing is plugged in.
	 */
	public abstract ElementWebView getWebView();

	/**
	 * A hit test taken from the engine. Types and extras follow WebView.HitTestResult (0 unknown,
	 * 5 image, 7 link, 8 image link, 9 editable text). The long-press code may retype it and keep
	 * the view it was pressed on.
	 */
	public static class HitTestResult {
		private int type;
		private String extra;
		private View view;

		public HitTestResult(WebView.HitTestResult result) {
			type = result.getType();
			extra = result.getExtra();
		}

		public int getType() {
			return type;
		}

		public String getExtra() {
			return extra;
		}

		public void setTypeAndExtra(int type, String extra) {
			this.type = type;
			this.extra = extra;
		}

		public View getView() {
			return view;
		}

		public void setView(View view) {
			this.view = view;
		}
	}

	/**
	 * What a provider needs to know when it builds its first page view.
	 */
	public interface WebViewParams {
		/**
		 * True for a fresh view; false takes the one the factory built in advance.
		 */
		boolean needsNewWebView();

		boolean isPrivateBrowsing();
	}

	public static class Builder implements WebViewParams {
		private final Context context;
		private final WebViewFactory webViewFactory;
		private final boolean newWebView;
		private final boolean privateBrowsing;

		public Builder(Context context, WebViewFactory webViewFactory, boolean newWebView,
				boolean privateBrowsing) {
			this.context = context;
			this.webViewFactory = webViewFactory;
			this.newWebView = newWebView;
			this.privateBrowsing = privateBrowsing;
		}

		public Context getContext() {
			return context;
		}

		public WebViewFactory getWebViewFactory() {
			return webViewFactory;
		}

		@Override
		public boolean needsNewWebView() {
			return newWebView;
		}

		@Override
		public boolean isPrivateBrowsing() {
			return privateBrowsing;
		}
	}
}
