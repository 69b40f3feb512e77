package com.galvano.browser.model.impl;

import android.content.ContentValues;
import android.content.Context;

import com.galvano.browser.android.provider.BrowserProvider2;
import com.galvano.browser.model.IHistory;
import com.galvano.browser.model.impl.manager.DatabaseManager;

/**
 * History over BrowserProvider2. The most-visited list calls hasEntry("", url) to drop one URL
 * and queryHistory(null, null) to drop them all; both run on the caller's thread and only reset
 * visit counts, so the rows stay for the suggestions. addVisit records a visit in the background.
 * Receivers may be null.
 */
public class ProviderHistoryModel extends KURLImpl implements IHistory {

    public ProviderHistoryModel(Context context) {
        super(context);
    }

    /**
     * Resets the visit count of every row; the receiver gets the number of rows changed.
     */
    @Override
    public void queryHistory(IHistoryReceiver receiver, Object token) {
        ContentValues values = new ContentValues();
        values.put("visits", 0);
        int changed = resolver.update(BrowserProvider2.HISTORY_URI, values, "visits > 0", null);
        if (receiver != null) {
            receiver.onHistoryResultCount(token, changed);
        }
    }

    @Override
    public void addVisit(String url, String title, long date, String tags,
                         IHistoryReceiver receiver, Object token) {
        UrlRequest request = new UrlRequest();
        request.receiver = receiver;
        request.token = token;
        request.url = url;
        request.title = title;
        request.time = date;
        request.type = 0;
        new LoadUrlTask().executeOnExecutor(DatabaseManager.serialExecutor, request);
    }

    @Override
    public void addVisitWithBookmark(String url, String title, long date, boolean checkTag,
                                     IHistoryReceiver receiver, Object token) {
        addVisit(url, title, date, null, receiver, token);
    }

    /**
     * Resets the visit count of url (any of its variants); true when a row changed.
     */
    @Override
    public boolean hasEntry(String title, String url) {
        if (url == null || url.trim().length() == 0) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("visits", 0);
        return resolver.update(BrowserProvider2.HISTORY_URI, values,
                buildUrlSelection("url", url), null) > 0;
    }

    @Override
    public void recordVisit(String title, String url, long time) {
        if (url == null || url.trim().length() == 0) {
            return;
        }
        BrowserProvider2.updateVisitedHistory(resolver, url, true);
        updateTitle(title, url);
    }
}
