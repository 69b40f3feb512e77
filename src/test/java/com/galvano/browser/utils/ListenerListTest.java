/*
 * Tests NotificationService's listener list when a listener changes the list from inside its own
 * notify call. Both tests use the shared singleton on the page channel. Each test removes what it
 * added so later tests find the channel as before. The names appended to calls show who was
 * notified on each post, in order.
 */
package com.galvano.browser.utils;

import static org.junit.Assert.assertEquals;

import com.galvano.browser.service.NotificationService;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Listeners that add or remove listeners while NotificationService walks its ListenerList. */
public class ListenerListTest {
    private final NotificationService service = NotificationService.getInstance();
    private final int channel = NotificationService.CHANNEL_PAGE;
    private final List<String> calls = new ArrayList<String>();

    /**
     * Builds a listener that only appends its name to calls and ignores the channel and values.
     */
    private NotificationService.Listener recorder(final String name) {
        return new NotificationService.Listener() {
            @Override
            public void notify(int channel, Object oldValue, Object newValue) {
                calls.add(name);
            }
        };
    }

    @Test
    public void aListenerRemovingItselfLeavesTheOthersCalled() {
        final NotificationService.Listener last = recorder("last");
        NotificationService.Listener once = new NotificationService.Listener() {
            @Override
            public void notify(int channel, Object oldValue, Object newValue) {
                calls.add("once");
                // Removes itself during dispatch; last, added after it, must still be reached in
                // the same post.
                service.removeListener(channel, this);
            }
        };
        service.addListener(channel, once);
        service.addListener(channel, last);

        // First post: once, then last. once is gone by the second post, so only last runs, which
        // gives once, last, last.
        service.post(channel, null, 1);
        service.post(channel, 1, 2);
        // Cleanup of the shared singleton.
        service.removeListener(channel, last);

        assertEquals(List.of("once", "last", "last"), calls);
    }

    @Test
    public void removedAndAddedListenersWaitForTheNextPost() {
        final NotificationService.Listener removed = recorder("removed");
        final NotificationService.Listener added = recorder("added");
        NotificationService.Listener first = new NotificationService.Listener() {
            @Override
            public void notify(int channel, Object oldValue, Object newValue) {
                calls.add("first");
                // A removal made mid-dispatch takes effect at once, so removed is skipped in this
                // very post. The listener added here is not reached until the next post.
                service.removeListener(channel, removed);
                service.addListener(channel, added);
            }
        };
        service.addListener(channel, first);
        service.addListener(channel, removed);

        service.post(channel, null, 1);
        service.post(channel, 1, 2);
        // Cleanup. The trace is: first post gives first only; second post gives first, then added.
        // removed never records.
        service.removeListener(channel, first);
        service.removeListener(channel, added);

        assertEquals(List.of("first", "first", "added"), calls);
    }
}
