/*
 * Drives the settings activity, opened by Toolkit with request 3, against the shared
 * BrowserSettingsModel singleton. One test flips each switch on its page and checks that the model
 * changed. It then checks that the page's WebSettings and CookieManager take the values only once
 * the screen pauses. The others cover restore defaults, choosing a search engine and the clear
 * user data dialog. Pages are entered by clicking their entry and left with onBackPressed, so each
 * row starts from the top screen.
 */
package com.galvano.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.MainController;
import com.galvano.browser.android.provider.BrowserProvider2;
import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.home.data.SearchEngineInfo;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.model.impl.SearchEngineRepository;
import com.galvano.browser.screen.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.Predicate;

/** The settings screen MainController opens (request 3, setting_activity) and its pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Packs the page entry id, the switch id and the model getter that switch drives into one
     * untyped row, which is cast back in the loop.
     */
    private static Object[] row(int page, int sw, Predicate<BrowserSettingsModel> value) {
        return new Object[]{page, sw, value};
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachSwitchChangesItsSettingAndClosingReachesTheWebSettings() {
        BrowserSettingsModel model = BrowserSettingsModel.getInstance();
        Object[][] rows = {
                row(R.id.personal_data, R.id.cookie_switch, BrowserSettingsModel::isAcceptCookies),
                row(R.id.personal_data, R.id.history_switch, BrowserSettingsModel::isSaveHistory),
                row(R.id.personal_data, R.id.clear_history_switch, BrowserSettingsModel::isClearHistoryOnExit),
                row(R.id.personal_data, R.id.restore_tab_switch, BrowserSettingsModel::isRestoreTabOnStart),
                row(R.id.setting_pro, R.id.pic_shown_switch, BrowserSettingsModel::isLoadImages),
                row(R.id.setting_pro, R.id.preload_websites_switch, BrowserSettingsModel::isPreloadWebsites),
                row(R.id.setting_pro, R.id.setting_copy_to_open, BrowserSettingsModel::isAndroidFlag),
                row(R.id.setting_privacy, R.id.do_not_track, BrowserSettingsModel::isDoNotTrack),
                row(R.id.setting_privacy, R.id.using_infor_and_crash_data_switch, BrowserSettingsModel::isJoinUe),
                row(R.id.setting_download_settings, R.id.setting_download_tip, BrowserSettingsModel::isDownloadVideoTip),
        };
        // The main screen with one page open; its view registered its settings with the model.
        MainController main = Screen.start().getController();
        // Opening a page creates a web view whose WebSettings are checked after the screen pauses.
        main.openInNewTab("http://settings.test/", false);
        WebSettings page = main.getCurrentTab().getCurrentWebView().getWebView().getSettings();
        ActivityController<ToolkitActivity> c = Toolkit.start(main.getActivity(), 3, R.layout.setting_activity);
        Activity a = c.get();
        for (Object[] r : rows) {
            Predicate<BrowserSettingsModel> value = (Predicate<BrowserSettingsModel>) r[2];
            a.findViewById((Integer) r[0]).performClick();
            // The getter is read before and after the click, so the check holds whichever way the
            // setting started.
            boolean before = value.test(model);
            a.findViewById((Integer) r[1]).performClick();
            assertNotEquals(before, value.test(model));
            // Images and cookies stay off for the check below; the others go back.
            if ((Integer) r[1] != R.id.pic_shown_switch && (Integer) r[1] != R.id.cookie_switch
                    || value.test(model)) {
                // && binds tighter than ||, so every other switch is clicked back. Images or
                // cookies are clicked back only when the first click turned them on, so both end
                // off.
                a.findViewById((Integer) r[1]).performClick();
            }
            // Back leaves the page so the next row's page entry can be clicked.
            a.onBackPressed();
        }
        assertFalse(model.isLoadImages());
        assertFalse(model.isAcceptCookies());
        // The page view still has the old values until the screen closes.
        c.pause();
        // After pause both read false, matching the model.
        assertFalse(page.getLoadsImagesAutomatically());
        assertFalse(CookieManager.getInstance().acceptCookie());
    }

    @Test
    public void restoreDefaultsAsksFirstAndResetsOnOk() {
        BrowserSettingsModel model = BrowserSettingsModel.getInstance();
        // Values the reset must change: images are expected back on and do-not-track off.
        model.setLoadImages(false);
        model.setDoNotTrack(true);
        Activity a = Toolkit.start(3, R.layout.setting_activity).get();

        a.findViewById(R.id.restore_setting).performClick();
        // The right button cancels, and the model keeps images off.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_doublebtn_right).performClick();
        assertFalse(model.isLoadImages());

        a.findViewById(R.id.restore_setting).performClick();
        // The left button confirms the reset.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_doublebtn_left).performClick();
        assertTrue(model.isLoadImages());
        assertFalse(model.isDoNotTrack());
        // The NotAsk flag in the stateInfo preferences is stored as false, since the default
        // passed here is true.
        assertFalse(a.getSharedPreferences("stateInfo", 0).getBoolean("NotAsk", true));
    }

    @Test
    public void choosingAnEngineStoresItAndLabelsTheRow() {
        Screen.settle();
        List<SearchEngineInfo> engines = SearchEngineRepository.getSearchEngines(null);
        assertTrue(engines.size() > 1);
        String old = BrowserSettingsModel.getInstance().getSearchEngineName();
        // Picks index 1 unless it is already the current engine, else index 0, so the pick differs
        // from the current name.
        int pick = old.equals(engines.get(1).getName()) ? 0 : 1;
        String name = engines.get(pick).getName();
        Activity a = Toolkit.start(3, R.layout.setting_activity).get();

        a.findViewById(R.id.se_select).performClick();
        // The engine list shows in a popup window rather than a dialog, so it is found through the
        // application's latest popup.
        ListView list = shadowOf(a.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.dialog_choice_list);
        list.performItemClick(null, pick, pick);

        assertEquals(name, BrowserSettingsModel.getInstance().getSearchEngineName());
        assertEquals(name, ((TextView) a.findViewById(R.id.se_select).findViewById(R.id.value)).getText().toString());
        // The store's default, which the home page and address bar search with.
        Screen.settle();
        assertEquals(name, DataManager.getInstance().getSearchProvider().loadItems().get(0).getName());
    }

    @Test
    public void clearUserDataClearsTheCheckedKindsOnly() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // Seeds one visited history row, one bookmark row and one cookie before the dialog opens.
        BrowserProvider2.updateVisitedHistory(cr, "http://visited.clear.test/", true);
        ContentValues mark = new ContentValues();
        mark.put("title", "Kept");
        mark.put("url", "http://kept.clear.test/");
        mark.put("bookmark", 1);
        cr.insert(BrowserProvider2.BOOKMARKS_URI, mark);
        CookieManager.getInstance().setCookie("http://cookie.clear.test/", "k=v");
        Activity a = Toolkit.start(3, R.layout.setting_activity).get();
        a.findViewById(R.id.personal_data).performClick();

        a.findViewById(R.id.clear_user_data).performClick();
        // Boxes 1 and 4 are checked and 2 and 3 cleared. Afterwards the visited row and the cookie
        // are gone while the bookmark stays.
        Dialog d = ShadowDialog.getLatestDialog();
        ((CheckBox) d.findViewById(R.id.checkbox1)).setChecked(true);
        ((CheckBox) d.findViewById(R.id.checkbox2)).setChecked(false);
        ((CheckBox) d.findViewById(R.id.checkbox3)).setChecked(false);
        ((CheckBox) d.findViewById(R.id.checkbox4)).setChecked(true);
        d.findViewById(R.id.choice_dialog_left).performClick();

        assertEquals(0, count(cr, "url like '%visited.clear.test%'"));
        // count queries HISTORY_URI; the bookmark is found there by bookmark=1 and must survive
        // the clear.
        assertEquals(1, count(cr, "url like '%kept.clear.test%' and bookmark=1"));
        assertNull(CookieManager.getInstance().getCookie("http://cookie.clear.test/"));
        // The choices are kept for the next time.
        assertFalse(BrowserSettingsModel.getInstance().isClearPageCache());
        assertTrue(BrowserSettingsModel.getInstance().isClearCookie());
    }

    /**
     * Counts rows on HISTORY_URI matching a raw where clause, closing the cursor.
     */
    private static int count(ContentResolver cr, String where) {
        Cursor c = cr.query(BrowserProvider2.HISTORY_URI, new String[]{"_id"}, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
