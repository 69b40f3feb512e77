/*
 * Robolectric tests of ADBlockActivity driven through its views. Each test opens the screen with
 * openScreen, presses views with click so queued main-looper work runs, and accepts dialogs with
 * confirm. State is set up through the settings model, the page's JavaScript interface or the
 * whitelist helper. Results are checked both on screen and in the backing stores.
 */
package com.galvano.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.core.kandroidwebview.ElementWebView;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.screen.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import antivirus.privatebrowsing.adblock.WhiteListDb;
import kk.cc.antivirus.privatebrowsing.customadblock.AdBlockDatabaseHelper;
import kk.cc.antivirus.privatebrowsing.customadblock.AdBlockRule;
import kk.cc.antivirus.privatebrowsing.customadblock.CustomAdBlockInterface;

/** The ad-block screen: counters, the switch, clearing, the custom rules and the whitelist. */
@RunWith(RobolectricTestRunner.class)
public class ADBlockActivityTest {

    /**
     * setup() takes the activity through create, start and resume, so its views are filled before
     * a test reads them.
     */
    private static ADBlockActivity openScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ADBlockActivity.class)
                .putExtra(ADBlockActivity.SOURCE_EXTRA, 1);
        return Robolectric.buildActivity(ADBlockActivity.class, intent).setup().get();
    }

    private static void click(View view) {
        view.performClick();
        // Idling the main looper lets any dialog or list refresh the click posted happen before
        // the next step reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The confirming (left) button of the dialog shown last. */
    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog.findViewById(R.id.dialog_doublebtn_left));
    }

    private static String text(ADBlockActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsCountersSwitchesOffAndOnAndClears() {
        // The counters persist in preferences across tests, so they are cleared first; otherwise
        // the adds below would sum onto old values.
        BrowserSettingsModel settings = BrowserSettingsModel.getInstance();
        for (String key : new String[]{"adblock_total", "adblock_saved_data", "adblock_reduced_time", "adblock_filtered_pages"}) {
            settings.clearPref(key);
        }
        settings.addAdblockTotal(12345);
        settings.addAdblockSavedData(1234);
        settings.addAdblockReducedTime(10);
        settings.addAdblockFilteredPages(7);

        ADBlockActivity screen = openScreen();
        // A total of 12345 is shown capped as 9999+, saved data gets a thousands separator, and 10
        // of reduced time shows as 5.
        assertEquals("9999+", text(screen, R.id.adblock_total));
        assertEquals("1,234", text(screen, R.id.adblock_data_saved));
        assertEquals("5", text(screen, R.id.adblock_time_reduced));
        assertEquals("7", text(screen, R.id.adblock_page_filtered));

        // Switching off asks for confirmation, while switching back on below takes effect with no
        // dialog.
        click(screen.findViewById(R.id.adblock_switch));
        confirm();
        assertFalse(settings.isAdblockOpen());
        click(screen.findViewById(R.id.adblock_switch));
        assertTrue(settings.isAdblockOpen());

        // After confirmation, clearing zeroes both the label and the stored total and saved data.
        click(screen.findViewById(R.id.adblock_clear));
        confirm();
        assertEquals("0", text(screen, R.id.adblock_total));
        assertEquals(0, settings.getAdblockTotal());
        assertEquals(0, settings.getAdblockSavedData());
    }

    @Test
    public void aCustomRuleFromThePageIsListedAndDeleted() throws Exception {
        ElementWebView view = Screen.start().getController().getCurrentTab().getCurrentWebView().getWebView();
        // The rule is added through the JavaScript interface registered as customAdblock on the
        // current tab's WebView.
        CustomAdBlockInterface page = (CustomAdBlockInterface) shadowOf(view).getJavascriptInterface("customAdblock");
        page.addCustomRule("http://www.shop.example.com/item/1", "#promo-box");

        ADBlockActivity screen = openScreen();
        click(screen.findViewById(R.id.adblock_list));
        ListView list = (ListView) screen.findViewById(R.id.adblock_list_view);
        View row = null;
        // Other rules may already be listed, so the row is found by its rule text; if none
        // matches, row stays null and the next line fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("#promo-box".equals(((AdBlockRule) list.getAdapter().getItem(i)).getRuleText())) {
                row = list.getAdapter().getView(i, null, list);
            }
        }
        assertEquals("#promo-box", ((TextView) row.findViewById(R.id.text_title)).getText().toString());

        click(row);
        click(screen.findViewById(R.id.ad_remove_button));
        confirm();
        // The rule was filed under example.com, the top domain of the page URL, so no row for that
        // domain may remain.
        for (AdBlockRule rule : AdBlockDatabaseHelper.getInstance().getAllRules()) {
            assertFalse("example.com".equals(rule.getTopDomain()));
        }
        assertEquals(AdBlockDatabaseHelper.getInstance().getAllRules().size(), list.getAdapter().getCount());
    }

    @Test
    public void aWhitelistedHostIsRemoved() throws Exception {
        AdBlockingTest.startWithWhitelisted("nice.example.net");

        ADBlockActivity screen = openScreen();
        click(screen.findViewById(R.id.adblock_whitelist));
        ListView list = (ListView) screen.findViewById(R.id.adblock_whitelist_view);
        // A newly whitelisted host is expected as the last entry.
        int position = list.getAdapter().getCount() - 1;
        assertEquals("nice.example.net", list.getAdapter().getItem(position));

        // item_more opens a choice dialog; its first entry starts removal, which then asks for
        // confirmation.
        click(list.getAdapter().getView(position, null, list).findViewById(R.id.item_more));
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_choice_list);
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        confirm();

        assertFalse(WhiteListDb.getInstance().getWhiteList().contains("nice.example.net"));
        // After removal the list is one shorter, so its count equals the old last index.
        assertEquals(position, list.getAdapter().getCount());
    }
}
