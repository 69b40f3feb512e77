package com.galvano.browser.data_manage.provider.quick_access;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvano.browser.data_manage.manager.db_manager.DbManager;
import com.galvano.browser.data_manage.manager.db_manager.DbProviderRegistry;
import com.galvano.browser.home.data.GridItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Grid edits in data.db: the add tile stays last, a removed preset stays marked. */
@RunWith(RobolectricTestRunner.class)
public class QuickAccessDbHandlerTest {

    private static GridItem item(String url, String type, boolean preset) {
        GridItem item = new GridItem();
        item.title = url;
        item.url = url;
        item.type = type;
        item.isDefault = preset;
        item.bgColor = 0xFF112233;
        return item;
    }

    private static List<String> urls(List<GridItem> items) {
        List<String> urls = new ArrayList<String>();
        for (GridItem item : items) {
            urls.add(item.url + (item.deleteFlag ? "(deleted)" : ""));
        }
        return urls;
    }

    @Test
    public void editsPersistAndRemovedPresetsStayMarked() {
        QuickAccessDbHandler handler = new QuickAccessDbHandler();
        DbProviderRegistry registry = DbProviderRegistry.getInstance();
        registry.register(handler);
        DbManager.getInstance(RuntimeEnvironment.getApplication()).open("data.db", registry, 6);

        handler.saveAll(asList(item("https://a", "site", true), item("https://b", "site", false), item("add", "add", false)));
        assertTrue(handler.saveItem(item("https://c", "site", false)) > 0);
        assertEquals(asList("https://a", "https://b", "https://c", "add"), urls(handler.getItems(false)));
        assertEquals(0xFF112233, handler.getItems(false).get(0).bgColor);

        handler.removeByUrl("https://a", true);
        handler.removeByUrl("https://b", true);
        assertEquals(asList("https://c", "add"), urls(handler.getItems(false)));

        handler.saveAll(asList(item("add", "add", false), item("https://c", "site", false)));
        assertEquals(asList("https://a(deleted)", "add", "https://c"), urls(handler.getItems(true)));
    }
}
