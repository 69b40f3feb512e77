package com.galvano.browser.view.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine's suggestions for the typed words, one text row each, in the colour of the day or
 * night theme (0 or 256).
 */
public class SearchSuggestionAdapter extends BaseAdapter
{
    private final Context context;
    private List<String> suggestions = new ArrayList<String>();
    private int themeMode;

    public SearchSuggestionAdapter(Context context)
    {
        this.context = context;
    }

    public void setSuggestions(List<String> suggestions)
    {
        this.suggestions = suggestions;
        notifyDataSetChanged();
    }

    public void setThemeMode(int themeMode)
    {
        this.themeMode = themeMode;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return suggestions == null ? 0 : suggestions.size();
    }

    @Override
    public Object getItem(int position)
    {
        return suggestions.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        TextView text = (TextView) convertView.findViewById(android.R.id.text1);
        text.setText(suggestions.get(position));
        text.setTextColor(context.getResources().getColor(themeMode == 256
                ? R.color.url_suggestion_text_color_night : R.color.url_suggestion_text_color));
        return convertView;
    }
}
