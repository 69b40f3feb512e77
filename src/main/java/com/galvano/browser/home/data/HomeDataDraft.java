/*
 * Stores a query and the suggestion strings returned for it. Both fields stay null until set, and
 * the list is kept as passed, not copied.
 */
package com.galvano.browser.home.data;

import java.io.Serializable;
import java.util.List;

/**
 * The suggestions the search engine gave for one query.
 */
public class HomeDataDraft implements Serializable {
    private String query;
    private List<String> suggestions;

    public void setQuery(String query) {
        this.query = query;
    }

    public List<String> getSuggestions() {
        return suggestions;
    }

    public void setSuggestions(List<String> suggestions) {
        this.suggestions = suggestions;
    }
}
