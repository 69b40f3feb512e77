/*
 * Drives the bookmark manager activity, opened by Toolkit with request 8, against rows inserted
 * directly into BrowserProvider2. Each test seeds bookmarks, opens the screen, then clicks through
 * title-bar buttons, list dialogs and popups. Screen.settle runs the queued work before the test
 * checks both the provider rows and what the list shows. column, id and count read the provider,
 * while row and position scan the list adapters by building each item view. Titles carry a prefix
 * per test (bm, bx, bd) so rows from other tests do not match the queries.
 */
package com.galvano.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.android.provider.BrowserProvider2;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.model.impl.ExportPaths;
import com.galvano.browser.screen.Screen;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The bookmark manager MainController opens (request 8, bookmark_view) over BrowserProvider2. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkViewTest {

    /**
     * The application's resolver; every provider read and write in these tests goes through it.
     */
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * The activity under test. Each test sets it before calling any helper that looks up views.
     */
    private Activity a;

    @Test
    public void newFolderEditMoveAndDeleteTwoRefusingEmptyFields() {
        // Folder id 0 is used for rows at the top level.
        long root = 0;
        insert("bmA", "http://a.bm.test/", root, false);
        insert("bmB", "http://b.bm.test/", root, false);
        insert("bmC", "http://c.bm.test/", root, false);
        // Request 8 with the bookmark_view layout opens the manager, and settle lets it load the
        // seeded rows.
        a = Toolkit.start(8, R.layout.bookmark_view).get();
        Screen.settle();

        // New folder: a blank title is refused, then the folder is saved once.
        title(R.id.action_right_layout).performClick();
        choose(R.string.bookmark_more_new_folder);
        // A title of only spaces counts as blank: the toast shows and no row is written.
        text(R.id.bookmark_edit_title, "  ");
        done();
        assertEquals(a.getString(R.string.bookmark_title_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, id("bmFolder"));
        text(R.id.bookmark_edit_title, "bmFolder");
        done();
        long folder = id("bmFolder");
        assertTrue(folder > 0);
        assertTrue(row("bmFolder") >= 0);

        // Edit: an empty URL is refused; the edit then changes the row in place.
        more(row("bmA"));
        choose(R.string.bookmark_edit);
        // An empty URL alone is refused with the title-and-URL message, and the stored URL stays
        // as it was.
        text(R.id.bookmark_edit_url, "");
        done();
        assertEquals(a.getString(R.string.bookmark_title_and_url_empty), ShadowToast.getTextOfLatestToast());
        assertEquals("http://a.bm.test/", column("bmA", "url"));
        long edited = id("bmA");
        text(R.id.bookmark_edit_title, "bmA2");
        text(R.id.bookmark_edit_url, "http://a2.bm.test/");
        done();
        // The old title is gone, the new title has the same _id, and only one row holds the new
        // URL.
        assertEquals(-1, id("bmA"));
        assertEquals(edited, id("bmA2"));
        assertEquals(1, count("url like 'http://a2.bm.test%'"));

        // Move it into the folder through the folder picker.
        title(R.id.action_edit_layout).performClick();
        check(row("bmA2"));
        click(R.id.popup_edit_move);
        Screen.settle();
        ListView folders = a.findViewById(R.id.bookmark_select_folder);
        int target = position(folders, R.id.bookmark_select_folder_name, "bmFolder");
        folders.performItemClick(null, target, target);
        Screen.settle();
        // folder_id is read as text, so the folder id is compared as a string. The bookmark also
        // leaves the top-level list.
        assertEquals(String.valueOf(folder), column("bmA2", "folder_id"));
        assertEquals(-1, row("bmA2"));

        // Delete two at once.
        title(R.id.action_edit_layout).performClick();
        check(row("bmB"));
        check(row("bmC"));
        click(R.id.popup_edit_delete);
        // The left button of the confirm dialog carries out the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_doublebtn_left).performClick();
        Screen.settle();
        assertEquals(-1, id("bmB"));
        assertEquals(-1, id("bmC"));
        assertEquals(-1, row("bmB"));
        // The bookmark moved into the folder is untouched by the delete.
        assertTrue(id("bmA2") > 0);
    }

    @Test
    public void exportImportBackThroughThePickerAndOpenABookmark() {
        // A folder row has a null URL and the folder type. bxA goes inside it and bxB at the top
        // level.
        long folder = insert("bxFolder", null, 0, true);
        insert("bxA", "http://a.bx.test/", folder, false);
        insert("bxB", "http://b.bx.test/", 0, false);
        a = Toolkit.start(8, R.layout.bookmark_view).get();
        Screen.settle();

        title(R.id.action_right_layout).performClick();
        choose(R.string.bookmark_more_export_bookmarks);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edit_text)).setText("bx_backup");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_doublebtn_left).performClick();
        Screen.settle();
        // The file is looked for under the directory ExportPaths resolves from the privacy setting
        // string. A nonzero length shows something was written.
        File file = new File(ExportPaths.resolve(BrowserSettingsModel.getInstance().getPrivacyString()), "bx_backup.db");
        assertTrue(file.length() > 0);

        // The rows go, then come back from the file chosen in the picker, folder nesting kept.
        cr.delete(BrowserProvider2.BOOKMARKS_URI, "title like 'bx%'", null);
        title(R.id.action_right_layout).performClick();
        // With the rows gone, the import entry leads to a local source that lists files in
        // setting_storage_list.
        choose(R.string.bookmark_empty_import_bookmark);
        choose(R.string.bookmark_import_from_local);
        ListView files = a.findViewById(R.id.setting_storage_list);
        int p = position(files, android.R.id.text1, "bx_backup.db");
        files.performItemClick(null, p, p);
        Screen.settle();
        // bxA's folder_id must equal bxFolder's id as read after the import, so nesting is checked
        // by value, not by the old id.
        assertEquals(String.valueOf(id("bxFolder")), column("bxA", "folder_id"));
        assertEquals("http://b.bx.test/", column("bxB", "url"));

        // Tapping a bookmark closes the manager with its URL for the main screen.
        list().performItemClick(null, row("bxB"), 0);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The chosen URL comes back as the result intent's action, with the _click_ extra set
        // true.
        assertEquals("http://b.bx.test/", shadowOf(a).getResultIntent().getAction());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("_click_", false));
    }

    @Test
    public void aRowDraggedUpByItsHandleMovesToTheRowItIsDroppedOn() {
        insert("bdA", "http://a.bd.test/", 0, false);
        insert("bdB", "http://b.bd.test/", 0, false);
        a = Toolkit.start(8, R.layout.bookmark_view).get();
        Screen.settle();
        // Edit mode shows the drag handles, and idle lays the list out so its child views exist.
        title(R.id.action_edit_layout).performClick();
        Screen.idle();

        ListView list = list();
        // The last visible row is dragged. Its title is read first so its new position can be
        // found afterwards.
        View last = list.getChildAt(list.getChildCount() - 1);
        String title = ((TextView) last.findViewById(R.id.bookmark_name)).getText().toString();
        View handle = last.findViewById(R.id.drag_handle);
        Rect hit = new Rect();
        handle.getHitRect(hit);
        // The handle's hit rect is relative to its parent. Offsetting it into list coordinates
        // gives the point to press.
        list.offsetDescendantRectToMyCoords((View) handle.getParent(), hit);
        // One pixel below the first child's top lies inside the first row, which is the drop
        // target.
        float top = list.getChildAt(0).getTop() + 1;
        touch(list, MotionEvent.ACTION_DOWN, hit.centerX(), hit.centerY());
        touch(list, MotionEvent.ACTION_MOVE, hit.centerX(), top);
        touch(list, MotionEvent.ACTION_UP, hit.centerX(), top);
        Screen.settle();
        // The dragged title now shows at adapter position 0.
        assertEquals(0, row(title));
    }

    /**
     * Events go to the list rather than the handle, so the list's own touch handling sees the
     * press, move and release. Down and event times are 0 and there is no meta state.
     */
    private static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Inserts a bookmark or folder row and returns the new _id parsed from the returned URI.
     * postion is given System.nanoTime() modulo 100000, a value from 0 to 99999.
     */
    private long insert(String title, String url, long folder, boolean isFolder) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("url", url);
        v.put("bookmark", 1);
        v.put("folder_id", folder);
        v.put("type", isFolder ? BrowserProvider2.POSITIONS.TYPE_FOLDER : BrowserProvider2.POSITIONS.TYPE_BOOKMARK);
        v.put("postion", System.nanoTime() % 100000);
        return android.content.ContentUris.parseId(cr.insert(BrowserProvider2.BOOKMARKS_URI, v));
    }

    /**
     * Reads one column of the first bookmark row with exactly this title, or returns null if there
     * is none. The cursor is closed before returning.
     */
    private String column(String title, String name) {
        Cursor c = cr.query(BrowserProvider2.BOOKMARKS_URI, new String[]{name}, "bookmark=1 and title=?",
                new String[]{title}, null);
        String s = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return s;
    }

    /**
     * Returns -1 when no bookmark row has this title.
     */
    private long id(String title) {
        String s = column(title, "_id");
        return s == null ? -1 : Long.parseLong(s);
    }

    /**
     * Counts bookmark rows matching a raw where clause.
     */
    private int count(String where) {
        Cursor c = cr.query(BrowserProvider2.BOOKMARKS_URI, new String[]{"_id"}, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Looks only inside the title bar view k_title.
     */
    private View title(int id) {
        return a.findViewById(R.id.k_title).findViewById(id);
    }

    /** Taps a button the user can tap. */
    private void click(int id) {
        View v = a.findViewById(id);
        // Fails rather than clicking a view that is hidden or disabled.
        assertTrue(v.isShown());
        assertTrue(v.isEnabled());
        v.performClick();
    }

    /**
     * The done button must be shown. Settling after the click lets the save finish before the
     * caller reads rows.
     */
    private void done() {
        assertTrue(title(R.id.action_done).isShown());
        title(R.id.action_done).performClick();
        Screen.settle();
    }

    private void text(int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** Picks the entry with this label in the list dialog on show. */
    private void choose(int label) {
        // Adapter items are compared with the string resource id itself, so the dialog's list must
        // hold ids rather than text. The item view passed is built fresh from the adapter.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_choice_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(label)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // With no match, the test fails and names the label's text.
        throw new AssertionError("no entry " + a.getString(label));
    }

    private ListView list() {
        return a.findViewById(R.id.bookmark_list);
    }

    /** The row showing this title in the bookmark list, or -1. */
    private int row(String title) {
        // Bookmarks show their title in bookmark_name and folders in bookmark_view_folder_name, so
        // both are tried, bookmark first.
        int p = position(list(), R.id.bookmark_name, title);
        return p >= 0 ? p : position(list(), R.id.bookmark_view_folder_name, title);
    }

    /**
     * Builds every item view from the adapter, not only the visible children, so rows off screen
     * are found too. The first match wins.
     */
    private static int position(ListView list, int textId, String text) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView t = adapter.getView(i, null, list).findViewById(textId);
            if (t != null && text.contentEquals(t.getText())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Clicks the more button on a freshly built item view for that row. The caller then picks from
     * the dialog it opens.
     */
    private void more(int row) {
        list().getAdapter().getView(row, null, list()).findViewById(R.id.bookmark_view_more_layout).performClick();
    }

    /**
     * In edit mode the click marks the row, and idle runs what the click posts.
     */
    private void check(int row) {
        list().performItemClick(null, row, row);
        Screen.idle();
    }
}
