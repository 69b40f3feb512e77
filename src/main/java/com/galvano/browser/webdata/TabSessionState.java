/*
 * Holds a snapshot of one tab's navigation history: an entry count, the current index and a list
 * of history entries. restore rebuilds it from a Bundle holding one sub-bundle per entry, keyed by
 * TabManager.saveStateKey. save writes it back out. The entry class and the history mode are both
 * chosen by the same SDK 19 threshold, so the casts in buildEntryBundle match the entries that
 * restore built.
 */
package com.galvano.browser.webdata;

import android.os.Build;
import android.os.Bundle;

import com.galvano.browser.core.kandroidwebview.TabManager;

import java.util.ArrayList;
import java.util.List;

public class TabSessionState implements IWebViewHistory {
    private int count;
    private int currentIndex;
    /**
     * 1 selects the LegacyHistoryItem format and 2 selects the HistoryItem format; it stays 0
     * until selectHistoryMode runs, and buildEntryBundle then yields null.
     */
    private int historyMode;
    private List<IWebViewHistory> entries;
    public TabSessionState() {
        super();
    }
    public void setEntries(List<IWebViewHistory> entries) {
        this.entries=entries;
    }
    public void setCount(int count) {
        this.count=count;
    }
    public int getCount() {
        return this.count;
    }
    public void setCurrentIndex(int index) {
        this.currentIndex=index;
    }
    public int getCurrentIndex() {
        return this.currentIndex;
    }
    public void selectHistoryMode() {
        if (Build.VERSION.SDK_INT < 19) {
            this.historyMode=1;
        }else{
            this.historyMode=2;
        }
    }
    public static TabSessionState restore(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        int count=bundle.getInt("jaguar_webview_size", 0);
        // A missing or zero size key gives null, not an empty state.
        if (count != 0) {
            TabSessionState state=new TabSessionState();
            state.setCount(count);
            state.setCurrentIndex(bundle.getInt("jaguar_cur_webview_index", 0));            
            ArrayList<IWebViewHistory> entries = new ArrayList<IWebViewHistory>();
            for (int k=0;k<count;k++) {
                IWebViewHistory item=createEntryFromBundle(bundle.getBundle(TabManager
                        .saveStateKey(k)));
                entries.add(item);
            }       
            // Sets the mode with the same SDK check that createEntryFromBundle uses, so each entry
            // later goes to the matching toBundle.
            state.selectHistoryMode();
            state.setEntries(entries);
            return state;
        }
        return null;
    }
    private static IWebViewHistory createEntryFromBundle(Bundle bundle) {
        if (Build.VERSION.SDK_INT < 19) {
           return LegacyHistoryItem.fromBundle(bundle);
        } else {
           return HistoryItem.fromBundle(bundle);
        }
    }
    /**
     * Entries go into a fresh bundle that is stored in the caller's bundle under "tabbundle". With
     * a count of zero the loop never runs, so nothing is added, yet the method still returns true.
     */
    public boolean save(Bundle bundle) {
        Bundle stateBundle=new Bundle();
        stateBundle.putInt("jaguar_webview_size", this.getCount());
        stateBundle.putInt("jaguar_cur_webview_index", this.getCurrentIndex());
        for(int k=0;k<this.getCount();k++) {
            Bundle b = buildEntryBundle(k);
            stateBundle.putBundle(TabManager.saveStateKey(k), b);
            bundle.putBundle("tabbundle", stateBundle);
        }
        return true;
    }
    private Bundle buildEntryBundle(int index) {
        // Guards against a count larger than the entry list, for example after setCount is called
        // without matching setEntries.
        if (index >= entries.size()) {
            throw new ArrayIndexOutOfBoundsException();
        }
        IWebViewHistory history = entries.get(index);
        switch (this.historyMode) {
            case 1:
                return LegacyHistoryItem.toBundle((LegacyHistoryItem)history);
            case 2:
                return HistoryItem.toBundle((HistoryItem)history);
            default:
                return null;
        }       
    }
    
}
