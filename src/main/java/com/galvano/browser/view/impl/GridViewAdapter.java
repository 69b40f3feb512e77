/*
 * Adapts a list of GridItem entries for a grid widget: counts and lookups come from the items
 * list, item ids are the positions, and getView returns the recycled view unchanged, so no view is
 * built here. GridItem holds one entry's id, icon, labels, kind, style, order, hit count and
 * pinned flag.
 */
package com.galvano.browser.view.impl;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.extreme.privacy.fast.xpbrowser.R;

import java.util.ArrayList;

public class GridViewAdapter extends BaseAdapter {

    public static class GridItem  {
        public int id = -1;
        public Bitmap icon;
        public String name;
        public String title;
        public ItemType type;
        public int style = 0;
        public int order;
        public int hits = 0;
        public boolean pinned = false;

        public enum ItemType {
            Default,
            User,
            History,
            Fixed,
            Empty
        }

        @Override
        public Object clone() {
            return copy();
        }

        public GridItem(int id, String name, String title) {
            this.id = id;
            this.name = name;
            this.title = title;
            this.type = ItemType.Default;
        }

        @Override
        public String toString() {
            return title + ":" + name;
        }

        /**
         * Copies every field into a new item; the icon Bitmap reference is shared, not duplicated.
         */
        public GridItem copy() {
            GridItem item = new GridItem(this.id, this.name, this.title);
            item.icon = this.icon;
            item.type = this.type;
            item.style = this.style;
            item.order = this.order;
            item.hits = this.hits;
            item.pinned = this.pinned;
            return item;
        }
    }

    private ArrayList<GridItem> items;

    /**
     * Entry whose id is a drawable resource id; the static block sets its style to 1.
     */
    private static final GridItem ADD_ITEM =
            new GridItem(R.drawable.kui_shortcut_add, "add", "Add");

    static { ADD_ITEM.style = 1; }


    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public int getCount() {
        // A list that has not been set reports zero items.
        return items != null ? items.size() : 0;
    }

    /**
     * Returns null instead of throwing when the list is null or the index is at or past its end.
     */
    public GridItem getItemAt(int index) {
        if (items != null && items.size() > index) {
            return items.get(index);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }
}
