/*
 * Checks ordering rules of the main controller through a real activity: which state the back key
 * closes first, how a command filter can take a command, which tab becomes current when one
 * closes, and that restore still leaves a home tab. Each test starts its own activity with
 * Screen.start and runs pending UI work with Screen.frames. The restore test changes a shared
 * setting and resets it in finally, so other tests start with restore off.
 */
package com.galvano.browser.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.BrowserTab;
import com.galvano.browser.Command;
import com.galvano.browser.MainController;
import com.galvano.browser.env.TabEnvironment;
import com.galvano.browser.home.cache.DiskCacheManager;
import com.galvano.browser.model.impl.BrowserSettingsModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The rules the main screen's jobs rest on: back key, commands, closing and restoring tabs. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenRulesTest {

    @Test
    public void backKeyEndsGridEditingThenInputPageThenSwitcherBeforeQuitting() {
        BrowserActivity activity = Screen.start();
        MainController controller = activity.getController();
        ViewGroup grid = (ViewGroup) activity.findViewById(R.id.grid_layout);
        View item = grid.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // The down event is sent alone and frames run. The up event then carries a time 900 ms
        // later, and that long hold leaves the grid in edit mode, as the next assertion checks.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, item.getLeft() + 5, item.getTop() + 5, 0));
        Screen.frames(activity);
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 900, MotionEvent.ACTION_UP, item.getLeft() + 5, item.getTop() + 5, 0));
        assertTrue(controller.getHomeView().isGridEditStatus());
        // The input page opens on top while the grid is still editing. The first back then ends
        // editing but leaves the input page shown.
        controller.getAddressBar().showContextMenu(0);
        Screen.frames(activity);
        Screen.back(activity);
        assertFalse(controller.getHomeView().isGridEditStatus());
        assertTrue(activity.findViewById(R.id.address_bar_edit_text).isShown());
        // The second back closes the input page, and its edit text is then gone from the view tree
        // rather than just hidden.
        Screen.back(activity);
        assertNull(activity.findViewById(R.id.address_bar_edit_text));
        // Command 7 opens the tab switcher, as the following assertion confirms.
        controller.sendCommand(7);
        Screen.frames(activity);
        assertTrue(controller.isTabSwitcherShowing());
        Screen.back(activity);
        assertFalse(controller.isTabSwitcherShowing());
        // No dialog yet: the switcher consumed that back, and only the next back on plain home
        // raises the quit dialog.
        assertNull(ShadowDialog.getLatestDialog());
        Screen.back(activity);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFilterThatTakesACommandStopsItAndEveryFilterHearsTheRest() {
        BrowserActivity activity = Screen.start();
        MainController controller = activity.getController();
        Screen.submit(activity, "example.com");
        final List<Integer> after = new ArrayList<>();
        // Returning true for command 3 takes it, so the back press below leaves the web page
        // shown. The taken command never reaches afterCommand, so the list ends up holding only 5.
        Command.Filter takeBack = new Command.Filter() {
            @Override
            public boolean beforeCommand(int command, Object... args) {
                return command == 3;
            }

            @Override
            public void afterCommand(int command, Object... args) {
                after.add(command);
            }
        };
        controller.addFilter(takeBack);
        Screen.back(activity);
        assertTrue(controller.isWebPage());
        controller.sendCommand(5);
        assertTrue(controller.isHomePage());
        assertEquals(List.of(5), after);
        // The filter is removed so it cannot take commands in the checks that follow.
        controller.removeFilter(takeBack);
        // The tab switcher command is dropped while input is blocked.
        controller.setAnimating(true);
        controller.sendCommand(7);
        assertFalse(controller.isTabSwitcherShowing());
    }

    @Test
    public void closingTheFirstOfTwoTabsLeavesTheOtherCurrent() {
        BrowserActivity activity = Screen.start();
        MainController controller = activity.getController();
        controller.openInNewTab("http://example.net/", false);
        Screen.frames(activity);
        BrowserTab second = controller.getCurrentTab();
        // Index 0 is the first tab. Closing it while it is current must make the later-opened tab
        // current and drop the count from two to one.
        controller.switchTab(0);
        Screen.frames(activity);
        controller.closeTab(controller.getCurrentTab());
        Screen.frames(activity);
        assertSame(second, controller.getCurrentTab());
        assertEquals(1, controller.getTabController().getTabCount());
    }

    @Test
    public void restoreOnWithAnEmptyCacheStillOpensTheHomeTab() {
        // Restore is switched on only inside this try; the finally block turns it off again for
        // later tests.
        BrowserSettingsModel.getInstance().setRestoreTabOnStart(true);
        try {
            // The last run saved one tab, but its entry is gone from the cache.
            TabEnvironment.setOpenCount(1);
            DiskCacheManager.getInstance().remove("disk_cache_for_tabs");
            BrowserActivity activity = Screen.start();
            // Exactly one tab: the empty restore neither leaves zero tabs nor adds a second tab
            // beside the home tab.
            assertEquals(1, activity.getController().getTabController().getTabCount());
            assertTrue(activity.getController().isHomePage());
            assertTrue(activity.findViewById(R.id.home_search_input).isShown());
        } finally {
            BrowserSettingsModel.getInstance().setRestoreTabOnStart(false);
        }
    }
}
