package com.galvano.browser.webdata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The saved tabs of a session: how many, which one was current, and each tab's data in order.
 */
public class TabState implements Serializable {
    private static final long serialVersionUID = 1L;

    private int tabCount;
    private int currentIndex = -1;
    private final ArrayList<SavedTab> tabs = new ArrayList<SavedTab>();

    public int getTabCount() {
        return tabCount;
    }

    public void setTabCount(int tabCount) {
        this.tabCount = tabCount;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public List<SavedTab> getTabs() {
        return tabs;
    }

    /**
     * Each saved tab adds its data here, in tab order. A tab that could not be saved passes null,
     * which adds nothing, so the list matches the saved count.
     */
    public void setData(TabData data) {
        if (data instanceof SavedTab) {
            tabs.add((SavedTab) data);
        }
    }
}
