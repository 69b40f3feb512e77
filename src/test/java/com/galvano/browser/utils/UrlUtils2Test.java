/*
 * Tests how UrlUtils2 turns a launching intent into the URL to open. It covers a view intent, a
 * content URI with a type, a web search and a bare launcher intent. All cases use the Robolectric
 * application's content resolver.
 */
package com.galvano.browser.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The URL a launching intent asks BrowserActivity to open. */
@RunWith(RobolectricTestRunner.class)
public class UrlUtils2Test {

    @Test
    public void intentsCarryTheirDataOrTheirQueryAsTheUrl() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        // A plain VIEW intent yields its data URI unchanged.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a"));
        assertEquals("https://example.com/a", UrlUtils2.getUrlFromIntent(resolver, view).getUrl());

        Intent content = new Intent(Intent.ACTION_VIEW);
        // A content URI that has a MIME type comes back with the type appended after a question
        // mark.
        content.setDataAndType(Uri.parse("content://files/page"), "text/html");
        assertEquals("content://files/page?text/html", UrlUtils2.getUrlFromIntent(resolver, content).getUrl());

        // A web search with no data takes the query extra, and a bare host gains the http scheme.
        Intent search = new Intent(Intent.ACTION_WEB_SEARCH).putExtra("query", "example.com");
        assertEquals("http://example.com", UrlUtils2.getUrlFromIntent(resolver, search).getUrl());

        // A MAIN intent carries no URL. parseIntent gives an empty result and getUrlFromIntent
        // gives null, so callers must handle null.
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        assertTrue(UrlUtils2.parseIntent(resolver, launcher).isEmpty());
        assertNull(UrlUtils2.getUrlFromIntent(resolver, launcher));
    }
}
