/*
 * Checks the suggestion path. The default engine's suggestion URL for the typed text is redirected
 * to a local server and loaded through HomeDataManager as a SEARCH_SUGGESTION request. The second
 * element of the reply is expected to become the request's suggestion list.
 */
package com.galvano.browser.home;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvano.browser.home.data.HomeDataDraft;
import com.galvano.browser.home.data.SearchEngineInfo;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.screen.Screen;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Typed text fetches the default engine's suggestions, as SmartSearchInputView asks for them. */
@RunWith(RobolectricTestRunner.class)
public class SearchSuggestionTest {
    private final LocalServer server = new LocalServer();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void typedQueryGetsTheServersSuggestions() throws Exception {
        // The suggestion service answers the query it is given, as an OpenSearch list.
        server.handle("/complete/search", request -> {
            // Picks the q parameter out of the query string and decodes it. If q is absent, q
            // stays null and the reply would echo "null".
            String q = null;
            for (String pair : request.query.split("&")) {
                if (pair.startsWith("q=")) {
                    q = URLDecoder.decode(pair.substring(2), "UTF-8");
                }
            }
            // Builds an OpenSearch-style array of the query followed by two completions, so "wet
            // dog" gives ["wet dog",["wet dog one","wet dog two"]]. q is inserted without JSON
            // escaping, which is fine for this text.
            String body = "[\"" + q + "\",[\"" + q + " one\",\"" + q + " two\"]]";
            return new LocalServer.Response(200, "application/json", body.getBytes(StandardCharsets.UTF_8));
        });
        String base = server.start();
        Screen.settle();

        // requestSuggestions: the engine's suggestion URL for the text, its host pointed here.
        SearchEngineInfo engine = BrowserSettingsModel.getInstance().getSearchEngine();
        String url = engine.getSuggestionUrl("wet dog");
        // The prefix is asserted so that the replace below is sure to take effect; the message
        // argument shows the actual URL if it does not.
        assertTrue(url, url.startsWith("http://www.google.com/complete/search?"));
        final ImageRequest<HomeDataDraft> request = new ImageRequest<HomeDataDraft>(HomeDataManager.HomeDataType.SEARCH_SUGGESTION);
        // Swaps only the scheme and host and keeps the path and query the engine built, so the
        // request reaches the /complete/search handler.
        request.setUrl(url.replace("http://www.google.com", base));
        request.setQuery("wet dog");
        // The helper also returns on failure, so the assertion below is what catches a failed
        // load.
        ImageLoaderTest.load(request, HomeDataManager.getInstance()::load);
        assertEquals(asList("wet dog one", "wet dog two"), request.getData().getSuggestions());
    }
}
