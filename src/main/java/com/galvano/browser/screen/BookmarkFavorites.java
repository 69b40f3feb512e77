/*
 * Adds and removes the current page as a favorite through the engine's bookmark model. Each entry
 * method fetches the IBookmark from EngineController and registers a one-shot listener before
 * asking the model to insert or update a node. When that listener fires, it unregisters itself,
 * sets the favorited flag through setFavorited and shows a toast. The toast uses the static
 * Favorites.context, which getInstance overwrites on every call.
 */
package com.galvano.browser.screen;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.EngineController;
import com.galvano.browser.model.IBookmark;
import com.galvano.browser.model.IBookmark.BookmarkListenerAdapter;
import com.galvano.browser.model.IBookmark.BookmarkNode;

public class BookmarkFavorites extends Favorites {

    /**
     * Created on the first getInstance call and reused after that. Only the context changes on
     * later calls.
     */
    private static BookmarkFavorites instance = null;

    /**
     * A private constructor means every caller goes through getInstance.
     */
    private BookmarkFavorites() {
    }

    public static BookmarkFavorites getInstance(Context context) {
        if (instance == null)
            instance = new BookmarkFavorites();
        // This runs even when the instance already exists, so the listeners below use the context
        // from the most recent getInstance call at the moment they fire, not the one current when
        // the entry was added.
        Favorites.context = context;
        return instance;
    }

    @Override
    public void addEntry(String title, String url) {
        // TextUtils.isEmpty treats null as empty. A missing title or url returns before any
        // listener is registered, so no flag change or toast follows.
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url))
            return;
        final IBookmark bookmark = EngineController.getInstance().getManager()
                .getBookmarks();
        // The listener is registered before insertNode so that a callback raised while the insert
        // runs is not missed.
        bookmark.addListener(new BookmarkListenerAdapter() {

            @Override
            public void onChildAdded(BookmarkNode parent, BookmarkNode newNode,
                    int newIndex) {
                // The listener removes itself first so it handles exactly one callback. If it
                // stayed registered, every later child added to the model would set the flag and
                // toast again.
                bookmark.removeListener(this);
                setFavorited(true);
                Toast.makeText(Favorites.context, R.string.address_bar_add_bookmark,
                        Toast.LENGTH_SHORT).show();
            }
        });

        // A new folder node is built on every call and passed as the parent for the insert.
        BookmarkNode nodeFolder = BookmarkNode.createFolder(
                "abc");
        BookmarkNode nodeFavorite = new BookmarkNode(false);
        nodeFavorite.title = title;
        nodeFavorite.url = url;
        // Only title and url are set on the new node before it is handed to the model.
        bookmark.insertNode(nodeFolder, nodeFavorite);
    }

    @Override
    public void removeEntry(String title, String url) {
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url))
            return;
        final IBookmark bookmark = EngineController.getInstance().getManager()
                .getBookmarks();
        // This path waits for onNodeAdded, not onChildAdded, before clearing the flag.
        bookmark.addListener(new BookmarkListenerAdapter() {
            @Override
            public void onNodeAdded(BookmarkNode node) {
                bookmark.removeListener(this);
                setFavorited(false);
                Toast.makeText(Favorites.context, R.string.address_bar_cancel_bookmark,
                        Toast.LENGTH_SHORT).show();
            }
        });
        BookmarkNode nodeFavorite = new BookmarkNode(false);
        nodeFavorite.title = title;
        nodeFavorite.url = url;
        // The node passed to updateNode carries only title and url.
        bookmark.updateNode(nodeFavorite);
    }

    @Override
    public void deleteEntry(String title, String url) {
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url))
            return;
        final IBookmark bookmark = EngineController.getInstance().getManager()
                .getBookmarks();
        bookmark.addListener(new BookmarkListenerAdapter() {

            @Override
            public void onChildAdded(BookmarkNode parent, BookmarkNode newNode,
                    int newIndex) {
                bookmark.removeListener(this);
                // A negative index still unregisters the listener, but it leaves the favorited
                // flag and shows no toast.
                if (newIndex >= 0) { //Add success
                    setFavorited(true);
                    Toast.makeText(Favorites.context, R.string.address_bar_add_bookmark,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        BookmarkNode nodeFolder = BookmarkNode.createFolder(
                "abc");
        BookmarkNode nodeFavorite = new BookmarkNode(false);
        nodeFavorite.title = title;
        nodeFavorite.url = url;
        bookmark.insertNode(nodeFolder, nodeFavorite);
    }

    /**
     * Delegates to isBookmarked inherited from Favorites.
     */
    public boolean isCurrentPageBookmarked() {
        return isBookmarked();
    }

    /**
     * Follows the same steps as removeEntry: an empty title or url returns early, then updateNode
     * is called with a title/url-only node.
     */
    public void deleteFavorite(String title, String url) {
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url))
            return;
        final IBookmark bookmark = EngineController.getInstance().getManager()
                .getBookmarks();
        // Same one-shot pattern, keyed to the onNodeAdded that updateNode fires.
        bookmark.addListener(new BookmarkListenerAdapter() {
            @Override
            public void onNodeAdded(BookmarkNode node) {
                bookmark.removeListener(this);
                setFavorited(false);
                Toast.makeText(Favorites.context, R.string.address_bar_cancel_bookmark,
                        Toast.LENGTH_SHORT).show();
            }
        });
        BookmarkNode nodeFavorite = new BookmarkNode(false);
        nodeFavorite.title = title;
        nodeFavorite.url = url;
        bookmark.updateNode(nodeFavorite);
    }

}
