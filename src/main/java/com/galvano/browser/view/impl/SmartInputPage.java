package com.galvano.browser.view.impl;

/**
 * A page laid over the main screen for typing an address or a search (SmartAddressBarPopup,
 * SmartSearchInputView). MainController holds the open one and tells it about back and pause.
 */
public interface SmartInputPage {

    /**
     * Leaves the page the way the user's back does: it animates out and then reports
     * onPageClosed.
     */
    void onBackToPage();

    void hideInputKeyboard();

    /**
     * What the page reports to its owner: shown once set up, hidden when it starts to leave,
     * closed when it is gone, and the text submitted (true for an address, false for a search).
     */
    interface OnPageStateChangedListener {
        void onSubmit(String content, boolean isUrl);

        void onPageShown();

        void onPageHidden();

        void onPageClosed();
    }

    /**
     * The search engine chosen in the page's address bar.
     */
    interface OnEngineSearchChangeListener {
        void onEngineSearchChanged(String name, int index);
    }
}
