/*
 * Answers an HTTP authentication request with credentials, or declines it.
 */
package com.galvano.browser.core.apis;

public interface IKHttpAuthHandler {
	void proceed(String username, String password);

	void cancel();
}
