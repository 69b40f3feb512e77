package com.galvano.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.screen.Screen;
import com.galvano.browser.tabswitch.TabSwitchController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Tabs saved when the browser leaves the screen come back on the next start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineWebViewShadow.class)
public class TabRestoreTest {

    @Test
    public void tabsSavedOnLeavingComeBackWithTheirPagesOnTheNextStart() throws Exception {
        // The browser starts in private mode, and private tabs are never saved.
        TabSwitchController.setIncognito(true);
        MainController first = Screen.start().getController();
        BrowserSettingsModel.getInstance().setRestoreTabOnStart(true);
        TabSwitchController.setIncognito(false);
        for (String url : new String[]{"http://one.example/", "http://two.example/"}) {
            Engine.open(first, url, url);
        }

        Screen.lifecycle.pause().stop();
        Screen.settle();

        MainController next = Screen.start().getController();
        Screen.settle();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        // The start's own home tab opened in private mode and stays behind.
        assertEquals(Arrays.asList("http://one.example/", "http://two.example/"),
                urls(next.getTabController()));
        assertEquals("http://two.example/", next.getTabController().getCurrentWebView().getUrl());
        // The rebuilt view gets the browser's agent like any new one.
        assertTrue(next.getTabController().getCurrentWebView().getWebView().getSettings()
                .getUserAgentString().endsWith(" EXAMPLEAPP/1"));
    }

    @After
    public void settingsBack() {
        BrowserSettingsModel.getInstance().setRestoreTabOnStart(false);
        TabSwitchController.setIncognito(true);
    }

    private static List<String> urls(KTabController tabs) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            urls.add(tabs.getTab(i).getUrl());
        }
        return urls;
    }
}
