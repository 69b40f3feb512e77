/*
 * Pulls the suggestion strings out of the second element of a JSON array reply, through one shared
 * instance that holds no state.
 */
package com.galvano.browser.home.network.parser;

import com.galvano.browser.home.network.IHomeDataParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads a search suggestion reply: ["query", ["suggestion one", "suggestion two", ...], ...].
 */
public class UrlListParser {
    private static final UrlListParser instance = new UrlListParser();

    public static UrlListParser getInstance() {
        return instance;
    }

    public List<String> parseUrlList(String content) throws IHomeDataParser.HomeDataParseException {
        if (content == null) {
            throw new IHomeDataParser.HomeDataParseException("no suggestions");
        }
        try {
            // Element 1 must exist and be an array, so a reply such as ["q"] or ["q", "x"] throws
            // and becomes HomeDataParseException.
            JSONArray suggestions = new JSONArray(content).getJSONArray(1);
            List<String> result = new ArrayList<String>();
            // Order is kept, and an empty inner array gives an empty list, not an error.
            for (int i = 0; i < suggestions.length(); i++) {
                result.add(suggestions.getString(i));
            }
            return result;
        } catch (JSONException e) {
            throw new IHomeDataParser.HomeDataParseException(e.getMessage());
        }
    }
}
