package com.galvano.browser.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.galvano.browser.home.SearchHistoryTable;
import com.galvano.browser.model.IBookmark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bookmark/history store behind the address-bar suggestions, most visited and the bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class BrowserProvider2Test {

    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void visitsAreCountedAndTheGivenGroupBySelectionSumsThem() {
        BrowserProvider2.updateVisitedHistory(cr, "http://Example.com/a", true);
        BrowserProvider2.updateVisitedHistory(cr, "http://example.com/a", true);
        BrowserProvider2.updateVisitedHistory(cr, "http://typed.com/", false);
        // A second row for the same page, as a title update leaves one.
        ContentValues row = new ContentValues();
        row.put("url", "http://example.com/a");
        row.put("title", "A");
        row.put("visits", 1);
        cr.insert(BrowserProvider2.HISTORY_URI, row);

        Cursor c = cr.query(BrowserProvider2.BOOKMARKS_URI,
                new String[]{"url", "sum(visits) as visitcount", "max(user_entered) as maxuserenter"},
                "visits>0) group by (url", null, "visitcount desc limit 25");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("http://example.com/a", c.getString(0));
        assertEquals(3, c.getInt(1));
        c.close();

        c = cr.query(BrowserProvider2.HISTORY_URI, BrowserProvider2.HISTORY_PROJECTION,
                "url=?", new String[]{"http://typed.com/"}, null);
        c.moveToFirst();
        assertEquals(0, c.getInt(2));
        assertEquals(1, c.getInt(9));
        c.close();
    }

    @Test
    public void clearHistoryKeepsBookmarksAndFolders() {
        ContentValues folder = new ContentValues();
        folder.put("title", "Work");
        folder.put("bookmark", 1);
        folder.put("type", BrowserProvider2.POSITIONS.TYPE_FOLDER);
        Uri folderUri = cr.insert(BrowserProvider2.BOOKMARKS_URI, folder);
        ContentValues mark = new ContentValues();
        mark.put("title", "News");
        mark.put("url", "http://news.com/");
        mark.put("bookmark", 1);
        mark.put("type", BrowserProvider2.POSITIONS.TYPE_BOOKMARK);
        cr.insert(BrowserProvider2.BOOKMARKS_URI, mark);
        BrowserProvider2.updateVisitedHistory(cr, "http://news.com/", true);
        BrowserProvider2.updateVisitedHistory(cr, "http://other.com/", true);
        SearchHistoryTable.insertHistory(BrowserProvider.getDatabase(), "news", 0);
        assertTrue(SearchHistoryTable.findHistoryId(BrowserProvider.getDatabase(), "news") >= 0);

        // The database part of clearing user data, in BrowserSettingsModel.clearAllData's order.
        BrowserProvider2.clearHistory(cr);
        BrowserProvider2.clearSearches(cr);
        SearchHistoryTable.deleteAllHistory();

        Cursor c = cr.query(BrowserProvider2.BOOKMARKS_URI, BrowserProvider2.PROJECTION, null, null, "_id");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        // Rows are written with POSITIONS' types and read with BookmarkNode's.
        assertEquals(new IBookmark.BookmarkNode(true).type, c.getInt(18));
        c.moveToNext();
        assertEquals(new IBookmark.BookmarkNode(false).type, c.getInt(18));
        assertEquals("http://news.com/", c.getString(2));
        assertEquals(0, c.getInt(3));
        c.close();

        c = cr.query(folderUri, new String[]{"title"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Work", c.getString(0));
        c.close();
        assertEquals(-1, SearchHistoryTable.findHistoryId(BrowserProvider.getDatabase(), "news"));
    }
}
