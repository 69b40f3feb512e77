/*
 * Checks the static URL helpers directly, with no screen. isSearch repeats the decision that sends
 * typed text either to a search or to a page: the text is fixed and trimmed, then tested against
 * Android's WEB_URL pattern, the accepted-scheme pattern and the URL type. The tests cover fixing
 * typed text, the single normalized stored form (which must be idempotent), and the domain and
 * completion parts used for matching suggestions.
 */
package com.galvano.browser.content.widget.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvano.browser.entity.UrlPatterns;
import com.galvano.browser.entity.WebAddress;
import com.galvano.browser.utils.UrlUtils2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Typed text to URLs, the one stored form of a URL, and the parts the suggestions use. */
@RunWith(RobolectricTestRunner.class)
public class UrlFormatterTest {

    /** The rule MainController.handleSearchQuery applies to the fixed text. */
    private static boolean isSearch(String typed) {
        String url = UrlUtils2.fixUrl(typed).trim();
        // The text is a search only when all three checks fail: it is not a web URL, has no
        // accepted scheme and has URL type 0.
        return !android.util.Patterns.WEB_URL.matcher(url).matches()
                && !UrlPatterns.ACCEPTED_URI_SCHEMA.matcher(url).matches()
                && UrlUtils2.getUrlType(url) == 0;
    }

    @Test
    public void typedTextBecomesAUrlOrStaysASearch() {
        assertEquals("http://example.com/a", UrlFormatter.fixUrl(" example.com/a "));
        assertEquals("http://example.com:8080", UrlFormatter.fixUrl("example.com:8080"));
        // The scheme is lowercased while the case of the host and path is kept.
        assertEquals("https://Ex.com/P", UrlFormatter.fixUrl("HTTPS://Ex.com/P"));
        // A scheme written with a single slash is repaired to two.
        assertEquals("http://ex.com", UrlFormatter.fixUrl("http:/ex.com"));
        assertEquals("market://details?id=a.b", UrlFormatter.fixUrl("market://details?id=a.b"));
        assertEquals("about:blank", UrlFormatter.fixUrl("about:blank"));
        // Unlike fixUrl, formatUrl adds no scheme and leaves the space in place.
        assertEquals("x.com/a b/", UrlFormatter.formatUrl("x.com/a b/"));
        assertNull(UrlFormatter.fixUrl(null));
        assertEquals("http://x.com/a%20b", new WebAddress("x.com/a%20b").getUrl());

        assertTrue(isSearch("hello world"));
        // A single word without a dot is still a search.
        assertTrue(isSearch("hello"));
        assertFalse(isSearch("example.com"));
        assertFalse(isSearch("ftp://example.com/f"));
    }

    @Test
    public void historyAndBookmarksShareOneStoredForm() {
        String pageUrl = "https://www.example.com/Path?Q=A#top";
        assertEquals(pageUrl, UrlFormatter.normalizeUrl(pageUrl));
        // The scheme and host are lowercased, while the path keeps its case.
        assertEquals("http://www.example.com/Path", UrlFormatter.normalizeUrl("HTTP://WWW.Example.COM/Path"));
        assertEquals("http://example.com", UrlFormatter.normalizeUrl("example.com"));
        String once = UrlFormatter.normalizeUrl("Example.com/A");
        // Normalizing an already normalized value must not change it.
        assertEquals(once, UrlFormatter.normalizeUrl(once));
        assertNull(UrlFormatter.normalizeUrl(null));

        assertEquals("google.com", UrlUtils2.normalizeKey("http://google.com/"));
        // For http the scheme and trailing slash are dropped; for https the scheme stays and only
        // the slash goes.
        assertEquals("https://google.com", UrlUtils2.normalizeKey("https://google.com/"));
    }

    @Test
    public void suggestionsMatchOnTheDomainWithoutSchemeWwwOrPort() {
        // User info, www, port, path and query are all stripped, and the host is lowercased.
        assertEquals("example.com", UrlFormatter.getDomain("https://user@www.Example.com:8080/x?y"));
        assertEquals("example.com", UrlFormatter.getDomain("www.example.com/x"));
        assertNull(UrlFormatter.getDomain("about:blank"));
        assertEquals("example.com", UrlFormatter.getCompletion("https://www.example.com/a/b"));

        assertFalse(UrlFormatter.looksLikeUrl("www.goo"));
        assertTrue(UrlFormatter.looksLikeUrl("http://www.goo"));
        assertTrue(UrlFormatter.isUrl("example.com"));
        // A % typed by the user, which is a LIKE wildcard, becomes _.
        assertEquals("50_ off", UrlFormatter.escapeForLike("50% off"));

        assertTrue(UrlFormatter.isSpecialUrl("market://details?id=a.b"));
        assertFalse(UrlFormatter.isSpecialUrl("https://example.com/f.apk"));
        // Null formats to the empty string rather than null.
        assertEquals("", UrlFormatter.format(null));
    }
}
