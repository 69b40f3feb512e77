/*
 * Holds one row of the quick_access table in memory; readRows builds these and mergeItems turns
 * them into grid items. status 1 marks a row to be skipped.
 */
package com.galvano.browser.data_manage.provider.quick_access;

import android.graphics.Bitmap;

class QuickAccessItem {
    public Bitmap icon;
    public String url;
    public String title;
    public int position = 0;
    public boolean deletable;
    public int timestamp;

    public static enum ItemType {
        Default, User, History, Fixed, Empty
    };

    public ItemType itemType;
    public int kind = -1;
    public int status = 0; // 1: item is skipped
    public int sortOrder = 0; // index in the item list
    public int style = 0;
    public boolean flagged = false;

    @Override
    public Object clone() {
        return copy();
    }

    public QuickAccessItem(int kind, String url, String title) {
        this.kind = kind;
        this.url = url;
        this.title = title;
        itemType = ItemType.Default;
    }

    /**
     * deletable is stored in the table as an int, and only 1 means true.
     */
    public QuickAccessItem(Bitmap icon, String url, String title, int position, int status,
            int sortOrder, int style, int deletable, int timestamp) {
        this.icon = icon;
        this.url = url;
        this.title = title;
        this.position = position;

        this.itemType = ItemType.Default;
        this.status = status;
        this.sortOrder = sortOrder;
        this.style = style;
        this.deletable = (deletable == 1);
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return title + ":" + url;
    }

    /**
     * Carries kind, URL, title, icon, type, status, sortOrder, style and flagged; position,
     * deletable and timestamp fall back to their defaults.
     */
    public QuickAccessItem copy() {
        QuickAccessItem item = new QuickAccessItem(kind, url, title);
        item.icon = icon;
        item.itemType = itemType;
        item.status = status;
        item.sortOrder = sortOrder;
        item.style = style;
        item.flagged = flagged;
        return item;
    }
}
