/*
 * Drives the full browser screen under Robolectric, with the web view shadowed, to check how tabs
 * behave. The first test works in normal mode: it opens a normal tab and then an incognito tab,
 * and checks that the address-bar badge shows the count for the current kind of tab. It then
 * switches back to the normal tab and closes it. The second test flings the GL tab switcher's
 * strip to move between the incognito and normal lists, and checks that a page shown in the
 * resulting normal tab records one history visit. The incognito flag is static on
 * TabSwitchController, so defaultMode resets it after every test.
 */
package com.galvano.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.android.provider.BrowserProvider2;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.screen.Screen;
import com.galvano.browser.tabswitch.TabSwitchController;
import com.galvano.browser.tabswitch.gl_draw.GLUIView;
import com.galvano.browser.tabswitch.gl_draw.glview.Switcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Tabs: an incognito tab is private and counted apart; switching and closing pick the tab shown. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineWebViewShadow.class)
public class TabsTest {

    @After
    public void defaultMode() {
        // Puts the shared static flag back to true so each test starts in incognito mode, which
        // the second test asserts before it does anything.
        TabSwitchController.setIncognito(true);
    }

    @Test
    public void incognitoTabIsPrivateAndCountedApartThenSwitchAndCloseShowTheOthers() {
        MainController controller = Screen.start().getController();
        // Turned off only after start, so the tab opened next goes into the normal list.
        TabSwitchController.setIncognito(false);
        KTabController tabs = controller.getTabController();
        TextView count = (TextView) controller.getAddressBar().findViewById(R.id.addrbar_tabs_count);
        controller.openInNewTab("http://normal.example/", false);
        Screen.idle();
        BrowserTab normal = tabs.getCurrentTab();
        assertFalse(normal.isPrivateBrowsing());
        assertEquals(String.valueOf(tabs.countTabs(false)), count.getText().toString());

        // Read before the incognito tab opens, so the expected count is this value plus one,
        // whatever tabs already exist.
        int privateTabs = tabs.countTabs(true);
        controller.openInIncognitoTab("http://secret.example/");
        Screen.idle();
        BrowserTab secret = tabs.getCurrentTab();
        assertTrue(secret.isPrivateBrowsing());
        assertEquals("http://secret.example/", Engine.shadow(secret.getCurrentWebView().getWebView()).getLastLoadedUrl());
        assertEquals(privateTabs + 1, tabs.countTabs(true));
        // With an incognito tab current, the badge follows the private count: for example, zero
        // private tabs before gives "1" here.
        assertEquals(String.valueOf(privateTabs + 1), count.getText().toString());

        controller.switchTab(tabs.indexOf(normal));
        Screen.idle();
        assertSame(normal, tabs.getCurrentTab());
        // Switching must also move the tab's current web view into the controller's holder, not
        // only change the current index.
        assertTrue(normal.getCurrentWebView().getParent() == controller.getWebViewHolder());

        controller.closeTab(normal);
        Screen.idle();
        // A closed tab is no longer in the list, and some other tab must still be current (its
        // index is not negative).
        assertEquals(-1, tabs.indexOf(normal));
        assertTrue(tabs.getCurrentIndex() >= 0);
    }

    @Test
    public void aSidewaysFlingBelowTheSwitchersCardsLeavesIncognitoModeAndVisitsAreCounted() {
        BrowserActivity activity = Screen.start();
        MainController controller = activity.getController();
        KTabController tabs = controller.getTabController();
        assertTrue(TabSwitchController.isIncognito());
        GLUIView surface = Switcher.open(activity, R.id.home_multi_tabs);
        Switcher.flingLeft(activity, surface, Switcher.strip(surface));
        // The normal list has no tab yet: the switcher opens a normal home tab and closes.
        assertFalse(TabSwitchController.isIncognito());
        assertFalse(controller.isTabSwitcherShowing());
        assertFalse(controller.getCurrentTab().isPrivateBrowsing());
        // Simulates a finished load with a title; settling lets the history write finish before
        // the query reads it.
        Engine.page(tabs.getCurrentWebView().getWebView(), "http://slid.example/", "Slid");
        Screen.settle();
        Cursor row = controller.getContext2().getContentResolver().query(BrowserProvider2.HISTORY_URI,
                new String[]{"visits"}, "url=?", new String[]{"http://slid.example/"}, null);
        assertTrue(row.moveToFirst());
        // A URL loaded once counts exactly one visit.
        assertEquals(1, row.getInt(0));
        row.close();

        surface = Switcher.open(activity, R.id.address_bar_multi_tabs);
        Switcher.flingLeft(activity, surface, Switcher.strip(surface));
        assertTrue(TabSwitchController.isIncognito());
        // Flinging left again returns to incognito, and that list is expected to show a single
        // card.
        assertEquals(1, Switcher.cards(surface).size());
        Screen.back(activity);
        assertFalse(controller.isTabSwitcherShowing());
    }
}
