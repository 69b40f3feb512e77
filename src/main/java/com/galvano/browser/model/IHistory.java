/*
 * Extends the URL contract with history queries and visit recording. Results are reported through
 * IHistoryReceiver callbacks, each carrying the caller's token so one receiver can tell its
 * requests apart.
 */
package com.galvano.browser.model;

import android.graphics.Bitmap;

import java.util.List;

public interface IHistory extends IURL {

    /**
     * Column names in index order; code that reads a cursor by position relies on _id at 0 and
     * date at 1.
     */
    String[] PROJECTION = new String[]{
            "_id", // 0
            "date" // 1
    };


    interface IHistoryReceiver extends IURL.IUrlReceiver {
        void onHistoryList(Object token, List<HistoryEntry> result);

        void onHistoryFlag(Object token, boolean v);

        void onHistoryResult(Object token);

        void onHistoryResultCount(Object token, int what);

        void onHistoryUpdated(Object token, boolean b);
    }

    /**
     * Plain holder for one history row, filled by whoever answers a history query.
     */
    class HistoryEntry {
        public String url;
        public String title;

        public Bitmap favicon;

        public long lastVisit;
        public int id;
    }

    void queryHistory(IHistoryReceiver receiver, Object token);

    void addVisit(String url, String title, long date, String tags, IHistoryReceiver receiver,
                  Object token);

    void addVisitWithBookmark(String url, String title, long date, boolean checkTag,
                              IHistoryReceiver receiver, Object token);

    boolean hasEntry(String url, String title);

}
