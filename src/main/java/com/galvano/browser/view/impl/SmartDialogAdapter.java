package com.galvano.browser.view.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Lists plain text rows for SmartDialog and SmartPopupWindow. Rows of a single-choice list carry
 * a check mark; rows given enabled states (a menu) have none, and a row whose state is false is
 * shown disabled and cannot be picked. A row can have its own text size.
 */
public class SmartDialogAdapter extends BaseAdapter
{
    private CharSequence[] items;
    private boolean[] itemStates;
    private LayoutInflater inflater;
    private int[] itemTextSizes;

    public SmartDialogAdapter(Context context, CharSequence[] items, int selectedIndex)
    {
        this(context, items, null, selectedIndex, selectedIndex);
    }

    public SmartDialogAdapter(Context context, CharSequence[] items, boolean[] itemStates, int checkedIndex, int selectedIndex)
    {
        this.items = items;
        this.itemStates = itemStates;
        inflater = LayoutInflater.from(context);
    }

    /**
     * The list's own single-choice mode marks the picked row.
     */
    public void setSelectedIndex(int index) {
    }

    public void setTextSizes(int[] textSizes) {
        this.itemTextSizes = textSizes;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.length;
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return itemStates == null;
    }

    @Override
    public boolean isEnabled(int position) {
        return itemStates == null || itemStates[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(itemStates == null
                    ? android.R.layout.simple_list_item_single_choice
                    : android.R.layout.simple_list_item_1, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(android.R.id.text1);
        text.setText(items[position]);
        text.setEnabled(isEnabled(position));
        // Zero means no override; the size is in sp.
        if (itemTextSizes != null && position < itemTextSizes.length && itemTextSizes[position] != 0)
            text.setTextSize(itemTextSizes[position]);
        return convertView;
    }
}
