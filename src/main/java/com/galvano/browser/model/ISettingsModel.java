/*
 * Offers read access to one boolean setting, isSaveHistory.
 */
package com.galvano.browser.model;

public interface ISettingsModel {

    boolean isSaveHistory();
}
