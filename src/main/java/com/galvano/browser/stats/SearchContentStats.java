package com.galvano.browser.stats;

import com.galvano.browser.MainController;
import com.galvano.browser.StatsReporter;

import java.util.HashMap;

public class SearchContentStats {
    /**
     * content must not be null, because length() is called on it.
     */
    public static void reportSearchContent(String engineName, String content) {
        HashMap<String, String> params = new HashMap<>();
        int engineId = MainController.getSearchEngineType(engineName);
        params.put("engine", String.valueOf(engineId));
        // Content longer than 128 characters is cut to its first 128 characters.
        if (content.length() <= 128) {
            params.put("content", content);
        } else {
            params.put("content", content.substring(0, 128));
        }
        params.put("version", "1");
        StatsReporter.report("xpbrowser_search_content", params);
    }
}
