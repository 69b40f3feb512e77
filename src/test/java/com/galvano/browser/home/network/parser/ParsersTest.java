/*
 * Checks both parsers against literal JSON. UrlListParser returns the array's second element as
 * the suggestion list and rejects other shapes. HomeDataParser reads the versions and lists and
 * gives 0 and an empty list for those that are absent.
 */
package com.galvano.browser.home.network.parser;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.galvano.browser.home.data.HomeData;
import com.galvano.browser.home.network.IHomeDataParser;

import org.junit.Test;

/** Suggestion and home data replies, and what counts as a malformed one. */
public class ParsersTest {

    @Test
    public void suggestionsAreTheSecondElement() throws Exception {
        assertEquals(asList("ab one", "ab two"),
                UrlListParser.getInstance().parseUrlList("[\"ab\",[\"ab one\",\"ab two\"],[],{}]"));
        // An object, a one-element array, a string in place of the list, and null must each raise
        // HomeDataParseException; fail(bad) names any input that got through.
        for (String bad : new String[] {"{\"q\":1}", "[\"ab\"]", "[\"ab\",\"x\"]", null}) {
            try {
                UrlListParser.getInstance().parseUrlList(bad);
                fail(bad);
            } catch (IHomeDataParser.HomeDataParseException expected) {
            }
        }
    }

    @Test
    public void homeDataReadsVersionsAndListsMissingOnesAsEmpty() throws Exception {
        HomeData data = new HomeDataParser().parse("{\"setting_version\":2,\"settings\":[{},{}]}");
        assertEquals(2, data.getSettingVersion());
        assertEquals(2, data.getSettings().size());
        assertEquals(0, data.getGroupVersion());
        assertEquals(0, data.getGroups().size());
        try {
            // Text that is not JSON must also raise the parse exception rather than return data.
            new HomeDataParser().parse("<html>");
            fail();
        } catch (IHomeDataParser.HomeDataParseException expected) {
        }
    }
}
