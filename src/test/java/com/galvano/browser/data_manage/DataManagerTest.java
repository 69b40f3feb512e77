/*
 * Checks that the start pipeline seeds data.db and hands the data on to the engine. The engine's
 * HomeData items and search engines are cleared first, so what appears after settling comes from
 * this start's deliveries. The test then reads the search, quick-access and recommend providers
 * and checks the engine names in order with their icons and URLs, the grid's preset sites and
 * final add tile, and the four recommend titles. Last, it checks that HomeData holds the same grid
 * order, the first engine and the recommend items.
 */
package com.galvano.browser.data_manage;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galvano.browser.EngineController;
import com.galvano.browser.data_manage.provider.recommend.RecommandUtil;
import com.galvano.browser.home.data.GridItem;
import com.galvano.browser.home.data.HomeData;
import com.galvano.browser.home.data.SearchEngineInfo;
import com.galvano.browser.screen.Screen;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pipeline KApplication starts seeds data.db from the assets and hands the data to the engine. */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    @Test
    public void startSeedsTheDatabaseAndDeliversHomeData() {
        // The engine messages of this start wait on the paused main looper.
        HomeData home = EngineController.getInstance().getHomeData();
        home.setItems(null);
        home.setSearchEngines(null);
        Screen.settle();
        DataManager dm = DataManager.getInstance();

        final List<SearchEngineInfo> engines = new ArrayList<SearchEngineInfo>();
        // queryItems reports through a callback, so the lists are filled only after the following
        // settle.
        dm.getSearchProvider().queryItems(engines::addAll);
        final List<RecommandUtil.RecommandItem> recommended = new ArrayList<RecommandUtil.RecommandItem>();
        dm.getRecommendProvider().queryItems(recommended::addAll);
        Screen.settle();

        List<String> names = new ArrayList<String>();
        for (SearchEngineInfo engine : engines) {
            names.add(engine.getName());
            // Passing the engine's name as the message shows which engine lacks an icon.
            assertNotNull(engine.getName(), engine.getIconBitmap());
        }
        assertEquals(asList("Google", "Yahoo", "Bing", "YouTube", "Amazon", "Baidu", "DuckDuckGo"), names);
        // Index 2 is Bing; the space in the query is encoded as +.
        assertEquals("http://www.bing.com/search?q=a+b", engines.get(2).getSearchUrl("a b"));
        // The third engine's suggestion URL is expected to be the Google completion address.
        assertEquals("http://www.google.com/complete/search?output=firefox&hl=en&q=x",
                engines.get(2).getSuggestionUrl("x"));

        List<GridItem> items = dm.getQuickAccessProvider().getItems(false);
        assertTrue(items.size() >= 7);
        // The add tile is always the last tile of the grid.
        assertEquals("add", items.get(items.size() - 1).type);
        List<String> urls = new ArrayList<String>();
        for (GridItem item : items) {
            urls.add(item.url);
        }
        assertTrue(urls.containsAll(asList("https://www.google.com", "https://m.youtube.com",
                "https://www.wikipedia.org", "https://www.amazon.com", "https://m.facebook.com", "https://twitter.com")));

        List<String> titles = new ArrayList<String>();
        for (RecommandUtil.RecommandItem item : recommended) {
            titles.add(item.title);
        }
        assertEquals(asList("Weather", "News", "Maps", "Translate"), titles);

        // 2317 and 2315 (then 2320) reached the engine's HomeData; the recommend list is on it too.
        List<String> homeUrls = new ArrayList<String>(home.getItemsByUrl().keySet());
        // Order matters here, so HomeData's URL key order must match the grid's order.
        assertEquals(urls, homeUrls);
        // The first engine that is loaded is the one HomeData treats as current.
        assertEquals(dm.getSearchProvider().loadItems().get(0).getName(), home.getSearchEngine().getName());
        assertEquals(4, home.getRecommendItems().size());
    }
}
