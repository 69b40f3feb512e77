/*
 * Seeds a folder under a root node with a bookmark inside it, two visited URLs and one search
 * term. It then opens the clear-data dialog, ticks all four boxes and presses the confirming
 * button. The checks are the toast text, an empty most-visited list, the search term gone, and
 * both bookmark rows kept with the bookmark still filed under the folder. Screen.settle between
 * steps lets the queued writes and the clearing finish before anything is read.
 */
package com.galvano.browser.clear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.widget.CheckBox;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.EngineController;
import com.galvano.browser.android.provider.BrowserProvider;
import com.galvano.browser.android.provider.BrowserProvider2;
import com.galvano.browser.home.SearchHistoryTable;
import com.galvano.browser.model.IBookmark.BookmarkNode;
import com.galvano.browser.model.impl.UrlSuggestionQuery;
import com.galvano.browser.screen.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Clearing user data from the settings takes history and searches and leaves bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class ClearDataDialogTest {

    @Test
    public void clearingFromSettingsLeavesBookmarksAndFolders() {
        // A bare Robolectric Activity is enough to host the dialog and to give a ContentResolver.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BookmarkNode root = BookmarkNode.createFolder("Bookmarks");
        BookmarkNode folder = new BookmarkNode(true);
        folder.title = "Reading";
        BookmarkNode mark = new BookmarkNode(false);
        mark.title = "Journal";
        mark.url = "http://journal.example/";
        EngineController.getInstance().getManager().getBookmarks().insertNode(root, folder);
        // Lets the folder's insert finish before the bookmark is put in under it.
        Screen.settle();
        EngineController.getInstance().getManager().getBookmarks().insertNode(folder, mark);
        BrowserProvider2.updateVisitedHistory(activity.getContentResolver(), "http://journal.example/", true);
        BrowserProvider2.updateVisitedHistory(activity.getContentResolver(), "http://gossip.example/", true);
        SearchHistoryTable.addSearchHistory("gossip", 0);
        Screen.settle();
        // Two distinct visited URLs give two most-visited entries before clearing.
        assertEquals(2, UrlSuggestionQuery.getMostVisited(activity, 10).size());
        // findHistoryId gives -1 when the term is absent, so a value of at least 0 means it is
        // stored.
        assertTrue(SearchHistoryTable.findHistoryId(BrowserProvider.getDatabase(), "gossip") >= 0);

        // PersonalSettingView's "Clear user data": all four kinds ticked, then OK.
        ClearDataDialog.showClearDataDialog(activity, false);
        for (int id : new int[]{R.id.checkbox1, R.id.checkbox2, R.id.checkbox3, R.id.checkbox4}) {
            ((CheckBox) ShadowDialog.getLatestDialog().findViewById(id)).setChecked(true);
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.choice_dialog_left).performClick();
        Screen.settle();

        assertEquals(activity.getString(R.string.pb_toast_data_cleaned_hint), ShadowToast.getTextOfLatestToast());
        assertTrue(UrlSuggestionQuery.getMostVisited(activity, 10).isEmpty());
        assertEquals(-1, SearchHistoryTable.findHistoryId(BrowserProvider.getDatabase(), "gossip"));
        Cursor c = activity.getContentResolver().query(BrowserProvider2.BOOKMARKS_URI,
                new String[]{"title", "url", "folder_id"}, null, null, "_id");
        // The folder and the bookmark both survive the clearing.
        assertEquals(2, c.getCount());
        // The last row by _id is the bookmark, because it was inserted after the folder.
        c.moveToLast();
        assertEquals("http://journal.example/", c.getString(1));
        // The bookmark must still point at the folder's id.
        assertEquals(folder.id, c.getInt(2));
        c.close();
    }
}
