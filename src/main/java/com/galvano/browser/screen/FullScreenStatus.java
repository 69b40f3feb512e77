package com.galvano.browser.screen;

import android.graphics.Bitmap;
import android.webkit.WebView;

import com.galvano.browser.BrowserTab;
import com.galvano.browser.Command;
import com.galvano.browser.MainController;
import com.galvano.browser.ScrollBarAnimator;
import com.galvano.browser.model.impl.BrowserSettingsModel;

import java.util.ArrayList;

/**
 * Full-screen mode of the main screen: the setting, the window's full-screen flag and the observers
 * told when full screen starts and ends (the floating button, MainController). It also owns the
 * ScrollBarAnimator that slides the address bar away while a web page scrolls, bound to the
 * current web view. The floating button leaves full screen for now (tempExitFullScreen); the next
 * page or the home page brings it back.
 */
public class FullScreenStatus implements Command.Filter {

    public interface IFullScreenObserver {
        void onEnterFullScreen();

        void onExitFullScreen();
    }

    private final MainController controller;
    private final ArrayList<IFullScreenObserver> observers = new ArrayList<>();
    private final ScrollBarAnimator scrollBarAnimator;
    private boolean tempExited;

    public FullScreenStatus(MainController controller) {
        this.controller = controller;
        this.scrollBarAnimator = new ScrollBarAnimator(controller, this);
    }

    public void addObserver(IFullScreenObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public boolean isFullScreen() {
        return BrowserSettingsModel.getInstance().isFullScreen();
    }

    public boolean isTempExited() {
        return tempExited;
    }

    public boolean isToolbarShown() {
        return scrollBarAnimator.isVisible();
    }

    public ScrollBarAnimator getScrollBarAnimator() {
        return scrollBarAnimator;
    }

    public void bindWebView(WebView webView) {
        scrollBarAnimator.setWebView(webView);
    }

    /**
     * Switches the setting and applies it.
     */
    public void toggleFullScreen() {
        BrowserSettingsModel.getInstance().setFullScreen(!isFullScreen());
        restore();
    }

    /**
     * Applies the setting again, ending a temporary exit: the window flag and the observers.
     */
    public void restore() {
        tempExited = false;
        boolean fullScreen = isFullScreen();
        controller.setFullScreen(fullScreen);
        for (IFullScreenObserver observer : new ArrayList<>(observers)) {
            if (fullScreen) {
                observer.onEnterFullScreen();
            } else {
                observer.onExitFullScreen();
            }
        }
    }

    /**
     * Leaves full screen until the next page; the setting stays on. Outside full screen only the
     * address bar is brought back when asked.
     */
    public void tempExitFullScreen(boolean showToolbar, boolean animate) {
        if (isFullScreen() && !tempExited) {
            tempExited = true;
            controller.setFullScreen(false);
            for (IFullScreenObserver observer : new ArrayList<>(observers)) {
                observer.onExitFullScreen();
            }
        }
        if (showToolbar) {
            show(true, animate);
        }
    }

    /**
     * Shows or hides the address bar over a web page; the home page has no address bar to move.
     */
    public void show(boolean toolbar, boolean animate) {
        if (controller.isWebPage() && controller.getAddressBar() != null) {
            scrollBarAnimator.animateTo(toolbar ? ScrollBarAnimator.BarState.Visible : ScrollBarAnimator.BarState.Invisible, animate);
        }
    }

    public void onPageStarted(BrowserTab tab, String url, Bitmap favicon) {
        if (tempExited) {
            restore();
        }
    }

    public void onHomePage() {
        if (tempExited) {
            restore();
        }
    }

    /**
     * The window flag is set again when the activity comes back.
     */
    public void onResume() {
        if (isFullScreen() && !tempExited) {
            controller.setFullScreen(true);
        }
    }

    public void reset() {
        tempExited = false;
    }

    public void destroy() {
        observers.clear();
        scrollBarAnimator.release();
    }

    @Override
    public boolean beforeCommand(int command, Object... args) {
        return false;
    }

    @Override
    public void afterCommand(int command, Object... args) {
    }
}
