package com.galvano.browser.core.glue;

/**
 * Listener a client hands to its tab; it has no callbacks of its own.
 */
public interface WebViewListener {
}
