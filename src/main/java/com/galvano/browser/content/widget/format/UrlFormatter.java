package com.galvano.browser.content.widget.format;

/**
 * The URL formatter under the name PopupAddressBar uses; see content.widget.url.UrlFormatter.
 */
public class UrlFormatter extends com.galvano.browser.content.widget.url.UrlFormatter {
}
