package com.galvano.browser.webdata;

/**
 * A tab's data as TabState holds it.
 */
public class SavedTab extends TabData {
    private static final long serialVersionUID = 1L;
}
