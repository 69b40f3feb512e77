/*
 * Exercises the provider through the application's ContentResolver under Robolectric. The first
 * test records visits with updateVisitedHistory, adds a second history row for the same page, and
 * then sums visits per URL through a selection that carries its own GROUP BY. The second test
 * writes rows using the POSITIONS type constants and checks that the type column reads back with
 * the values BookmarkNode gives a folder and a bookmark.
 */
package com.galvano.browser.android.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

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
        // The host differs only in letter case from the next call; the grouped query later returns
        // just the lowercase URL, so both visits end up under one stored form.
        BrowserProvider2.updateVisitedHistory(cr, "http://Example.com/a", true);
        BrowserProvider2.updateVisitedHistory(cr, "http://example.com/a", true);
        BrowserProvider2.updateVisitedHistory(cr, "http://typed.com/", false);
        // A second row for the same page, as a title update leaves one.
        ContentValues row = new ContentValues();
        row.put("url", "http://example.com/a");
        row.put("title", "A");
        row.put("visits", 1);
        cr.insert(BrowserProvider2.HISTORY_URI, row);

        // The typed.com visit is expected to be left out, because the grouped result holds one row
        // only.
        Cursor c = cr.query(BrowserProvider2.BOOKMARKS_URI,
                new String[]{"url", "sum(visits) as visitcount", "max(user_entered) as maxuserenter"},
                "visits>0) group by (url", null, "visitcount desc limit 25");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("http://example.com/a", c.getString(0));
        // Three is the two counted visits plus the inserted row's 1.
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
    public void rowsWrittenWithPositionsTypesReadBackAsFoldersAndBookmarks() {
        // Importers write POSITIONS' types; ProviderBookmarkModel reads them as BookmarkNode's.
        for (int type : new int[]{BrowserProvider2.POSITIONS.TYPE_FOLDER, BrowserProvider2.POSITIONS.TYPE_BOOKMARK}) {
            ContentValues row = new ContentValues();
            row.put("bookmark", 1);
            row.put("type", type);
            cr.insert(BrowserProvider2.BOOKMARKS_URI, row);
        }
        // Ordering by _id returns the rows in insertion order, so the folder comes first.
        Cursor c = cr.query(BrowserProvider2.BOOKMARKS_URI, BrowserProvider2.PROJECTION, null, null, "_id");
        c.moveToFirst();
        // Column 18 of PROJECTION is compared with the type a BookmarkNode takes from its folder
        // flag.
        assertEquals(new IBookmark.BookmarkNode(true).type, c.getInt(18));
        c.moveToNext();
        assertEquals(new IBookmark.BookmarkNode(false).type, c.getInt(18));
        c.close();
    }
}
