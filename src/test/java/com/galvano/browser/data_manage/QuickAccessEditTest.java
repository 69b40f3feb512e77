package com.galvano.browser.data_manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvano.browser.EngineController;
import com.galvano.browser.data_manage.provider.quick_access.QuickAccessProvider;
import com.galvano.browser.home.data.GridItem;
import com.galvano.browser.screen.Screen;
import com.galvano.browser.task.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The grid's edits, made through the provider as DragGridViewController makes them, stay in data.db. */
@RunWith(RobolectricTestRunner.class)
public class QuickAccessEditTest {
    private static final String URL = "https://quick-access-edit.example";

    public static List<String> urls(List<GridItem> items) {
        List<String> urls = new ArrayList<String>();
        for (GridItem item : items) {
            urls.add(item.url);
        }
        return urls;
    }

    @Test
    public void addReorderAndDeletePersist() {
        Screen.settle();
        QuickAccessProvider provider = DataManager.getInstance().getQuickAccessProvider();
        List<GridItem> original = provider.getItems(false);
        GridItem preset = original.get(0);

        // Added as addSiteFromIntent builds it: lands just before the add tile.
        GridItem item = new GridItem();
        item.title = "Edit";
        item.url = URL;
        item.type = "site";
        provider.addItem(item, null);
        Screen.settle();
        List<String> stored = urls(provider.getItems(false));
        assertEquals(original.size() + 1, stored.size());
        assertEquals(URL, stored.get(stored.size() - 2));
        assertEquals("add", stored.get(stored.size() - 1));

        // Reordered as onDataReordered saves the view's list: the new site first.
        List<GridItem> reordered = provider.getItems(false);
        reordered.add(0, reordered.remove(reordered.size() - 2));
        List<String> expected = urls(reordered);
        provider.saveItems(reordered, null);
        Screen.settle();
        assertEquals(expected, urls(provider.getItems(false)));

        // Dropped out of the grid: a preset is only marked deleted, a user site is gone.
        provider.deleteItemByUrl(preset.url, true, null);
        provider.deleteItemByUrl(URL, true, null);
        Screen.settle();
        expected.remove(URL);
        expected.remove(preset.url);
        assertEquals(expected, urls(provider.getItems(false)));
        List<String> all = urls(provider.getItems(true));
        assertTrue(all.contains(preset.url));
        assertFalse(all.contains(URL));

        // A reload of the local data sends the stored grid to the engine again.
        EngineController.getInstance().getHomeData().setItems(null);
        TaskExecutor.post(2, DataManager.getInstance()::loadLocal);
        Screen.settle();
        assertEquals(expected, urls(EngineController.getInstance().getHomeData().getItems()));

        // Adding the preset back clears its mark; the first order is restored for other tests.
        provider.addItem(preset, null);
        provider.saveItems(original, null);
        Screen.settle();
        assertEquals(urls(original), urls(provider.getItems(false)));
    }
}
