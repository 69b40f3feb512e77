package com.galvano.browser.utils;

/**
 * The URL patterns under the name the quick-access editors use; see entity.UrlPatterns.
 */
public class UrlPatterns extends com.galvano.browser.entity.UrlPatterns {
}
