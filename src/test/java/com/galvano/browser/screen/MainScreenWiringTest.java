package com.galvano.browser.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.home.data.SearchEngineInfo;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.tabswitch.TabSwitchController;

import localserver.LocalServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/** J3 on the input page, J11 on home, home info bars, J27's search action, J21 night mode. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenWiringTest {

    /** A returning user's start: the first start's private mode ended with its first pause. */
    static BrowserActivity start() {
        TabSwitchController.setIncognito(false);
        return Screen.start();
    }

    /** Types a URL and submits it; the engine's part: the page is committed to history. */
    static void visit(BrowserActivity activity, String typed) {
        Screen.submit(activity, typed);
        WebView view = activity.getController().getCurrentTab().getWebView().getWebView();
        shadowOf(view).getWebViewClient().doUpdateVisitedHistory(view, shadowOf(view).getLastLoadedUrl(), false);
        Screen.frames(activity);
    }

    /** Types as a keyboard does: the cursor goes past the selection, then the key replaces it. */
    static void type(EditText edit, String keys) {
        for (char key : keys.toCharArray()) {
            int start = edit.getSelectionStart();
            int end = edit.getSelectionEnd();
            edit.setSelection(end);
            edit.getText().replace(start, end, String.valueOf(key));
        }
    }

    /** The texts of the views under v, with a separator. */
    static String texts(View v) {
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
        server.handle("/complete", request -> {
            String q = URLDecoder.decode(request.query.substring(2), "UTF-8");
            JSONArray answer = new JSONArray().put(q).put(new JSONArray().put(q + " one").put(q + " two"));
            return new LocalServer.Response(200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        });
        String base = server.start();
        BrowserActivity activity = start();
        SearchEngineInfo engine = BrowserSettingsModel.getInstance().getSearchEngine();
        String suggestUrl = engine.getSuggestUrl();
        engine.setSuggestUrl(base + "/complete?q={searchTerms}");
        try {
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
            waitForRows(activity, list, "z two");
            type(edit, "e");
            String rows = waitForRows(activity, list, "ze two");

            assertTrue(list.isShown());
            assertTrue(rows, rows.contains("ze one|ze two|"));
            assertTrue(rows, rows.contains("zebrapages.example"));
            assertTrue(rows, rows.contains("zebu.example"));
            // The visited page completes the typed prefix, the completed part selected.
            assertEquals("zebrapages.example", edit.getText().toString());
            assertEquals(2, edit.getSelectionStart());
            assertEquals(edit.length(), edit.getSelectionEnd());
            assertEquals("q=ze", server.requests().get(server.requests().size() - 1).query);
        } finally {
            engine.setSuggestUrl(suggestUrl);
            server.stop();
        }
    }
}
