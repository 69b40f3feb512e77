package com.galvano.browser.event;

/**
 * The soft keyboard's state and the height left visible for the page, or the distance to scroll
 * the page holder by.
 */
public class ScrollEvent {
    private final boolean keyboardShown;
    private final int visibleHeight;

    public ScrollEvent(boolean keyboardShown, int visibleHeight) {
        this.keyboardShown = keyboardShown;
        this.visibleHeight = visibleHeight;
    }

    public boolean isKeyboardShown() {
        return keyboardShown;
    }

    public int getVisibleHeight() {
        return visibleHeight;
    }
}
