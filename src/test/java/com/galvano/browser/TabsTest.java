package com.galvano.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.screen.Screen;
import com.galvano.browser.tabswitch.TabSwitchController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Tabs (J6): an incognito tab is private and counted apart; switching and closing pick the tab shown. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineWebViewShadow.class)
public class TabsTest {

    @After
    public void defaultMode() {
        TabSwitchController.setIncognito(true);
    }

    @Test
    public void incognitoTabIsPrivateAndCountedApartThenSwitchAndCloseShowTheOthers() {
        MainController controller = Screen.start().getController();
        TabSwitchController.setIncognito(false);
        KTabController tabs = controller.getTabController();
        TextView count = (TextView) controller.getAddressBar().findViewById(R.id.addrbar_tabs_count);
        controller.openInNewTab("http://normal.example/", false);
        Screen.idle();
        BrowserTab normal = tabs.getCurrentTab();
        assertFalse(normal.isPrivateBrowsing());
        assertEquals(String.valueOf(tabs.countTabs(false)), count.getText().toString());

        int privateTabs = tabs.countTabs(true);
        controller.openInIncognitoTab("http://secret.example/");
        Screen.idle();
        BrowserTab secret = tabs.getCurrentTab();
        assertTrue(secret.isPrivateBrowsing());
        assertEquals("http://secret.example/", Engine.shadow(secret.getCurrentWebView().getWebView()).getLastLoadedUrl());
        assertEquals(privateTabs + 1, tabs.countTabs(true));
        assertEquals(String.valueOf(privateTabs + 1), count.getText().toString());

        controller.switchTab(tabs.indexOf(normal));
        Screen.idle();
        assertSame(normal, tabs.getCurrentTab());
        assertTrue(normal.getCurrentWebView().getParent() == controller.getWebViewHolder());

        controller.closeTab(normal);
        Screen.idle();
        assertEquals(-1, tabs.indexOf(normal));
        assertTrue(tabs.getCurrentIndex() >= 0);
    }
}
