package com.galvano.browser.home;

import com.galvano.browser.EngineController;
import com.galvano.browser.screen.BrowserActivity;

/**
 * What the home views ask of the page that holds them. The views call openUrl, the open-in
 * variants, onEditModeChanged and onQuickSiteOpened; these reach the holder's own methods, and
 * the incognito and background tabs the engine's.
 */
public interface HomeViewDelegate {
    /** Opens a home entry (a quick access site or a most visited page). */
    void openHomeEntry(String url);

    void loadUrl(String url);

    void openLink(String url);

    void openChannel(String channelId);

    void onGridEditModeChanged(boolean animated);

    void setAnimating(boolean animating);

    default void openUrl(String url) {
        openHomeEntry(url);
    }

    default void openInNewTab(String url) {
        openLink(url);
    }

    default void openInIncognitoTab(String url) {
        BrowserActivity.getInstance().getController().openInIncognitoTab(url);
    }

    default void openInBackground(String url) {
        EngineController.getInstance().openUrlInBackground(url);
    }

    default void onEditModeChanged(boolean editMode) {
        onGridEditModeChanged(editMode);
    }

    default void onQuickSiteOpened(boolean opened) {
        setAnimating(opened);
    }
}
