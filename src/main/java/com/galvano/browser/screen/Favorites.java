package com.galvano.browser.screen;

import android.content.Context;

import com.galvano.browser.KTabController;

/**
 * The star of the current page. MainController hands over the page and whether it is bookmarked;
 * the menu's star and favourite commands add or remove it through the subclass's entries, which
 * call setFavorited once the store has answered.
 */
public abstract class Favorites {

    protected static Context context;

    private String url;
    private String title;
    private boolean bookmarked;
    private KTabController tabController;

    public abstract void addEntry(String title, String url);

    public abstract void removeEntry(String title, String url);

    public abstract void deleteEntry(String title, String url);

    public void setTabController(KTabController tabController) {
        this.tabController = tabController;
    }

    public void setPage(String url, String title) {
        this.url = url;
        this.title = title;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    /**
     * The new state also goes to the main screen, which keeps its own flag and the page in step.
     */
    protected void setFavorited(boolean favorited) {
        bookmarked = favorited;
        if (tabController != null && tabController.getDelegate() != null) {
            tabController.getDelegate().getMainController().setBookmarked(favorited);
        }
    }

    public void toggleBookmark() {
        if (bookmarked) {
            removeEntry(title, url);
        } else {
            addEntry(title, url);
        }
    }

    public void addBookmark() {
        if (!bookmarked) {
            addEntry(title, url);
        }
    }

    public void addFavorite(String title, String url) {
        deleteEntry(title, url);
    }
}
