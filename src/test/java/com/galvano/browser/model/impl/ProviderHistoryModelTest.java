/*
 * Records page visits the way the browser does, through BrowserProvider2 and the history model,
 * then checks UrlSuggestionQuery. Two visits whose hosts differ only in case are expected to form
 * one entry with visit count 2 and its title and icon attached, which puts it first among most
 * visited. Typed prefixes find that entry and set an inline completion, and the home list's delete
 * and clear-all remove entries. The finally block unregisters the adapter from
 * NotificationService's page channel so it does not outlive the test.
 */
package com.galvano.browser.model.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.EngineController;
import com.galvano.browser.android.provider.BrowserProvider2;
import com.galvano.browser.home.view.MostVisitDataAdapter;
import com.galvano.browser.screen.Screen;
import com.galvano.browser.service.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Vector;

/** History: visits counted, most visited, typed-prefix suggestions, delete and clear. */
@RunWith(RobolectricTestRunner.class)
public class ProviderHistoryModelTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A page load as the web view client and MainController.updateTitle record it. */
    private void visit(String url, String title) {
        // Each visit takes two steps: the provider counts the visit, then the title is stored.
        // Settling lets both finish before the next visit.
        ContentResolver cr = context.getContentResolver();
        BrowserProvider2.updateVisitedHistory(cr, url, true);
        EngineController.getInstance().getManager().getHistory().loadTitle(title, url, null, null);
        Screen.settle();
    }

    @Test
    public void aPageVisitedTwiceLeadsMostVisitedAndTheSuggestions() {
        // The host's case differs from the next visit, yet both are expected to merge into the
        // lower-case URL with a count of 2.
        visit("http://www.Zebrapages.example/", "Zebra pages");
        visit("http://www.zebrapages.example/", "Zebra pages");
        visit("http://quagga.example/", "Quagga");
        // MainController.updateFavicon
        EngineController.getInstance().getManager().getHistory().loadIcon(null,
                "http://www.zebrapages.example/", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), null, null);
        // Settles the icon write so the most-visited query below sees the icon.
        Screen.settle();

        Vector<GridItem> top = UrlSuggestionQuery.getMostVisited(context, 10);
        assertEquals("http://www.zebrapages.example/", top.get(0).getUrl());
        assertEquals(2, top.get(0).getVisitCount());
        assertEquals("Zebra pages", top.get(0).getTitle());
        assertNotNull(top.get(0).getIcon());

        // A query with null text runs first and its result is discarded; the typed queries follow
        // it.
        UrlSuggestionQuery.getSuggestions(context, null, -1);
        Vector<GridItem> typed = UrlSuggestionQuery.getSuggestions(context, "zebra", -1);
        assertEquals(1, typed.size());
        assertEquals("http://www.zebrapages.example/", typed.get(0).getUrl());
        assertEquals("http://zebrapages.example", UrlSuggestionQuery.getInlineCompletion());
        // A longer matching prefix still finds the page, while "zebrax" matches nothing.
        assertEquals(1, UrlSuggestionQuery.getSuggestions(context, "zebrap", -1).size());
        assertEquals(0, UrlSuggestionQuery.getSuggestions(context, "zebrax", -1).size());

        // The home list's delete item, then its clear all.
        MostVisitDataAdapter list = new MostVisitDataAdapter(context, top);
        try {
            // The delete string's resource id selects the delete action for this URL; afterwards
            // the other page leads the list.
            list.processUrlClick("http://www.zebrapages.example/", R.string.delete);
            Screen.settle();
            top = UrlSuggestionQuery.getMostVisited(context, 10);
            assertEquals("http://quagga.example/", top.get(0).getUrl());
            // Clear-all is expected to leave the most-visited list empty.
            list.clearAllMostVisit();
            Screen.settle();
            assertTrue(UrlSuggestionQuery.getMostVisited(context, 10).isEmpty());
        } finally {
            NotificationService.getInstance().removeListener(NotificationService.CHANNEL_PAGE, list);
        }
    }
}
