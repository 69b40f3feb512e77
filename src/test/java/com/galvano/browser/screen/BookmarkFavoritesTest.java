/*
 * Drives the bookmark star through the Favorites object and checks the result two ways: through
 * the BookmarkFavorites flag with its toast, and through an answer read back from the bookmark
 * store. The private query helper adds a probe node to the shared store and collects the
 * isBookmark answer that a listener receives for that URL. The star is toggled twice, so the page
 * ends unbookmarked, as it started.
 */
package com.galvano.browser.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.EngineController;
import com.galvano.browser.entity.WebAddress;
import com.galvano.browser.model.IBookmark;
import com.galvano.browser.utils.UrlUtils2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The star bookmarks the current page and takes it off again; the page query follows. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkFavoritesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** What MainController.queryBookmark asks the store for the page the tab shows. */
    private Boolean queryBookmark(String pageUrl) {
        // Normalizing first lets different spellings of one address meet. The test later expects
        // the mixed-case host and the lower-case one to get the same answer.
        final String url = WebAddress.normalize(pageUrl);
        final List<Boolean> answers = new ArrayList<Boolean>();
        final IBookmark bookmarks = EngineController.getInstance().getDataManager().getBookmarks();
        IBookmark.BookmarkListenerAdapter listener = new IBookmark.BookmarkListenerAdapter() {
            @Override
            public void onNodeSelected(IBookmark.BookmarkNode entry, boolean isBookmark) {
                // Only answers for this URL count, so callbacks about other nodes never reach the
                // list.
                if (url.equals(entry.url)) {
                    answers.add(isBookmark);
                }
            }
        };
        bookmarks.addListener(listener);
        // The probe is a non-bookmark node carrying the fixed-up URL. The assertion below expects
        // that adding it yields exactly one callback for this URL once the screen settles.
        IBookmark.BookmarkNode entry = new IBookmark.BookmarkNode(false);
        entry.url = UrlUtils2.fixUrl(url);
        bookmarks.addNode(entry);
        Screen.settle();
        // The listener is detached before asserting, so a failed assertion does not leave it on
        // the shared store.
        bookmarks.removeListener(listener);
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    @Test
    public void theStarBookmarksThePageAndRemovesIt() {
        String page = "http://Star.Example/news?id=9";
        Favorites favorites = FavoritesProvider.get(context);
        favorites.setTabController(null);
        favorites.setPage(page, "Star news");
        // The flag starts false to match the store, which the first query confirms.
        favorites.setBookmarked(false);
        assertFalse(queryBookmark(page));

        // The first toggle adds the bookmark: the flag turns true, the add toast shows, and both
        // spellings of the page query as bookmarked.
        favorites.toggleBookmark();
        Screen.settle();
        assertTrue(BookmarkFavorites.getInstance(context).isCurrentPageBookmarked());
        assertEquals(context.getString(R.string.address_bar_add_bookmark), ShadowToast.getTextOfLatestToast());
        assertTrue(queryBookmark(page));
        assertTrue(queryBookmark("http://star.example/news?id=9"));

        // The second toggle removes it again and shows the cancel toast instead.
        favorites.toggleBookmark();
        Screen.settle();
        assertFalse(BookmarkFavorites.getInstance(context).isCurrentPageBookmarked());
        assertEquals(context.getString(R.string.address_bar_cancel_bookmark), ShadowToast.getTextOfLatestToast());
        assertFalse(queryBookmark(page));
    }
}
