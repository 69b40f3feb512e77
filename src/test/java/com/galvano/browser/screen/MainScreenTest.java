/*
 * Covers the main screen from a normal start: home layout, typed addresses and searches, engine
 * choice, back and home navigation, the quit dialog, teardown, tab counts, bookmarking and full
 * screen. Package-visible helpers read the last URL the current tab's web view was given and
 * whether home is showing, and other test classes reuse them. Each test begins with Screen.start,
 * drives the UI through the Screen helpers, then checks views, settings, Robolectric shadows or
 * the bookmarks provider.
 */
package com.galvano.browser.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.BrowserTab;
import com.galvano.browser.android.provider.BrowserProvider2;
import com.galvano.browser.http.NetworkStateObserver;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.service.NotificationService;
import com.galvano.browser.tabswitch.TabSwitchController;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen from the launcher start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The WebView shadow records the URL handed to the current tab's web view, so tests compare
     * that string without any page loading.
     */
    static String loadedUrl(BrowserActivity activity) {
        BrowserTab tab = activity.getController().getCurrentTab();
        return shadowOf(tab.getWebView().getWebView()).getLastLoadedUrl();
    }

    /**
     * Home counts as shown only when the search box is visible and the web view holder is not.
     * After a load the holder is shown instead, as the typed-URL test checks.
     */
    static boolean homeShown(BrowserActivity activity) {
        return activity.findViewById(R.id.home_search_input).isShown()
                && !activity.findViewById(R.id.webviewholder).isShown();
    }

    static String text(BrowserActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherStartShowsHomeWithSearchBoxGridAndTabCount() {
        BrowserActivity activity = Screen.start();
        assertTrue(homeShown(activity));
        ViewGroup grid = (ViewGroup) activity.findViewById(R.id.grid_layout);
        // The grid must hold more than one laid-out tile, and its first tile's title is checked
        // against the preset.
        assertTrue(grid.isShown() && grid.getChildCount() > 1);
        assertEquals("Google", ((TextView) grid.getChildAt(0).findViewById(R.id.grid_item_title)).getText().toString());
        // The home counter reads "1" because the launcher start opens a single tab.
        assertEquals("1", text(activity, R.id.home_tabs_count));
        assertTrue(activity.getController().isHomePage());
    }

    @Test
    public void typedUrlLoadsInTheCurrentTabUnderTheAddressBar() {
        BrowserActivity activity = Screen.start();
        Screen.submit(activity, "example.com");
        assertEquals("http://example.com", loadedUrl(activity));
        assertTrue(activity.findViewById(R.id.address_bar).isShown());
        assertTrue(activity.findViewById(R.id.webviewholder).isShown());
        assertEquals(1, activity.getController().getTabController().getTabCount());
    }

    @Test
    public void typedWordsLoadTheChosenEnginesSearch() {
        BrowserActivity activity = Screen.start();
        Screen.submit(activity, "red apples");
        // The expected URL is built by the selected engine itself, so the test holds for whichever
        // engine is the default. The space must come out encoded as "+".
        String search = BrowserSettingsModel.getInstance().getSearchEngine().buildSearchUrl("red apples");
        assertTrue(search, search.contains("red+apples"));
        assertEquals(search, loadedUrl(activity));
    }

    @Test
    public void engineChosenFromTheHomeLogoSearchesTypedWords() {
        BrowserActivity activity = Screen.start();
        activity.findViewById(R.id.layout_home_search_logo).performClick();
        Screen.frames(activity);
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.dialog_choice_list);
        String before = BrowserSettingsModel.getInstance().getSearchEngineName();
        // Clicks row 0, or row 2 when the current engine has the name in the check, so that the
        // click should change the engine; assertNotEquals verifies that it did.
        int other = "Bing".equals(before) ? 0 : 2;
        list.performItemClick(list.getChildAt(other), other, 0);
        Screen.frames(activity);
        String chosen = BrowserSettingsModel.getInstance().getSearchEngineName();
        assertNotEquals(before, chosen);
        Screen.submit(activity, "red apples");
        // The chosen engine's lower-cased name is expected somewhere in the loaded search URL.
        assertTrue(loadedUrl(activity), loadedUrl(activity).contains(chosen.toLowerCase()));
    }

    @Test
    public void backFromAWebPageReturnsHome() {
        BrowserActivity activity = Screen.start();
        Screen.submit(activity, "example.com");
        // Back from a loaded page returns to home in the same tab rather than closing it, so the
        // count stays 1.
        Screen.back(activity);
        assertTrue(homeShown(activity));
        assertTrue(activity.getController().isHomePage());
        assertEquals(1, activity.getController().getTabController().getTabCount());
    }

    @Test
    public void homeFromTheMoreMenuShowsHome() {
        BrowserActivity activity = Screen.start();
        Screen.submit(activity, "example.com");
        // top_item_2 of the more menu is the entry this test uses to go home from a loaded page.
        Screen.more(activity).findViewById(R.id.top_item_2).performClick();
        Screen.frames(activity);
        assertTrue(homeShown(activity));
        assertTrue(activity.getController().isHomePage());
    }

    @Test
    public void backOnHomeShowsTheQuitDialog() {
        BrowserActivity activity = Screen.start();
        // On home with nothing else open, back asks before quitting: a dialog with a right button
        // shows, and the activity is not finishing.
        Screen.back(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.common_dialog_right_button).isShown());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void leavingTheScreenForGoodRaisesNothing() throws Exception {
        // The network receiver is static: one that an earlier test registered is that test's
        // application's, which this start's cannot unregister.
        Field receiver = NetworkStateObserver.class.getDeclaredField("receiver");
        // Clearing the static field means this activity's teardown does not try to unregister a
        // receiver that belongs to another test's application.
        receiver.setAccessible(true);
        receiver.set(null, null);
        BrowserActivity activity = Screen.start();
        View home = (View) activity.findViewById(R.id.home_view_scroll).getParent();
        // The home background colour is recorded so the test can show that a later night-mode post
        // leaves it unchanged.
        int background = ((ColorDrawable) home.getBackground()).getColor();
        // Pause, stop and destroy run in lifecycle order on the controller Screen.start used.
        Screen.lifecycle.pause().stop().destroy();
        assertTrue(Screen.lifecycle.get().isDestroyed());
        // A later night mode switch no longer reaches the destroyed home page.
        NotificationService.getInstance().post(NotificationService.CHANNEL_NIGHT_MODE,
                !BrowserSettingsModel.getInstance().isNightMode(), null);
        assertEquals(background, ((ColorDrawable) home.getBackground()).getColor());
    }

    @Test
    public void newTabAndIncognitoTabRaiseTheTabCount() {
        // setIncognito is static state, so it is reset before the start in case an earlier test
        // left it on.
        TabSwitchController.setIncognito(false);
        BrowserActivity activity = Screen.start();
        activity.getController().openNewTab(false);
        Screen.frames(activity);
        // After openNewTab(false), the home counter shows "2" and the new current tab is a normal
        // one.
        assertEquals("2", text(activity, R.id.home_tabs_count));
        assertFalse(activity.getController().getCurrentTab().isIncognito());
        activity.getController().openInIncognitoTab("http://example.org/");
        Screen.frames(activity);
        // The bar counts the tabs of the current list: the incognito one holds the new tab.
        assertEquals("1", text(activity, R.id.addrbar_tabs_count));
        assertTrue(activity.getController().getCurrentTab().isIncognito());
        // The total spans both lists: two normal tabs plus one incognito tab make 3, while the bar
        // shows only the incognito list's 1.
        assertEquals(3, activity.getController().getTabController().getTabCount());
    }

    @Test
    public void starBookmarksThePage() {
        BrowserActivity activity = Screen.start();
        Screen.submit(activity, "star.example.com");
        // top_item_3 is the star. The toast, the third toolbar icon and a provider row all confirm
        // the bookmark.
        Screen.more(activity).findViewById(R.id.top_item_3).performClick();
        Screen.frames(activity);
        assertEquals(activity.getString(R.string.address_bar_add_bookmark), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.menu_icon_addbookmark_on, activity.getController().getToolbarMenuIcons()[2]);
        // The LIKE pattern finds the host anywhere in the stored URL, since the typed text had no
        // scheme. A count of exactly 1 means the star stored one row.
        try (Cursor c = activity.getContentResolver().query(BrowserProvider2.BOOKMARKS_URI, null,
                "url LIKE ?", new String[]{"%star.example.com%"}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void fullScreenFromTheMoreMenuSetsTheSettingAndTheWindow() {
        BrowserActivity activity = Screen.start();
        Screen.submit(activity, "example.com");
        // Showing pages does not touch the setting.
        assertFalse(BrowserSettingsModel.getInstance().isFullScreen());
        Screen.menu(activity, R.string.full_screen);
        assertTrue(BrowserSettingsModel.getInstance().isFullScreen());
        // The window flags hold other bits too, so FLAG_FULLSCREEN is tested by mask.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(activity.findViewById(R.id.full_screen_button).isShown());
        // The same menu then offers the exit entry, and using it clears both the setting and the
        // window flag.
        Screen.menu(activity, R.string.exit_full_screen);
        assertFalse(BrowserSettingsModel.getInstance().isFullScreen());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
