/*
 * Simulates a long press on a link and checks the menu it brings up. The press works by putting an
 * anchor hit-test result for the link on the view, then long-clicking it; the newest dialog's
 * choice list is the menu. The list adapter yields string resource IDs, so choices are looked up
 * by those IDs and clicked through the list view. The test copies the link to the clipboard and
 * opens it in a tab behind the current one, then incognito is switched back on.
 */
package com.galvano.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.screen.Screen;
import com.galvano.browser.tabswitch.TabSwitchController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Long press on a link: the menu's choices act on the link pressed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineWebViewShadow.class)
public class ContextMenuTest {
    /**
     * The link in the hit-test result; both the clipboard and the new tab's load are checked
     * against it.
     */
    private static final String LINK = "http://pressed.example/story";

    @After
    public void defaultMode() {
        // Tests turn incognito off; this turns it back on, so the next test starts in incognito
        // mode.
        TabSwitchController.setIncognito(true);
    }

    @Test
    public void linkMenuCopiesTheLinkAndOpensItInABackgroundTab() {
        MainController controller = Screen.start().getController();
        // Turned off after the screen starts and before the page opens, so the page is in a normal
        // tab.
        TabSwitchController.setIncognito(false);
        WebView view = Engine.open(controller, "http://page.example/", "Page");
        KTabController tabs = controller.getTabController();
        BrowserTab page = tabs.getCurrentTab();

        ListView menu = longPressLink(view);
        // The order of the choices is checked exactly; adding or moving one breaks this list.
        assertEquals(Arrays.asList(R.string.contextmenu_openlink_newtab, R.string.contextmenu_openlink_back,
                R.string.contextmenu_open_in_incognito_tab, R.string.contextmenu_copy_curlink,
                R.string.contextmenu_share), items(menu));
        choose(menu, R.string.contextmenu_copy_curlink);
        ClipboardManager clipboard = (ClipboardManager) controller.getContext2().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(LINK, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        int count = tabs.getTabCount();
        // A second long press gives a fresh menu for the second choice.
        choose(longPressLink(view), R.string.contextmenu_openlink_back);
        Screen.idle();
        // Opening in the background adds one tab but leaves the pressed page current, and the new
        // tab sits right after it.
        assertEquals(count + 1, tabs.getTabCount());
        assertSame(page, tabs.getCurrentTab());
        BrowserTab opened = tabs.getTab(tabs.indexOf(page) + 1);
        assertEquals(LINK, Engine.shadow(opened.getCurrentWebView().getWebView()).getLastLoadedUrl());
    }

    private static ListView longPressLink(WebView view) {
        // The program reads this hit-test result on long press to learn that a link with this URL
        // was pressed.
        Engine.shadow(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK));
        view.performLongClick();
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_choice_list);
    }

    private static List<Integer> items(ListView menu) {
        List<Integer> items = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Items are string resource IDs, so the list compares directly with the R.string
            // constants.
            items.add((Integer) menu.getAdapter().getItem(i));
        }
        return items;
    }

    private static void choose(ListView menu, int item) {
        ListAdapter adapter = menu.getAdapter();
        int position = items(menu).indexOf(item);
        // indexOf gives the row position of the choice, which is used both for the row view and
        // the click.
        menu.performItemClick(adapter.getView(position, null, menu), position, position);
    }
}
