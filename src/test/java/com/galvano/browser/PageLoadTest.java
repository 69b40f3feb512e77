/*
 * Drives the browser under Robolectric, with EngineWebViewShadow as the WebView's shadow, so each
 * test starts a screen with Screen.start, acts on its MainController, then lets the main looper
 * run with Screen.idle or Screen.settle before reading what the shadow recorded. Engine.page is
 * called after each navigation with the URL and title the page should end on, and the asserts read
 * them back from the tab, history or controller. The incognito switch in TabSwitchController is
 * static and shared: one test turns it off, and the @After method turns it back on after every
 * test.
 */
package com.galvano.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.EditText;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.android.provider.BrowserProvider2;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.screen.Screen;
import com.galvano.browser.tabswitch.TabSwitchController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** A page loads in a tab, the engine's callbacks come back into the tab and history, and back/forward walk the pages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineWebViewShadow.class)
public class PageLoadTest {

    @Test
    public void urlOpenedInANewTabReachesTheWebViewWithTheBrowsersUserAgent() {
        MainController controller = Screen.start().getController();
        KTabController tabs = controller.getTabController();
        // Counting before the call makes the check hold whatever tabs the start itself opened.
        int before = tabs.getTabCount();

        controller.openInNewTab("http://load.example/", false);
        // Runs the queued main-looper work so the new tab and its load exist before the checks.
        Screen.idle();

        assertEquals(before + 1, tabs.getTabCount());
        WebView view = tabs.getCurrentWebView().getWebView();
        assertEquals("http://load.example/", Engine.shadow(view).getLastLoadedUrl());
        // Only the suffix is checked, so the engine's own part of the agent string can vary.
        assertTrue(view.getSettings().getUserAgentString().endsWith(" EXAMPLEAPP/1"));
    }

    @Test
    public void aTypedAddressOpensThePageAndTypedWordsSearchWithTheChosenEngine() {
        MainController controller = Screen.start().getController();

        assertEquals("http://typed.example/page", submit(controller, "typed.example/page"));
        String search = submit(controller, "cats and dogs");
        // The expected URL is built from the chosen engine itself, so the test follows whichever
        // engine the settings hold.
        assertEquals(BrowserSettingsModel.getInstance().getSearchEngine().buildSearchUrl("cats and dogs"), search);
    }

    /** Taps the address bar, types text into its input page and presses Go. */
    private static String submit(MainController controller, String text) {
        // Clicking the hint opens the address input, and the idle lets it appear before its
        // EditText is looked up in the activity.
        controller.getAddressBar().findViewById(R.id.address_bar_hint).performClick();
        Screen.idle();
        EditText edit = (EditText) controller.getActivity().findViewById(R.id.address_bar_edit_text);
        edit.setText(text);
        // IME_ACTION_GO is what the keyboard's Go key sends, so the field's editor listener
        // submits the text.
        edit.onEditorAction(EditorInfo.IME_ACTION_GO);
        // Advances the looper's clock by two seconds, so delayed steps of the submit also run
        // before the URL is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return Engine.shadow(controller.getTabController().getCurrentWebView().getWebView()).getLastLoadedUrl();
    }

    @Test
    public void pageCallbacksRecordTheVisitAndShowTheTitle() throws Exception {
        MainController controller = Screen.start().getController();
        // Private tabs (the mode the browser starts in) leave no history.
        TabSwitchController.setIncognito(false);
        WebView view = Engine.open(controller, "http://visit.example/", "Visited page");
        // Settling before the query lets the visit's write reach the provider.
        Screen.settle();

        assertEquals("Visited page", controller.getCurrentTitle());
        Cursor row = controller.getContext2().getContentResolver().query(BrowserProvider2.HISTORY_URI,
                new String[]{"title", "visits"}, "url=?", new String[]{"http://visit.example/"}, null);
        // Exactly one row for the URL, with the page's title and a visit count of one.
        assertEquals(1, row.getCount());
        assertTrue(row.moveToFirst());
        assertEquals("Visited page", row.getString(0));
        assertEquals(1, row.getInt(1));
        row.close();

        // A second load of the same page must not add a row; only the row count is checked
        // afterwards, not the visits.
        Engine.page(view, "http://visit.example/", "Visited page");
        Screen.settle();
        row = controller.getContext2().getContentResolver().query(BrowserProvider2.HISTORY_URI,
                new String[]{"title"}, "url=?", new String[]{"http://visit.example/"}, null);
        assertEquals(1, row.getCount());
        row.close();
    }

    @Test
    public void aPageThatCannotLoadShowsTheErrorPageInItsPlace() {
        MainController controller = Screen.start().getController();
        controller.openInNewTab("http://down.example/", false);
        Screen.idle();
        WebView view = controller.getTabController().getCurrentWebView().getWebView();
        EngineWebViewShadow engine = Engine.shadow(view);

        // The page start comes first, as in a real load, then the host-lookup failure.
        engine.getWebViewClient().onPageStarted(view, "http://down.example/", null);
        engine.getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP,
                "net::ERR_NAME_NOT_RESOLVED", "http://down.example/");

        // The error page is loaded as data with the failed URL as its base, so the tab still shows
        // that address.
        assertEquals("http://down.example/", engine.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(engine.getLastLoadDataWithBaseURL().data.contains("Webpage not available"));
    }

    @After
    public void defaultMode() {
        // Robolectric keeps statics between tests, so a test that left private mode off would
        // change the start of the next one.
        TabSwitchController.setIncognito(true);
    }

    @Test
    public void backAndForwardWalkTwoPagesOfATab() {
        MainController controller = Screen.start().getController();
        KTabController tabs = controller.getTabController();
        WebView view = Engine.open(controller, "http://first.example/", "First");
        // A URL typed into the address bar of the open page loads in the same tab.
        controller.loadUrl(new com.galvano.browser.entity.WebAddress("http://second.example/"), 4, 1);
        Screen.idle();
        Engine.page(view, "http://second.example/", "Second");
        BrowserTab tab = tabs.getCurrentTab();
        // The newest page has nothing ahead of it.
        assertFalse(tab.canGoForward());

        // Command 3 is followed by the first page's callbacks, and the asserts then expect the tab
        // on that page with a page ahead of it.
        controller.sendCommand(3);
        Engine.page(view, "http://first.example/", "First");
        assertEquals("http://first.example/", tabs.getCurrentWebView().getUrl());
        assertTrue(tab.canGoForward());

        // Command 4 with the second page's callbacks brings the tab forward again, title included.
        controller.sendCommand(4);
        Engine.page(view, "http://second.example/", "Second");
        assertEquals("http://second.example/", tabs.getCurrentWebView().getUrl());
        assertEquals("Second", controller.getCurrentTitle());
    }
}
