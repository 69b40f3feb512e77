/*
 * Loads the seeded search engines with one name passed as the default and checks that only that
 * engine is flagged. It checks that lookups by name work and that an unknown name gives null. It
 * then points one engine's suggestion URL at a local server to test getEngineSuggestions. The
 * reply's second element becomes the suggestion list, and a path with no handler yields null.
 */
package com.galvano.browser.model.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galvano.browser.home.data.SearchEngineInfo;
import com.galvano.browser.screen.Screen;

import localserver.LocalServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/** Search engines: the engines the start seeds, the default mark, and an engine's suggestions. */
@RunWith(RobolectricTestRunner.class)
public class SearchEngineRepositoryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void enginesAreListedWithOneDefaultAndSuggestFromTheirServer() throws Exception {
        Screen.settle();
        List<SearchEngineInfo> engines = SearchEngineRepository.loadSearchEngines(context, "Bing");
        assertTrue(engines.size() > 1);
        for (SearchEngineInfo info : engines) {
            // Each engine's default flag must equal whether its name is the one passed, so no
            // other engine is marked default.
            assertEquals("Bing".equals(info.getName()), info.isDefault());
        }
        SearchEngineInfo google = SearchEngineRepository.getByName(context, "Google");
        assertEquals("Google", google.getName());
        assertEquals("Google", SearchEngineRepository.getEngineInfo(context, "Google").getName());
        assertNull(SearchEngineRepository.getSearchEngine(context, "No such engine"));

        LocalServer server = new LocalServer();
        String base = server.start();
        try {
            server.handle("/complete", request -> {
                // Skips the leading "q=" and decodes the rest; the handler assumes q is the only
                // parameter.
                String q = URLDecoder.decode(request.query.substring(2), "UTF-8");
                JSONArray answer = new JSONArray().put(q)
                        .put(new JSONArray().put(q + " recipes").put(q + " history"));
                return new LocalServer.Response(200, "application/json",
                        answer.toString().getBytes(StandardCharsets.UTF_8));
            });
            // {searchTerms} is replaced by the encoded text; the request below shows the space
            // encoded as "+", giving q=white+tea.
            google.setSuggestUrl(base + "/complete?q={searchTerms}");
            Vector<String> suggestions = SearchEngineRepository.getEngineSuggestions(google, context, "white tea");
            assertEquals(Arrays.asList("white tea recipes", "white tea history"), suggestions);
            assertEquals("q=white+tea", server.requests().get(0).query);

            // With a path that has no handler, the failed lookup is reported as null rather than
            // as an exception.
            google.setSuggestUrl(base + "/gone?q={searchTerms}");
            assertNull(SearchEngineRepository.getEngineSuggestions(google, context, "white tea"));
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running.
            server.stop();
        }
    }
}
