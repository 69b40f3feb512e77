/*
 * Writes a TabState with ObjectOutputStream into memory and reads it back with ObjectInputStream.
 * It then compares the tab count, the current index, each SavedTab's URL and the WebView history
 * wrapped as a HistoryItem.
 */
package com.galvano.browser.webdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Saved tabs survive the trip through the disk cache's serialization with their URLs and each
 * view's saved state; a tab that could not be saved adds nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class TabStateTest {

    @Test
    public void savedTabsComeBackFromDiskWithTheirPagesAndViewState() throws Exception {
        Bundle viewState = new Bundle();
        // A Bundle in the shape HistoryItem reads: a history list of URLs and the index of the
        // current one, here the second URL.
        viewState.putStringArrayList("history", new java.util.ArrayList<>(
                java.util.Arrays.asList("http://a.example/", "http://b.example/")));
        viewState.putInt("currentIndex", 1);

        TabState state = new TabState();
        state.setData(tab("http://b.example/", HistoryItem.fromBundle(viewState)));
        // The null entry sits between the two tabs, so c.example must read back at index 1, right
        // after b.example.
        state.setData(null);
        state.setData(tab("http://c.example/", null));
        // Tab count and current index are set directly, not derived from the setData calls.
        state.setTabCount(2);
        state.setCurrentIndex(1);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(state);
        TabState read = (TabState) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals(2, read.getTabCount());
        assertEquals(1, read.getCurrentIndex());
        assertEquals(2, read.getTabs().size());
        assertEquals("http://b.example/", read.getTabs().get(0).getCurrentUrl());
        assertEquals("http://c.example/", read.getTabs().get(1).getCurrentUrl());
        // A tab saved with no history reads back with null history.
        assertNull(read.getTabs().get(1).getHistory());
        // The history is turned back into a Bundle so both fields can be checked after
        // serialization.
        Bundle restored = HistoryItem.toBundle((HistoryItem) read.getTabs().get(0).getHistory());
        assertEquals(1, restored.getInt("currentIndex"));
        assertEquals("http://b.example/", restored.getStringArrayList("history").get(1));
    }

    /**
     * Builds a SavedTab with only a URL and an optional history.
     */
    private static SavedTab tab(String url, IWebViewHistory history) {
        SavedTab tab = new SavedTab();
        tab.setCurrentUrl(url);
        tab.setHistory(history);
        return tab;
    }
}
