package com.galvano.browser.base;

/**
 * What BrowserSettingsModel.registerSettings hands back for a web view's settings; it hands back
 * none.
 */
public interface IObserver {
}
