package com.galvano.browser.utils;

import com.galvano.browser.content.widget.url.UrlFormatter;

/**
 * The URL formatter under the name MainController uses; see content.widget.url.UrlFormatter.
 */
public class UrlDisplayUtils extends UrlFormatter {
}
