/*
 * Adds a quick-access site through the editor that the home grid's last tile opens, then checks
 * both the grid and the quick access store. The editor activity is built by hand from the intent
 * the main screen started for a result, so ids can be cleared between create and start. A second
 * add with the same URL is expected to be refused with a toast, leaving one stored entry.
 */
package com.galvano.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.home.data.GridItem;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.screen.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The quick-site editor the home grid's add tile opens (request 13, kui_tab_content). */
@RunWith(RobolectricTestRunner.class)
public class QuickSiteTest {

    @Test
    public void addingOnTheCustomPagePutsTheSiteOnTheHomeGridOnce() {
        BrowserActivity main = Screen.start();
        AdapterView<?> grid = main.findViewById(R.id.grid_layout);
        // The add tile is the grid's last item, of type "add".
        int add = grid.getCount() - 1;
        assertEquals("add", ((GridItem) grid.getItemAtPosition(add)).type);

        grid.performItemClick(null, add, add);
        // Robolectric records the started intent instead of launching it, and the intent is
        // replayed into ToolkitActivity below.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // The tab strip and title change inside onLayout, where the platform logs a view's
        // toString, which a pinned id cannot name here (GUIDE): the ids go before the first layout.
        ActivityController<ToolkitActivity> c = Robolectric.buildActivity(ToolkitActivity.class, intent).create();
        ToolkitActivity a = c.get();
        a.findViewById(R.id.tab_titles_layout).setId(View.NO_ID);
        a.findViewById(R.id.tab_layout).setId(View.NO_ID);
        a.findViewById(R.id.k_title).findViewById(R.id.name).setId(View.NO_ID);
        c.start().resume().visible();
        Screen.idle();

        // The tab buttons are the first child of tab_indicator's parent. The second one switches
        // tab_content to index 1, the custom page.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) a.findViewById(R.id.tab_indicator).getParent()).getChildAt(0);
        tabs.getChildAt(1).performClick();
        assertEquals(1, ((FragmentLayout) a.findViewById(R.id.tab_content)).getCurrentIndex());
        ((EditText) a.findViewById(R.id.quick_access_add_site_title)).setText("Mine");
        ((EditText) a.findViewById(R.id.quick_access_add_site_url)).setText("mine.quick.test");
        a.findViewById(R.id.quick_access_add).performClick();
        Screen.settle();

        boolean onGrid = false;
        for (int i = 0; i < grid.getCount(); i++) {
            GridItem item = (GridItem) grid.getItemAtPosition(i);
            // A match needs the title plus a URL that contains the typed host, not an exact URL.
            onGrid |= "Mine".equals(item.title) && item.url.contains("mine.quick.test");
        }
        assertTrue(onGrid);
        boolean stored = false;
        // The store is checked apart from the grid above.
        for (GridItem item : DataManager.getInstance().getQuickAccessProvider().getItems(false)) {
            stored |= "Mine".equals(item.title);
        }
        assertTrue(stored);

        // The same site typed again is refused: the grid keeps one.
        ((EditText) a.findViewById(R.id.quick_access_add_site_url)).setText("mine.quick.test");
        a.findViewById(R.id.quick_access_add).performClick();
        Screen.settle();
        assertEquals(a.getString(R.string.quicksite_repeated_url), ShadowToast.getTextOfLatestToast());
        int mine = 0;
        for (GridItem item : DataManager.getInstance().getQuickAccessProvider().getItems(false)) {
            mine += "Mine".equals(item.title) ? 1 : 0;
        }
        assertEquals(1, mine);
    }
}
