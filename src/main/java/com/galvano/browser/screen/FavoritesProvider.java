package com.galvano.browser.screen;

import android.content.Context;

/**
 * The Favorites the main screen works with: the bookmark store's.
 */
public class FavoritesProvider {

    public static Favorites get(Context context) {
        return BookmarkFavorites.getInstance(context);
    }
}
