/*
 * Checks ad blocking against the bundled rules at three levels: the rule engine's block and hide
 * answers, the web view client's interception of page requests, and the hiding script injected
 * after a page check, together with the counting of what it hid. Each test reaches the engine, tab
 * and web view through the controller of a screen from Screen.start. Counters are updated by posts
 * to the main looper, so tests idle that looper before reading them. A test that turns the
 * ad-block switch off turns it back on in a finally block, so later tests still run with blocking.
 */
package com.galvano.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import com.galvano.browser.core.kandroidwebview.ElementWebView;
import com.galvano.browser.event.AdblockCheckEvent;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.screen.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import antivirus.privatebrowsing.adblock.AdblockState;
import antivirus.privatebrowsing.adblock.WhiteListDb;
import kk.cc.antivirus.privatebrowsing.customadblock.CustomAdBlockInterface;
import kk.cc.antivirus.privatebrowsing.matcher.PrivateBrowsingStats;

/**
 * Ad blocking on the bundled rule list (assets/adblocklist.zip), loaded as the program loads it
 * when its main screen starts. Only this class's tests depend on the rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AdBlockingTest {

    /**
     * Page the requests come from; its host is neither an ad host nor the whitelisted one, so only
     * the rules decide.
     */
    private static final String PAGE = "http://news.example.com/story";

    /** The blocker reads the whitelist when it is made, so the screen is started again after. */
    static BrowserActivity startWithWhitelisted(String host) {
        Screen.start();
        ContentValues values = new ContentValues();
        values.put("host", host);
        // Writes the host straight into the whitelist table; only the blocker built by the next
        // start sees this row.
        WhiteListDb.getInstance().getWritableDatabase().insert("whitelist", null, values);
        return Screen.start();
    }

    @Test
    public void bundledRulesBlockExceptAndHide() throws Exception {
        // Rule engine of a freshly started screen; the checks below vary only the request URL and
        // the page URL and pass null for the other two arguments.
        PrivateBrowsingStats rules = Screen.start().getController().getPrivateBrowsingStats();

        assertTrue(rules.shouldBlock("http://ad.doubleclick.net/ddm/ad.js", null, PAGE, null));
        assertFalse(rules.shouldBlock("http://cdn.example.com/app.js", null, PAGE, null));
        // An exception rule beats the blocking rule of its domain.
        assertTrue(rules.shouldBlock("http://pagead2.googlesyndication.com/pagead/show_ads.js", null, PAGE, null));
        assertFalse(rules.shouldBlock("http://tpc.googlesyndication.com/safeframe/1-0-37/html/container.html", null, PAGE, null));
        // $third-party
        assertTrue(rules.shouldBlock("http://static.criteo.com/js/ld.js", null, "http://shop.example.org/", null));
        // The same script requested from a page on its own domain is first-party, so the
        // third-party rule does not match.
        assertFalse(rules.shouldBlock("http://static.criteo.com/js/ld.js", null, "http://www.criteo.com/", null));
        // An exception limited to one site's pages.
        assertFalse(rules.shouldBlock("http://widgets.outbrain.com/widget/outbrain.js", null, PAGE, null));
        // From a page on another site the site-limited exception no longer applies, so the
        // blocking rule does.
        assertTrue(rules.shouldBlock("http://widgets.outbrain.com/widget/outbrain.js", null, "http://blog.example.org/", null));

        // Hiding selectors depend on the host: the news host gets its own and the generic ones,
        // but not the one limited to the blog host.
        List<String> selectors = rules.getSelectors("news.example.com", PAGE);
        assertTrue(selectors.contains(".sponsored-story"));
        assertTrue(selectors.contains(".adsbygoogle"));
        assertFalse(selectors.contains(".ad-banner"));
        // The blog host gets its own selector and loses the news-only one.
        selectors = rules.getSelectors("blog.example.org", "http://blog.example.org/");
        assertTrue(selectors.contains(".ad-banner"));
        assertFalse(selectors.contains(".sponsored-story"));
    }

    @Test
    public void pageRequestsGetTheEmptyResponseUnlessExceptedWhitelistedOrSwitchedOff() throws Exception {
        // The host is whitelisted before the screen is built, so this tab's blocker knows it.
        BrowserTab tab = startWithWhitelisted("trusted.example.net").getController().getCurrentTab();
        ElementWebView view = tab.getCurrentWebView().getWebView();
        BrowserWebViewClient client = (BrowserWebViewClient) tab.getCurrentWebView().getKWebViewClient();
        // Per-page count of blocked requests, read from the same object after later page starts.
        AdblockState state = view.getAdblockerState();
        // The engine's part: the page starts loading.
        shadowOf(view).getWebViewClient().onPageStarted(view, PAGE, null);

        // A blocked request is answered with a response that has no data, so the engine gets an
        // empty answer instead of fetching.
        WebResourceResponse blocked = client.shouldInterceptRequest("http://ad.doubleclick.net/ddm/ad.js");
        assertNotNull(blocked);
        assertNull(blocked.getData());
        // The count is raised through a post to the main looper, so the looper is drained before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, state.count);
        // Null lets the request through; the exception rule lets this container page pass.
        assertNull(client.shouldInterceptRequest("http://tpc.googlesyndication.com/safeframe/1-0-37/html/container.html"));

        // With the switch off the same ad request is not intercepted.
        BrowserSettingsModel.getInstance().setAdblockOpen(false);
        try {
            assertNull(client.shouldInterceptRequest("http://ad.doubleclick.net/ddm/ad.js"));
        } finally {
            BrowserSettingsModel.getInstance().setAdblockOpen(true);
        }

        // Starting a page on the whitelisted host switches blocking off for its requests.
        shadowOf(view).getWebViewClient().onPageStarted(view, "http://trusted.example.net/", null);
        assertNull(client.shouldInterceptRequest("http://ad.doubleclick.net/ddm/ad.js"));
        shadowOf(Looper.getMainLooper()).idle();
        // Zero shows that the new page reset the earlier count of 1 and that the whitelisted
        // request was not counted.
        assertEquals(0, state.count);
    }

    @Test
    public void aFinishedPageGetsItsHidingSelectorsInjectedAndItsHiddenAdsCounted() throws Exception {
        MainController controller = Screen.start().getController();
        ElementWebView view = controller.getCurrentTab().getCurrentWebView().getWebView();
        shadowOf(view).getWebViewClient().onPageStarted(view, PAGE, null);

        // Posting the check event stands in for a finished page; its handler runs on the main
        // looper and loads the hiding script into the view.
        controller.getEventBus().post(new AdblockCheckEvent(view, PAGE, view.getAdblockerState()));
        shadowOf(Looper.getMainLooper()).idle();

        // The script goes in as a javascript: URL, so the last loaded URL holds it; it carries
        // only the news host's selectors.
        String js = shadowOf(view).getLastLoadedUrl();
        assertTrue(js.startsWith("javascript:"));
        assertTrue(js.contains(".sponsored-story"));
        assertFalse(js.contains(".ad-banner"));

        // The injected script reports the elements it hid; they go to the screen's counters.
        BrowserSettingsModel settings = BrowserSettingsModel.getInstance();
        // The counters live in the settings singleton, so the test compares changes, not absolute
        // values.
        int total = settings.getAdblockTotal();
        int pages = settings.getAdblockFilteredPages();
        ((CustomAdBlockInterface) shadowOf(view).getJavascriptInterface("customAdblock")).onElementHideMatched(PAGE, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Two hidden elements add 2 to the total and one page to the filtered-page count.
        assertEquals(total + 2, settings.getAdblockTotal());
        assertEquals(pages + 1, settings.getAdblockFilteredPages());
    }
}
