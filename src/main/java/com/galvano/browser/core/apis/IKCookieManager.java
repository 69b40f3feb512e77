package com.galvano.browser.core.apis;

public interface IKCookieManager {
	String getCookie(String url);

	void setAcceptCookie(boolean accept);

	void removeAllCookies();

	/**
	 * Writes the cookies held in memory to storage.
	 */
	void flush();
}
