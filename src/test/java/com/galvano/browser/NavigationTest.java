/*
 * Checks navigation through the controller and activity. The back key first closes a child tab
 * into its parent, then takes the parent page home. Commands on the current page stop loading,
 * reload and go home. Quitting clears history only when clear-on-exit is on. Page loads are
 * replayed through Engine, with EngineWebViewShadow counting stops and recording history. Back is
 * a key down and a key up dispatched to the activity, followed by draining main-thread work.
 * Teardown turns clear-on-exit off and incognito back on.
 */
package com.galvano.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.android.provider.BrowserProvider2;

import com.galvano.browser.entity.WebAddress;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.screen.Screen;
import com.galvano.browser.tabswitch.TabSwitchController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Navigation: the back key closes a child tab into its parent and takes a page home; stop, reload and home. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineWebViewShadow.class)
public class NavigationTest {

    @Test
    public void backKeyClosesAChildTabIntoItsParentThenTakesThePageHome() {
        MainController controller = Screen.start().getController();
        // Incognito tabs are not linked to the tab they were opened from.
        TabSwitchController.setIncognito(false);
        KTabController tabs = controller.getTabController();
        // Typed into the start's home tab: the page opens in that tab.
        controller.loadUrl(new WebAddress("http://top.example/"), 4, 1);
        Screen.idle();
        BrowserTab top = tabs.getCurrentTab();
        // Plays the top page's load so it has a title and history before the child opens.
        Engine.page(top.getCurrentWebView().getWebView(), "http://top.example/", "Top");
        Engine.open(controller, "http://child.example/", "Child");
        BrowserTab child = tabs.getCurrentTab();
        // A tab opened from the top page in normal mode has that page's tab as parent.
        assertTrue(child.getParentTab() == top);

        back();
        // -1 means the child tab is gone from the tab list.
        assertEquals(-1, tabs.indexOf(child));
        assertTrue(tabs.getCurrentTab() == top);
        // The parent still shows its page, not home.
        assertFalse(controller.isHomePage());

        back();
        assertTrue(tabs.getCurrentTab() == top);
        // With no child left, back takes the same tab to the home page.
        assertTrue(controller.isHomePage());
    }

    @Test
    public void stopReloadAndHomeActOnTheCurrentPage() {
        MainController controller = Screen.start().getController();
        WebView view = Engine.open(controller, "http://nav.example/", "Nav");
        BrowserTab tab = controller.getTabController().getCurrentTab();
        EngineWebViewShadow engine = Engine.shadow(view);

        // The test expects command 1 to stop the load exactly once.
        controller.sendCommand(1);
        assertEquals(1, engine.stops);

        int entries = view.copyBackForwardList().getSize();
        // Command 2 reloads: the shadow adds one history entry per load, so the count grows by 1
        // and the URL stays the same.
        controller.sendCommand(2);
        assertEquals(entries + 1, view.copyBackForwardList().getSize());
        assertEquals("http://nav.example/", engine.getLastLoadedUrl());

        // Command 5 takes the tab home; the switch finishes only after main-thread work runs.
        controller.sendCommand(5);
        Screen.idle();
        assertTrue(tab.isHomePage());
        assertTrue(controller.isHomePage());
    }

    @Test
    public void quittingClearsTheHistoryOnlyWithClearHistoryOnExitOn() {
        TabSwitchController.setIncognito(false);
        // Two pages are visited; both rows remain after quitting with the setting off, and none
        // remain with it on.
        assertEquals(2, historyAfterQuit(false));
        assertEquals(0, historyAfterQuit(true));
    }

    /** Visits two pages, then quits by the more menu's Exit and the quit dialog's quit button; gives the visits left. */
    private static int historyAfterQuit(boolean clearOnExit) {
        // Set before the screen starts and before the pages load.
        BrowserSettingsModel.getInstance().setClearHistoryOnExit(clearOnExit);
        BrowserActivity activity = Screen.start();
        Engine.open(activity.getController(), "http://kept.example/", "Kept");
        Engine.open(activity.getController(), "http://also.example/", "Also");
        Screen.menu(activity, R.string.menu_view_quit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The quit dialog's left button confirms the quit, which finishes the activity.
        dialog.findViewById(R.id.common_dialog_left_button).performClick();
        assertTrue(activity.isFinishing());
        // Counts history rows of the test hosts that were visited at least once.
        try (Cursor c = activity.getContentResolver().query(BrowserProvider2.HISTORY_URI, null,
                "url LIKE ? AND visits > 0", new String[]{"%.example/"}, null)) {
            return c.getCount();
        }
    }

    @After
    public void defaultMode() {
        BrowserSettingsModel.getInstance().setClearHistoryOnExit(false);
        TabSwitchController.setIncognito(true);
    }

    private static void back() {
        BrowserActivity activity = BrowserActivity.getInstance();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Screen.idle();
    }
}
