/*
 * Drives the home-page quick-access grid with synthetic touches and checks both the screen and the
 * QuickAccessProvider store. A tap opens the first tile's URL, a long press enters edit mode, a
 * drag swaps the first two tiles, and a delete button removes a tile. Expected orders are computed
 * from the starting list. The end of the test writes the original items back so that later tests
 * see the preset grid.
 */
package com.galvano.browser.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.data_manage.QuickAccessEditTest;
import com.galvano.browser.data_manage.provider.quick_access.QuickAccessProvider;
import com.galvano.browser.home.data.GridItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/** The quick-access grid on the home page of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeGridTest {

    /**
     * Sends one event to view at the centre of the child at, using at's left and top, which are
     * relative to the grid. Because down and up share one timestamp, a plain down/up pair reads as
     * a tap. A long press needs the looper advanced between the two events.
     */
    private static void touch(View view, int action, View at) {
        long now = SystemClock.uptimeMillis();
        float x = at.getLeft() + at.getWidth() / 2f;
        float y = at.getTop() + at.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void tileOpensItsSiteAndEditModeDeletesAndReorders() {
        BrowserActivity activity = Screen.start();
        QuickAccessProvider provider = DataManager.getInstance().getQuickAccessProvider();
        // The starting order is kept to compute the expected orders and to restore the grid at the
        // end.
        List<GridItem> original = provider.getItems(false);
        GridView grid = (GridView) activity.findViewById(R.id.grid_layout);
        String first = ((GridItem) grid.getItemAtPosition(0)).url;

        touch(grid, MotionEvent.ACTION_DOWN, grid.getChildAt(0));
        touch(grid, MotionEvent.ACTION_UP, grid.getChildAt(0));
        Screen.frames(activity);
        assertEquals(first, MainScreenTest.loadedUrl(activity));
        // Back returns to home, so the grid is on screen again for the next gestures.
        Screen.back(activity);

        // A long press lifts the tile; moved over the second one and let go, the two trade places.
        touch(grid, MotionEvent.ACTION_DOWN, grid.getChildAt(0));
        // Advancing the main looper by 400 ms while the finger is still down turns the press into
        // a long press. The delete button becoming visible confirms it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Screen.frames(activity);
        assertTrue(grid.getChildAt(0).findViewById(R.id.grid_item_delete).isShown());
        touch(grid, MotionEvent.ACTION_MOVE, grid.getChildAt(1));
        Screen.frames(activity);
        touch(grid, MotionEvent.ACTION_UP, grid.getChildAt(1));
        Screen.frames(activity);
        List<String> moved = QuickAccessEditTest.urls(original);
        // Example: from [a, b, c], removing index 0 and inserting it at 1 gives [b, a, c], which
        // is the swap the drag should store.
        moved.add(1, moved.remove(0));
        assertEquals(moved, QuickAccessEditTest.urls(provider.getItems(false)));

        // In edit mode each tile shows its delete button.
        grid.getChildAt(0).findViewById(R.id.grid_item_delete).performClick();
        Screen.frames(activity);
        // After the swap, position 0 holds the former second tile, so that is the URL the first
        // child's delete must remove from both the store and the adapter.
        String gone = moved.remove(0);
        assertFalse(QuickAccessEditTest.urls(provider.getItems(false)).contains(gone));
        for (int i = 0; i < grid.getCount(); i++) {
            assertFalse(gone.equals(((GridItem) grid.getItemAtPosition(i)).url));
        }
        assertEquals(moved, QuickAccessEditTest.urls(provider.getItems(false)));

        // The first grid back for other tests: a preset comes back when added again.
        provider.addItem(original.get(1), null);
        provider.saveItems(original, null);
        Screen.frames(activity);
        assertEquals(QuickAccessEditTest.urls(original), QuickAccessEditTest.urls(provider.getItems(false)));
    }
}
