package com.galvano.browser.core.apis;

/**
 * Marker for a saved view state handed to a provider factory.
 */
public interface IKWebViewSaveState {
}
