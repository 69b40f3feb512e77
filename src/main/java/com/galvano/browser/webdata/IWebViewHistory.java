package com.galvano.browser.webdata;

import java.io.Serializable;

/**
 * Saved history of a tab, or of one of its views; stored on disk with the tab.
 */
public interface IWebViewHistory extends Serializable {
}
