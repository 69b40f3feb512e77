/*
 * Clears stored engine data one kind at a time, or all of it at once.
 */
package com.galvano.browser.core.apis;

/**
 * Clears the engine's stored data.
 */
public interface IKWebViewDataClear {
	void clearCache();

	void clearWebStorage();

	void clearFormData();

	void clearHistory();

	void clearHttpAuth();

	void clearPasswords();

	void clearAll();
}
