/*
 * Exercises the wiring between the main screen and its data: address-input suggestions from
 * history, bookmarks and an engine's suggest service, the most-visited list on home, info bars on
 * the home tab, the search notification's intent, and night mode. Helpers supply what Robolectric
 * leaves out: one replays the WebViewClient callbacks of a page load, one edits an EditText the
 * way a keyboard does, and one polls the suggestion list while its query thread works. The
 * suggestion test points the engine at a LocalServer and restores the suggest URL and stops the
 * server in finally.
 */
package com.galvano.browser.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.content.widget.infobar.BottomInfoBar;
import com.galvano.browser.content.widget.infobar.InfoBar;
import com.galvano.browser.home.data.SearchEngineInfo;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.notification.SearchNotification;
import com.galvano.browser.tabswitch.TabSwitchController;
import com.galvano.browser.theme.HomeViewStyle;

import localserver.LocalServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/** Suggestions on the input page, most visited on home, home info bars, the search notification's action, night mode. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenWiringTest {

    /** A returning user's start: the first start's private mode ended with its first pause. */
    static BrowserActivity start() {
        // Private mode is static state. Turning it off before the start gives each test an
        // ordinary tab.
        TabSwitchController.setIncognito(false);
        return Screen.start();
    }

    /** Types a URL and submits it; the engine's part: the page starts, is committed and ends. */
    static void visit(BrowserActivity activity, String typed) {
        Screen.submit(activity, typed);
        WebView view = activity.getController().getCurrentTab().getWebView().getWebView();
        String url = shadowOf(view).getLastLoadedUrl();
        // Calling onPageStarted, doUpdateVisitedHistory and onPageFinished in that order gives the
        // browser a finished visit. The tests visit a page twice to get it into most visited and
        // completion.
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().doUpdateVisitedHistory(view, url, false);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        Screen.frames(activity);
    }

    /** Types as a keyboard does: the cursor goes past the selection, then the key replaces it. */
    static void type(EditText edit, String keys) {
        for (char key : keys.toCharArray()) {
            // Example: after "z" is completed to "zebrapages.example" with "ebrapages.example"
            // selected, start is 1 and end is 18. The cursor moves to 18, then "e" replaces 1..18,
            // leaving "ze".
            int start = edit.getSelectionStart();
            int end = edit.getSelectionEnd();
            edit.setSelection(end);
            edit.getText().replace(start, end, String.valueOf(key));
        }
    }

    /** The texts of the views under v, with a separator. */
    static String texts(View v) {
        // A TextView, including an EditText, adds its text plus "|" and is not descended into.
        // Groups are walked depth-first, so texts come out in child order.
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "|";
        }
        StringBuilder out = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Lets the input page's query thread answer, up to a few seconds. */
    static String waitForRows(BrowserActivity activity, ListView list, String last) throws Exception {
        // At most 200 rounds of 20 ms, about four seconds. Each round runs pending main-thread
        // work and draws, so rows posted from the query thread reach the list. The helper returns
        // what is shown even when last never appears, leaving the caller's assertions to fail.
        for (int i = 0; i < 200 && !texts(list).contains(last); i++) {
            Thread.sleep(20);
            Screen.idle();
            Screen.draw(activity);
        }
        return texts(list);
    }

    @Test
    public void typedPrefixShowsHistoryAndBookmarkRowsInlineCompletionAndEngineSuggestions() throws Exception {
        LocalServer server = new LocalServer();
        // Answers in a suggest JSON shape: the query, then an array of two suggestions built from
        // it. substring(2) drops the leading "q=" before decoding; for "q=ze" the reply is
        // ["ze",["ze one","ze two"]].
        server.handle("/complete", request -> {
            String q = URLDecoder.decode(request.query.substring(2), "UTF-8");
            JSONArray answer = new JSONArray().put(q).put(new JSONArray().put(q + " one").put(q + " two"));
            return new LocalServer.Response(200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        });
        String base = server.start();
        BrowserActivity activity = start();
        SearchEngineInfo engine = BrowserSettingsModel.getInstance().getSearchEngine();
        String suggestUrl = engine.getSuggestUrl();
        // The typed text fills {searchTerms}, which is why the last request's query is expected to
        // be "q=ze".
        engine.setSuggestUrl(base + "/complete?q={searchTerms}");
        try {
            // Two visits make the zebrapages page a history and completion candidate. The zebu
            // page is submitted once and then starred, so it appears as a bookmark.
            visit(activity, "www.zebrapages.example");
            visit(activity, "www.zebrapages.example");
            Screen.submit(activity, "www.zebu.example");
            Screen.more(activity).findViewById(R.id.top_item_3).performClick();
            Screen.frames(activity);

            activity.getController().getAddressBar().showContextMenu(0);
            Screen.frames(activity);
            EditText edit = (EditText) activity.findViewById(R.id.address_bar_edit_text);
            edit.requestFocus();
            ListView list = (ListView) activity.findViewById(R.id.address_bar_listview);
            type(edit, "z");
            // Waiting for the "z" answer before the second key keeps the "ze" answer in a request
            // of its own, which the final query check relies on.
            waitForRows(activity, list, "z two");
            type(edit, "e");
            String rows = waitForRows(activity, list, "ze two");

            assertTrue(list.isShown());
            assertTrue(rows, rows.contains("ze one|ze two|"));
            assertTrue(rows, rows.contains("zebrapages.example"));
            assertTrue(rows, rows.contains("zebu.example"));
            // The visited page completes the typed prefix, the completed part selected.
            assertEquals("zebrapages.example", edit.getText().toString());
            // The selection runs from 2 to the end: the two typed characters stay, and the
            // completed rest is selected so the next key replaces it.
            assertEquals(2, edit.getSelectionStart());
            assertEquals(edit.length(), edit.getSelectionEnd());
            // Only the newest request is checked, because earlier ones carried "q=z".
            assertEquals("q=ze", server.requests().get(server.requests().size() - 1).query);
        } finally {
            engine.setSuggestUrl(suggestUrl);
            server.stop();
        }
    }

    @Test
    public void aPageVisitedTwiceShowsOnHomeAndItsDeleteRemovesIt() {
        BrowserActivity activity = start();
        visit(activity, "www.okapi.example");
        visit(activity, "www.okapi.example");
        // Back to home, where the twice-visited page must head the most-visited list with its full
        // http address as the row text.
        Screen.back(activity);
        ViewGroup mostVisited = (ViewGroup) activity.findViewById(R.id.home_most_visit);
        assertTrue(mostVisited.isShown());
        View row = mostVisited.getChildAt(0);
        assertEquals("http://www.okapi.example|", texts(row));

        row.performLongClick();
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_choice_list);
        // The delete entry is the last row of the long-press menu. Its view comes from the
        // adapter, and its text is checked before the click that removes the row.
        int delete = menu.getCount() - 1;
        View item = menu.getAdapter().getView(delete, null, menu);
        assertEquals(activity.getString(R.string.delete) + "|", texts(item));
        menu.performItemClick(item, delete, 0);
        Screen.frames(activity);
        assertFalse(texts(mostVisited), texts(mostVisited).contains("okapi"));
    }

    @Test
    public void aBarShownOnTheHomeTabShowsOverHome() {
        BrowserActivity activity = start();
        BottomInfoBar bar = new BottomInfoBar(null, activity, InfoBar.InfoBarType.DefaultBrowser);
        bar.configure(BottomInfoBar.BarLayout.CONTENT_ONLY, "Make it the default?", "Later", "Set", 0, null, null);
        // showInfoBar returns true when the current tab, still on home, takes the bar, which must
        // then be shown over home with its message.
        assertTrue(activity.getController().getCurrentTab().showInfoBar(bar));
        Screen.frames(activity);
        assertTrue(bar.isShown());
        assertTrue(texts(bar), texts(bar).contains("Make it the default?|"));
    }

    @Test
    public void theSearchNotificationsSearchOpensTheAddressInputPage() {
        BrowserActivity activity = start();
        assertNull(activity.findViewById(R.id.address_bar_edit_text));
        SearchNotification.show();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Nothing taps the notification, so its content intent is read from the PendingIntent
        // shadow and delivered by hand.
        Intent search = shadowOf(shadowOf(manager).getNotification(1001).contentIntent).getSavedIntent();
        // The browser runs as the single task, so the tap reaches it as a new intent.
        activity.onNewIntent(search);
        Screen.frames(activity);
        assertTrue(activity.findViewById(R.id.address_bar_edit_text).isShown());
    }

    @Test
    public void nightModeFromTheMoreMenuSetsTheSettingAndTheScreen() {
        BrowserActivity activity = start();
        View home = (View) activity.findViewById(R.id.home_view_scroll).getParent();
        // The day colour is recorded so the test can check that leaving night mode puts it back.
        int day = ((ColorDrawable) home.getBackground()).getColor();
        Screen.menu(activity, R.string.night_mode);
        assertTrue(BrowserSettingsModel.getInstance().isNightMode());
        // The night colour is the one HomeViewStyle resolves for these arguments, compared as a
        // resolved colour int.
        assertEquals(activity.getColor(HomeViewStyle.getResource(256, 4)), ((ColorDrawable) home.getBackground()).getColor());
        Screen.menu(activity, R.string.exit_night_mode);
        assertFalse(BrowserSettingsModel.getInstance().isNightMode());
        assertEquals(day, ((ColorDrawable) home.getBackground()).getColor());
    }
}
