/*
 * Implements IKWebSettings on top of one platform WebSettings object and passes most calls
 * straight through. At construction it captures the current user-agent string, caps a newer Chrome
 * version token in that copy, and on older systems tries to turn on link prefetch. A
 * privateBrowsing flag forces form-data saving and the app cache off when they are requested. The
 * cache-mode and network-image setters write only when the value changes.
 */
package com.galvano.browser.core.kandroidwebview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;

import com.galvano.base.VersionUtils;
import com.galvano.browser.core.apis.IKWebSettings;
import com.galvano.browser.utils.BrowserLogger;

import java.lang.reflect.Method;

class WebSettingsWrapper implements  IKWebSettings {
	private WebSettings webSettings;
	/**
	 * Copy captured at construction and returned by getUserAgent; nothing here writes it back to
	 * webSettings, while getUserAgentString reads the live value.
	 */
	private String userAgent;

	public boolean isPrivateBrowsing() {
		return privateBrowsing;
	}

	public void setPrivateBrowsing(boolean privateBrowsing) {
		this.privateBrowsing = privateBrowsing;
	}

	/**
	 * Checked only when setSaveFormData or setAppCacheEnabled runs, so changing it does not alter
	 * values already applied.
	 */
	private boolean privateBrowsing = false;
	public WebSettingsWrapper(WebSettings webSettings) {
		super();
		this.webSettings = webSettings;
		if (userAgent == null) {
			userAgent = this.webSettings.getUserAgentString();
			// Applies from API 20 up, and only to the stored copy.
			if (Build.VERSION.SDK_INT > 19 && userAgent.contains("Chrome")){
				// 高于指定版本的Chrome版本号统一替换为该版本
				String chromeVersion = userAgent.substring(userAgent.indexOf("Chrome") + 7);
				int versionEndIndex = chromeVersion.indexOf(" ");
				if (versionEndIndex > 0) {
					String webviewVersion = chromeVersion.substring(0, versionEndIndex);
					int compareResult = VersionUtils.compareVersion(webviewVersion, "44.0.2403.119");	//WebView-Chrome的版本
					if (compareResult > 0) {
						// On a positive comparison result the example becomes
						// "Chrome/44.0.2403.119 Mobile Safari/537.36"; the pattern needs the
						// trailing space to match.
						userAgent = userAgent.replaceAll("Chrome/[0-9.]+ ", "Chrome/44.0.2403.119 ");	//WebView-Chrome的版本
					}
				}
			}
		}
		enableLinkPrefetch();
	}

	@Override
	public void setMinimumFontSize(int size) {
		webSettings.setMinimumFontSize(size);
	}

	@Override
	public void setMinimumLogicalFontSize(int size) {
		webSettings.setMinimumLogicalFontSize(size);
	}

	@Override
	public void setDefaultFontSize(int size) {
		webSettings.setDefaultFontSize(size);
	}

	@Override
	public void setDefaultFixedFontSize(int size) {
		webSettings.setDefaultFixedFontSize(size);

	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void setJavaScriptEnabled(boolean flag) {
		webSettings.setJavaScriptEnabled(flag);
	}

	@Override
	public void setLoadsImagesAutomatically(boolean flag) {
		webSettings.setLoadsImagesAutomatically(flag);
	}

	@Override
	public boolean getLoadsImagesAutomatically() {
		 return webSettings.getLoadsImagesAutomatically();
	}

	@Override
	public void setPluginState(IKWebSettings.PluginState state) {
		// A null or unmatched state leaves the plugin state unchanged.
		if (IKWebSettings.PluginState.ON == state) {
			webSettings.setPluginState(WebSettings.PluginState.ON);
		}
		else if (IKWebSettings.PluginState.ON_DEMAND == state) {
			webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		}
		else if (IKWebSettings.PluginState.OFF == state) {
			webSettings.setPluginState(WebSettings.PluginState.OFF);
		}		
	}

	@Override
	public void setJavaScriptCanOpenWindowsAutomatically(boolean flag) {
		webSettings.setJavaScriptCanOpenWindowsAutomatically(flag);
	}

	@Override
	public String getDefaultTextEncodingName() {
		return webSettings.getDefaultTextEncodingName();
	}

	@Override
	public void setUserAgentString(String ua) {
		webSettings.setUserAgentString(ua);
		
	}

	@Override
	public String getUserAgentString() {
		return webSettings.getUserAgentString();
	}

	/**
	 * Switches zoom support and the built-in zoom controls together; if the first call throws, the
	 * second is skipped and the error is only printed.
	 */
	@Override
	public void setSupportZoom(boolean flag) {
		try {
			webSettings.setSupportZoom(flag);
			webSettings.setBuiltInZoomControls(flag);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setLayoutAlgorithm(IKWebSettings.LayoutAlgorithm layoutAlgorithm) {
		WebSettings.LayoutAlgorithm algorithm = WebSettings.LayoutAlgorithm.NORMAL;
		// A null layoutAlgorithm throws NullPointerException here, outside the try; errors from
		// the platform setter are ignored.
		switch (layoutAlgorithm) {
			case NORMAL:
				algorithm = WebSettings.LayoutAlgorithm.NORMAL ;
				break;
			case NARROW_COLUMNS:
				algorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS;
				break;
			case SINGLE_COLUMN:
				algorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN;
				break;
			default:
				algorithm = WebSettings.LayoutAlgorithm.NORMAL;
				break;
		}
		try {
			 webSettings.setLayoutAlgorithm(algorithm);
		} catch (Exception e) {
			
		}
	}

	@Override
	public void setLoadWithOverviewMode(boolean flag) {
		webSettings.setLoadWithOverviewMode(flag);
		
	}

	@Override
	public void setUseWideViewPort(boolean flag) {
		webSettings.setUseWideViewPort(flag);
	}

	/**
	 * Same effect as setSupportMultipleWindows.
	 */
	public void setMultipleWindowsSupported(boolean flag) {
		webSettings.setSupportMultipleWindows(flag);
	}

	@Override
	public void setAllowFileAccess(boolean flag) {
	    webSettings.setAllowFileAccess(flag);
	}

	@Override
    public void setSaveFormData(boolean flag) {
        // Example: with privateBrowsing true, setSaveFormData(true) passes false;
        // setAppCacheEnabled below works the same way.
        webSettings.setSaveFormData(flag && !privateBrowsing);
    }

	@Override
    public void setAppCacheEnabled(boolean flag) {
	    webSettings.setAppCacheEnabled(flag && !privateBrowsing);
    }

	@Override
    public void setDatabaseEnabled(boolean flag) {
	    webSettings.setDatabaseEnabled(flag);
	}

	@Override
    public void setDomStorageEnabled(boolean flag) {
	    webSettings.setDomStorageEnabled(flag);
    }

	@Override
    public void setAppCachePath(String path) {
	    webSettings.setAppCachePath(path);
    }

	@Override
    public void setDatabasePath(String path) {
	    webSettings.setDatabasePath(path);
    }

	@Override
    public void setGeolocationDatabasePath(String path) {
	    webSettings.setGeolocationDatabasePath(path);
    }

	@Override
    public void setSupportMultipleWindows(boolean flag) {
	    webSettings.setSupportMultipleWindows(flag);
    }

	@Override
    public void setCacheMode(int mode) {
		// Calls the platform setter only when the mode differs; setBlockNetworkImage does the
		// same.
		if (webSettings.getCacheMode() != mode) {
			webSettings.setCacheMode(mode);
		}
    }

    /**
     * Below API 19 it finds a public setLinkPrefetchEnabled(boolean) on the runtime class by
     * reflection and calls it with true. getMethod throws when the method is absent, and every
     * Throwable is swallowed, so in that case nothing changes.
     */
    private void enableLinkPrefetch() {
		try {
	        // 低于API 19时通过反射开启链接预取
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
	        	Method prefetchEnabled  = webSettings.getClass().getMethod("setLinkPrefetchEnabled", boolean.class);
	        	if (null != prefetchEnabled) {
	        		prefetchEnabled.setAccessible(true);
	        		prefetchEnabled.invoke(webSettings, true);
	        	}
	        }
        } catch (Throwable e) {
        }
    }

	@Override
	public void setTextZoom(int flag) {
		BrowserLogger.debugFormat("wywdbg", "setTextZoom : %d", flag);
		webSettings.setTextZoom(flag);
	}
	
	public int getTextZoom() {
		return webSettings.getTextZoom();
	}
	@Override
	public boolean getBlockNetworkImage() {
		return webSettings.getBlockNetworkImage();
	}

	@Override
	public void setGeolocationEnabled(boolean flag) {
		webSettings.setGeolocationEnabled(flag);
	}

	@Override
	public void setAllowUniversalAccessFromFileURLs(boolean flag) {
		webSettings.setAllowUniversalAccessFromFileURLs(flag);
	}

	@Override
	public void setBlockNetworkImage(boolean flag) {
		if (flag != webSettings.getBlockNetworkImage()) {
			webSettings.setBlockNetworkImage(flag);
		}
	}
	@Override
	public String getUserAgent(Context context) {
		// The context argument is not used.
		return userAgent;
	}

	@Override
	public void setAllowFileAccessFromFileURLs(boolean flag) {
		webSettings.setAllowFileAccessFromFileURLs(flag);
	}

	
}
