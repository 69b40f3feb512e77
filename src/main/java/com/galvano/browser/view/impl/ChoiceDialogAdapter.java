/*
 * Feeds a search-engine choice list. Each row shows the engine's name and logo: its bitmap if one
 * is present, otherwise an image loaded by the engine name with a default logo as fallback. An
 * optional per-position array overrides the row text size in sp. The layout's original size,
 * captured on inflation, is restored for rows without an override.
 */
package com.galvano.browser.view.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.home.data.SearchEngineInfo;
import com.galvano.browser.home.view.AsyncImageView;

import java.util.List;

public class ChoiceDialogAdapter extends BaseAdapter
{
    List<SearchEngineInfo> items;
    private LayoutInflater inflater;
    private int selectedIndex;
    private int[] itemTextSizes;
    private float defaultTextSizePx;

    public ChoiceDialogAdapter(Context context, List<SearchEngineInfo> items, int selectedIndex)
    {
        // The list is kept by reference, so later changes to it show up in the rows.
        this.items = items;
        this.selectedIndex = selectedIndex;
        inflater = LayoutInflater.from(context);
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public void setTextSizes(int[] textSizes) {
        // Kept by reference and read each time a row is bound.
        this.itemTextSizes = textSizes;
    }

    @Override
    public int getCount() {
        // A null list gives an empty dialog.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.dialog_choice_search_engine_item, null);
            // The layout's text size in pixels is captured when a row is first inflated. Until
            // then it stays 0, and rows without an override keep whatever size their view already
            // has.
            defaultTextSizePx = ((CheckedTextView) convertView.findViewById(R.id.dialog_search_engine_choice_text)).getTextSize();
        }
        holder.logo = (AsyncImageView) convertView.findViewById(R.id.dialog_search_engine_logo);
        holder.choiceText = (CheckedTextView) convertView.findViewById(R.id.dialog_search_engine_choice_text);
        SearchEngineInfo searchEngine = items.get(position);
        if (position != -1 && position < items.size())
            holder.choiceText.setText(searchEngine.getName());
        if (position != -1 && position < items.size())
        {
            String engineName = searchEngine.getName();
            Bitmap bitmap = searchEngine.getLogoBitmap();
            if (bitmap != null)
                holder.logo.setImageBitmap(bitmap);
            else
                holder.logo.setImageURL(engineName, R.drawable.default_search_engine_logo);
        }

        // Zero means no override, so the row gets the layout's default size back. The size is
        // in sp.
        int textSize = getTextSize(position);
        // A recycled row may still carry another position's override, so a size is always set:
        // either the override or the captured default.
        if (textSize != 0)
            holder.choiceText.setTextSize(textSize);
        else if (defaultTextSizePx > 0)
            holder.choiceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSizePx);

        return convertView;
    }

    /**
     * With no size array, or a position outside it, the result is 0, meaning use the layout's
     * default size.
     */
    private int getTextSize(int position) {
        // With sizes {14, 0, 18}, rows 0 and 2 get 14 and 18 sp, while row 1 and every row from 3
        // on get the default.
        if (itemTextSizes == null)
            return 0;
        if (position < 0 || position >= itemTextSizes.length)
            return 0;

        return itemTextSizes[position];
    }

    private class ViewHolder {
        AsyncImageView logo;
        CheckedTextView choiceText;
    }
}
