/*
 * Checks that URLs passed to the EntityStore constructor become address-bar matches for
 * findMatches, ranked, and dropped again by WebAddress.reset. A WebAddress created directly is
 * expected never to match.
 */
package com.galvano.browser.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvano.browser.model.impl.GridItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;

/** Entities opened this session are offered by the address-bar suggestions until exit. */
@RunWith(RobolectricTestRunner.class)
public class EntityStoreTest {

    @Test
    public void openedEntitiesAreSuggestedByRankUntilReset() {
        WebAddress.reset();
        new WebAddress("http://www.typed.com/");
        new EntityStore("https://www.facebook.com/home");
        new EntityStore("https://www.facebook.com/home");
        new EntityStore("m.interfax.ru");

        Vector<GridItem> matches = EntityStore.findMatches("fa");
        assertEquals(2, matches.size());
        assertEquals("https://www.facebook.com/home", matches.get(0).getUrl());
        assertEquals("facebook.com", matches.get(0).getDomain());
        assertEquals(1, matches.get(0).getRank());
        assertEquals("http://m.interfax.ru", matches.get(1).getUrl());
        assertEquals(3, matches.get(1).getRank());
        // The same page found through a prefix of its full URL reports rank 2 rather than 1, so
        // the rank depends on how the text matched and not only on the entry.
        assertEquals(2, EntityStore.findMatches("https://www.f").get(0).getRank());
        assertTrue(EntityStore.findMatches("typed").isEmpty());

        WebAddress.reset();
        assertTrue(EntityStore.findMatches("fa").isEmpty());
    }
}
