/*
 * Exercises the tab switcher on a fully started main screen, using Switcher's touches and reading
 * the resulting cards, tabs and count labels. Each test builds its tabs through the
 * MainController, opens the switcher from the address bar's or the home page's tab button, and
 * acts on the cards, the new-tab tile or the strip beside it. Incognito mode is read and set
 * through static TabSwitchController calls, so it outlives a test; it is saved and forced to
 * normal before each start and restored after. The after step also requires every test to end with
 * the switcher closed, which is why tests finish with a back press or a closing tap.
 */
package com.galvano.browser.tabswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.BrowserTab;
import com.galvano.browser.KTabController;
import com.galvano.browser.MainController;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.screen.Screen;
import com.galvano.browser.tabswitch.gl_draw.GLUIView;
import com.galvano.browser.tabswitch.gl_draw.TabCardView;
import com.galvano.browser.tabswitch.gl_draw.glview.Switcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The tab switcher opened from the main screen's tab buttons, driven by touches. */
@RunWith(RobolectricTestRunner.class)
public class TabSwitcherTest {
    /**
     * The mode as found, put back afterwards so later tests in the same JVM see it unchanged.
     */
    private boolean incognitoBefore;
    private BrowserActivity activity;
    private MainController controller;

    @Before
    public void normalMode() {
        incognitoBefore = TabSwitchController.isIncognito();
        // Set before the start, so the switcher opens on the normal list.
        TabSwitchController.setIncognito(false);
        activity = Screen.start();
        controller = activity.getController();
    }

    @After
    public void modeBackAndSwitcherClosed() {
        TabSwitchController.setIncognito(incognitoBefore);
        // Fails any test that leaves the switcher showing.
        assertFalse(controller.isTabSwitcherShowing());
    }

    private KTabController tabs() {
        return controller.getTabController();
    }

    /**
     * Reads a tab-count label; the address bar (addrbar_tabs_count) and the home page
     * (home_tabs_count) each have their own.
     */
    private String count(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The home tab, then two pages in new tabs; the last one is current. */
    private void threeTabs() {
        controller.openInNewTab("http://example.net/", false);
        // Frames after each open, so the tab is in place before the next one.
        Screen.frames(activity);
        controller.openInNewTab("http://example.org/", false);
        Screen.frames(activity);
        // The start's home tab plus the two pages.
        assertEquals(3, tabs().getTabCount());
    }

    @Test
    public void tabButtonShowsACardPerTabWithTheCurrentOneCentred() {
        threeTabs();
        // The current tab is a page, so the address bar's tab button is the one on screen; tests
        // that stay on the home page use home_multi_tabs.
        GLUIView surface = Switcher.open(activity, R.id.address_bar_multi_tabs);
        assertTrue(controller.isTabSwitcherShowing());
        assertTrue(surface.isShown());
        List<TabCardView> cards = Switcher.cards(surface);
        assertEquals(3, cards.size());
        // Tab order runs left to right; the current tab's card stands upright in the middle.
        TabCardView current = cards.get(2);
        // The centre must lie within 1 px of the surface's middle, and the lean must be exactly
        // zero.
        assertEquals(surface.getWidth() / 2.0f, Switcher.centre(current)[0], 1.0f);
        assertEquals(0.0f, current.getRotation(), 0.0f);
        assertTrue(cards.get(0).getDisplayRect().right < cards.get(1).getDisplayRect().right);
        assertTrue(cards.get(1).getDisplayRect().right < current.getDisplayRect().right);
        // A card left of the centre leans to a negative angle.
        assertTrue(cards.get(1).getRotation() < 0.0f);
        Screen.back(activity);
    }

    @Test
    public void tapOnTheSecondCardSwitchesToItsTabAndCloses() {
        threeTabs();
        BrowserTab second = tabs().getTab(1);
        GLUIView surface = Switcher.open(activity, R.id.address_bar_multi_tabs);
        // Tapping the middle card's centre selects that tab and closes the switcher without
        // closing any tab.
        Switcher.tap(activity, surface, Switcher.centre(Switcher.cards(surface).get(1)));
        assertFalse(controller.isTabSwitcherShowing());
        assertSame(second, controller.getCurrentTab());
        assertEquals(3, tabs().getTabCount());
    }

    @Test
    public void flingUpOnACardClosesThatCardsTabAndAShortDragClosesNone() {
        threeTabs();
        BrowserTab first = tabs().getTab(0);
        BrowserTab second = tabs().getTab(1);
        BrowserTab third = tabs().getTab(2);
        GLUIView surface = Switcher.open(activity, R.id.address_bar_multi_tabs);
        TabCardView card = Switcher.cards(surface).get(1);
        // Kept to check that the short drag leaves the card where it was.
        float top = card.getDisplayRect().top;
        // Dragged less than half its slide range, the card springs back.
        Switcher.dragUp(activity, surface, Switcher.centre(card));
        // No tab closed, and the card is back within 0.01 px.
        assertEquals(3, tabs().getTabCount());
        assertEquals(top, card.getDisplayRect().top, 0.01f);
        // From Switcher: the fling moves 4 steps of 40 px, 10 ms apart, 160 px in 50 ms; the drag
        // above moves 4 steps of 10 px, 250 ms apart, 40 px in 1250 ms.
        Switcher.flingUp(activity, surface, Switcher.centre(card));
        assertEquals(2, tabs().getTabCount());
        // The second tab is gone, the first keeps index 0, and the third, which was current, stays
        // current.
        assertEquals(-1, tabs().indexOfTab(second));
        assertSame(first, tabs().getTab(0));
        assertSame(third, controller.getCurrentTab());
        assertEquals(2, Switcher.cards(surface).size());
        Screen.back(activity);
        // Back closes the switcher, and the address bar's label shows the new count.
        assertEquals("2", count(R.id.addrbar_tabs_count));
    }

    @Test
    public void longPressFoldsTheCardsAndAFlingClosesThemAll() {
        threeTabs();
        GLUIView surface = Switcher.open(activity, R.id.address_bar_multi_tabs);
        float[] centre = Switcher.centre(Switcher.cards(surface).get(2));
        // longPress holds the finger across Screen.frames, which moves the main clock 4 × 600 ms,
        // far past the long-press delay.
        Switcher.longPress(activity, surface, centre);
        // A fling after the long press closes every card, not only the one under the finger.
        Switcher.flingUp(activity, surface, centre);
        assertEquals(0, Switcher.cards(surface).size());
        // A fresh home tab takes the place of the closed ones.
        assertEquals(1, tabs().getTabCount());
        assertTrue(controller.isHomePage());
        Screen.back(activity);
        // The new tab is a home page, so the home page's label is the one read.
        assertEquals("1", count(R.id.home_tabs_count));
    }

    @Test
    public void newTabTileOpensATabAndCloses() {
        // Only the start's home tab exists here.
        BrowserTab home = controller.getCurrentTab();
        GLUIView surface = Switcher.open(activity, R.id.home_multi_tabs);
        // In normal mode the tile opens a normal tab and closes the switcher.
        Switcher.tap(activity, surface, Switcher.centre(Switcher.newTabTile(surface)));
        assertFalse(controller.isTabSwitcherShowing());
        assertEquals(2, tabs().getTabCount());
        assertNotSame(home, controller.getCurrentTab());
        assertFalse(controller.getCurrentTab().isIncognito());
        assertEquals("2", count(R.id.home_tabs_count));
    }

    @Test
    public void anEmptyIncognitoListSlidToStaysSlidesBackAndItsTileOpensAnIncognitoTab() {
        GLUIView surface = Switcher.open(activity, R.id.home_multi_tabs);
        // The left fling starts on the strip beside the tile, not on a card, and moves to the
        // incognito list, which is empty, with the switcher left open.
        Switcher.flingLeft(activity, surface, Switcher.strip(surface));
        assertTrue(TabSwitchController.isIncognito());
        assertTrue(controller.isTabSwitcherShowing());
        assertEquals(0, Switcher.cards(surface).size());
        // From the empty list the strip slides back too.
        Switcher.flingLeft(activity, surface, Switcher.strip(surface));
        // A left fling also goes from incognito back to normal, where the home tab's card is
        // shown.
        assertFalse(TabSwitchController.isIncognito());
        assertEquals(1, Switcher.cards(surface).size());
        // Back on the incognito list, the tile's tap opens a private tab.
        Switcher.flingLeft(activity, surface, Switcher.strip(surface));
        Switcher.tap(activity, surface, Switcher.centre(Switcher.newTabTile(surface)));
        assertFalse(controller.isTabSwitcherShowing());
        assertTrue(controller.getCurrentTab().isPrivateBrowsing());
    }

    @Test
    public void incognitoListShowsOnlyTheIncognitoTabs() {
        controller.openInNewTab("http://example.net/", false);
        Screen.frames(activity);
        controller.openInIncognitoTab("http://example.org/");
        Screen.frames(activity);
        // The current tab straight after the first incognito open.
        BrowserTab firstIncognito = controller.getCurrentTab();
        controller.openInIncognitoTab("http://example.com/");
        Screen.frames(activity);
        // Home, one normal page and two incognito tabs.
        assertEquals(4, tabs().getTabCount());
        GLUIView surface = Switcher.open(activity, R.id.address_bar_multi_tabs);
        List<TabCardView> cards = Switcher.cards(surface);
        // The current tab is incognito, and only the two incognito tabs get visible cards.
        assertEquals(2, cards.size());
        // Cards follow tab order, so card 0 is the first incognito tab.
        Switcher.tap(activity, surface, Switcher.centre(cards.get(0)));
        assertSame(firstIncognito, controller.getCurrentTab());
    }

    @Test
    public void aTurnedSideCardIsHitWhereItIsDrawnAndMissedOutside() {
        threeTabs();
        GLUIView surface = Switcher.open(activity, R.id.address_bar_multi_tabs);
        TabCardView side = Switcher.cards(surface).get(1);
        // getRotation is in degrees; the sine and cosine below need radians.
        double turn = Math.toRadians(side.getRotation());
        assertTrue(turn < 0.0);
        // The cards stand on a wheel whose hub lies under the gallery: a card leans by
        // asin(x / radius), and is drawn upright at the middle, then turned about the hub.
        RectF gallery = side.getParent().getClippedBounds();
        // Inverting the lean gives radius = x / sin(turn), with x the display rect's centerX; the
        // hub lies that far from the gallery's bottom, at its horizontal middle.
        float[] hub = {gallery.centerX(), (float) (gallery.bottom + side.getDisplayRect().centerX() / Math.sin(turn))};
        // The card's box before turning: its bounds moved by its offset.
        RectF upright = new RectF(side.getBounds());
        upright.offset(side.getOffset()[0], side.getOffset()[1]);
        // Points 4 px inside the right edge, near the top and at mid-height, then turned about the
        // hub, must hit.
        float[][] drawnIn = {turned(upright.right - 4, upright.top + 4, hub, turn),
                turned(upright.right - 4, upright.centerY(), hub, turn)};
        // Points 4 px outside the right edge or above the top, turned, must miss, and so must the
        // unturned box's centre, where the card no longer lies once turned.
        float[][] drawnOut = {turned(upright.right + 4, upright.centerY(), hub, turn),
                turned(upright.right - 4, upright.top - 4, hub, turn),
                {upright.centerX(), upright.centerY()}};
        for (float[] p : drawnIn) {
            assertTrue(p[0] + "," + p[1], side.hitTest(p[0], p[1]));
        }
        for (float[] p : drawnOut) {
            assertFalse(p[0] + "," + p[1], side.hitTest(p[0], p[1]));
        }
        Screen.back(activity);
    }

    /**
     * Turns (x, y) about the hub by turn radians with the usual rotation formulas; with y pointing
     * down the screen, a positive turn goes clockwise, e.g. hub (0, 0), point (10, 0) and a turn
     * of π/2 give about (0, 10).
     */
    private static float[] turned(float x, float y, float[] hub, double turn) {
        double dx = x - hub[0];
        double dy = y - hub[1];
        return new float[]{(float) (hub[0] + dx * Math.cos(turn) - dy * Math.sin(turn)),
                (float) (hub[1] + dx * Math.sin(turn) + dy * Math.cos(turn))};
    }
}
