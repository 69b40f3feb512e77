package com.galvano.browser.core.apis;

/**
 * Marker for a client of the back/forward list; the platform engine takes none.
 */
public interface IKWebBackForwardListClient {
}
