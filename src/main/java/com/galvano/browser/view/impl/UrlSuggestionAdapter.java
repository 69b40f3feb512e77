/*
 * Feeds the address-bar suggestion list from GridItem history entries and HomeItem entries. The
 * constructor splits items by type. Types 4 and 5 become chips shown together in one FlowLayout
 * row at the top, and every other type gets a row of its own. getCount, getItemViewType and
 * getItem share one position layout: the optional bubble row first, then throughItems, then
 * urlItems. Suggestion type 6 drops the bubble row and reads urlItems by plain position. getView
 * draws the three row kinds and highlights the filter text in the URL or title according to each
 * item's rank.
 */
package com.galvano.browser.view.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.base.util.log.ErrorLogger;
import com.galvano.browser.content.widget.url.UrlFormatter;
import com.galvano.browser.home.data.HomeItem;
import com.galvano.browser.home.view.AsyncImageView;
import com.galvano.browser.model.impl.GridItem;
import com.galvano.browser.theme.PopupAddressBarStyle;
import com.galvano.browser.utils.BrowserLogger;
import com.galvano.browser.view.FlowLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class UrlSuggestionAdapter extends BaseAdapter
{
    private Context context;
    private LayoutInflater inflater;
    /**
     * Filter text with its scheme prefix removed; getView uses it to find the part of a URL or
     * title to highlight.
     */
    private String filterText;
    private int suggestionType;
    private boolean isNightMode;
    /**
     * Items of any type other than 4 and 5, one list row each.
     */
    private Vector<GridItem> urlItems;
    /**
     * Items of type 4 or 5, all drawn together in the single bubble row.
     */
    private Vector<GridItem> bubbleItems;
    private View.OnClickListener clickListener;
    /**
     * HomeItem rows, which are counted after the bubble row and before urlItems; the list is
     * created empty.
     */
    private List<HomeItem> throughItems;

    public UrlSuggestionAdapter(Context context, Vector<GridItem> histories, String filterText, int suggestionType)
    {
        urlItems = new Vector<GridItem>();
        bubbleItems = new Vector<GridItem>();
        throughItems = new ArrayList<HomeItem>();
        this.context = context;
        inflater = LayoutInflater.from(context);

        if (histories != null && histories.size() > 0)
            for (GridItem item : histories)
                if (item.getType() != 4 && item.getType() != 5)
                    urlItems.add(item);
                else
                    bubbleItems.add(item);

        this.filterText = filterText;

        if (this.filterText != null)
        {
            int i = this.filterText.indexOf("://");

            if (i >= 0)
                this.filterText = this.filterText.substring(i + 3);
        }

        this.suggestionType = suggestionType;
    }

    public void setNightMode(boolean isNightMode)
    {
        this.isNightMode = isNightMode;
    }

    @Override
    public int getViewTypeCount()
    {
        // Three kinds: 0 for the bubble row, 1 for a regular URL or HomeItem row, and 2 for a
        // search-history row, which is used for every row when suggestionType is 6.
        return 3;
    }

    @Override
    public int getItemViewType(int pos)
    {
        if (suggestionType == 6)
            return 2;

        // Only position 0 can be the bubble row, and only when there is at least one bubble.
        if (bubbleItems != null && bubbleItems.size() > 0 && pos == 0)
            return 0;

        return 1;
    }

    public void setOnBubbleClickListener(View.OnClickListener listener)
    {
        clickListener = listener;
    }

    public void addItem(GridItem item)
    {
        if (item != null)
        {
            // An item of type 4 or 5 goes to urlItems instead if bubbleItems is null;
            // notifyDataSetChanged runs even when item is null.
            if (item.getType() != 4 && item.getType() != 5 || bubbleItems == null)
            {
                if (urlItems != null)
                    urlItems.add(item);
            }
            else
                bubbleItems.add(item);
        }

        notifyDataSetChanged();
    }

    public void removeTypedBubbles()
    {
        // Drops only type 5 bubbles and keeps type 4. The matches are collected first and removed
        // afterwards, because removing from the Vector while iterating over it would throw
        // ConcurrentModificationException.
        if (bubbleItems == null || bubbleItems.size() == 0)
            return;

        List<GridItem> removes = new ArrayList<GridItem>();

        for (GridItem item : bubbleItems)
            if (item != null && item.getType() == 5)
                removes.add(item);

        bubbleItems.removeAll(removes);
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        int length = 0;

        // With type 6 the bubbles are not counted, which matches getItemViewType never returning 0
        // then. Example: 2 bubbles, no through items and 3 URL items give 1 + 0 + 3 = 4 rows.
        if (suggestionType != 6 && bubbleItems != null && bubbleItems.size() > 0)
            length += 1;

        if (throughItems != null)
            length += throughItems.size();

        if (urlItems != null)
            length += urlItems.size();

        return length;
    }

    @Override
    public Object getItem(int position)
    {
        Object result = null;

        switch (getItemViewType(position))
        {
            case 0:
                result = bubbleItems;
                break;
            case 1:
                int pos = 0;

                // Skips past the bubble row. Example: with bubbles and 2 throughItems, position 3
                // gives pos 2, which lies past throughItems, so urlItems index 0 is returned.
                if (bubbleItems != null && bubbleItems.size() > 0)
                    pos = position - 1;
                else
                    pos = position;

                // With no throughItems, the index goes straight into urlItems.
                if (throughItems.size() == 0 && urlItems.size() > pos && pos >= 0)
                    result = urlItems.get(pos);
                else if (pos < throughItems.size() && pos >= 0)
                    result = throughItems.get(pos);
                else
                {
                    pos = pos - throughItems.size();

                    if (pos >= 0 && pos < urlItems.size())
                        result = urlItems.get(pos);
                }

                // falls through to the plain position lookup when nothing was found
            case 2:
                // For type 6 the position maps directly into urlItems; for type 1 this runs only
                // if the offset lookup found nothing. An index out of range yields null.
                if (result == null && position >= 0 && position < urlItems.size())
                    result = urlItems.get(position);

                break;
            default:
                break;
        }

        return result;
    }

    @Override
    public long getItemId(int position)
    {
        // Row ids are plain positions, so they shift when items are added or removed.
        return position;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent)
    {
        View convertview = null;
        ViewHolder holder;
        // Display density converts dp values to pixels for padding and highlight text sizes.
        float density = context.getResources().getDisplayMetrics().density;
        View result;
        int themeMode = 0;

        if (isNightMode)
            themeMode = 256;

        int bubbleTextColor = context.getResources().getColor(PopupAddressBarStyle.getResource(themeMode, 0));
        int bubbleBgResId = PopupAddressBarStyle.getResource(themeMode, 21);

        // The bubble row is rebuilt on every call: the recycled FlowLayout is cleared, one chip is
        // inflated per bubble, and the layout is limited to two lines.
        if (getItemViewType(pos) == 0)
        {
            if (convertView == null)
            {
                convertview = LayoutInflater.from(context).inflate(R.layout.flowlayout_view, null);
            }
            else
            {
                convertview = convertView;
            }

            convertview.setPadding((int) (10F * density), (int) (15F * density), (int) (10F * density), (int) (15F * density));

            FlowLayout flowLayout = (FlowLayout) convertview;
            flowLayout.removeAllViews();
            flowLayout.setMaxLines(2);

            if (bubbleItems != null && bubbleItems.size() > 0)
                for (GridItem item : bubbleItems)
                {
                    View view = LayoutInflater.from(context).inflate(R.layout.bubble_item, null);
                    view.setBackgroundResource(bubbleBgResId);
                    view.findViewById(R.id.buble_item_icon).setVisibility(View.GONE);
                    TextView textTv = (TextView) view.findViewById(R.id.buble_item_text);
                    textTv.setTextColor(bubbleTextColor);
                    textTv.setText(item.getTitle());
                    // Each chip carries its GridItem as its tag, so the shared click listener can
                    // tell which bubble was tapped.
                    view.setTag(item);

                    if (clickListener != null)
                        view.setOnClickListener(clickListener);

                    flowLayout.addView(view, new FlowLayout.LayoutParams(-2, -2));
                }

            result = convertview;

            return result;
        }

        Object obj = getItem(pos);
        int imgIconResId = 0;
        int imgActionResId = 0;

        if (getItemViewType(pos) == 2)
        {
            // History rows get a new holder each time and are tagged with the item rather than the
            // holder. A null URL gets icon 17; otherwise the row shows the favicon, or icon 16 if
            // there is none.
            holder = new ViewHolder();

            if (convertView == null)
                convertview = LayoutInflater.from(context).inflate(R.layout.search_history_word_url_item, null);
            else
                convertview = convertView;

            holder.icon = ((ImageView) convertview.findViewById(R.id.search_img));
            holder.title = ((TextView) convertview.findViewById(R.id.search_title));

            GridItem item = (GridItem) obj;
            holder.title.setText(item.getTitle());
            holder.title.setTextColor(context.getResources().getColor(PopupAddressBarStyle.getResource(themeMode, 31)));

            if (item.getUrl() == null)
            {
                holder.icon.setImageResource(PopupAddressBarStyle.getResource(themeMode, 17));
            }
            else
            {
                Bitmap bitmap = item.getIcon();

                if (bitmap != null)
                    holder.icon.setImageBitmap(bitmap);
                else
                    holder.icon.setImageResource(PopupAddressBarStyle.getResource(themeMode, 16));
            }

            convertview.setTag(item);
            result = convertview;

            return result;
        }

        SpannableString urlSpan;
        int index;
        String urlText;

        // Regular rows reuse the ViewHolder stored as the recycled view's tag; an exception during
        // inflation is logged under "UrlSuggestionGetView".
        if (convertView == null)
        {
            holder = new ViewHolder();

            try
            {
                convertview = inflater.inflate(R.layout.url_autocomplete_line, null);
                holder.icon = ((ImageView) convertview.findViewById(R.id.AutocompleteImageView));
                holder.title = ((TextView) convertview.findViewById(R.id.AutocompleteTitle));
                holder.url = ((TextView) convertview.findViewById(R.id.AutocompleteUrl));
                holder.throughImage = ((AsyncImageView) convertview.findViewById(R.id.ThroughImageView));
                holder.throughActionGroup = convertview.findViewById(R.id.throughactiongroup);
                holder.throughActionIcon = ((AsyncImageView) convertview.findViewById(R.id.throughaction_icon));
                holder.throughActionText = ((TextView) convertview.findViewById(R.id.throughaction_text));
                convertview.setTag(holder);
            }
            catch (Exception e)
            {
                ErrorLogger.log("UrlSuggestionGetView", e.toString());
            }
        }
        else
        {
            convertview = convertView;
            holder = (ViewHolder) convertview.getTag();
        }

        // HomeItem rows hide the favicon and show the large image and the action area. A missing
        // image URL falls back to a drawable chosen by category, and any category other than Movie
        // and Novel leaves both ids at 0.
        if (obj instanceof HomeItem)
        {
            HomeItem homeItem = (HomeItem) obj;
            String actionText = homeItem.getTitle();

            switch (homeItem.getCategory())
            {
                case Movie:
                    imgIconResId = R.drawable.address_though;
                    imgActionResId = R.drawable.through_action_movie;
                    break;
                case Novel:
                    imgIconResId = R.drawable.address_though_novel;
                    imgActionResId = R.drawable.through_action_novel;
                    break;
            }

            holder.icon.setVisibility(View.GONE);

            if (TextUtils.isEmpty(homeItem.getImageUrl()))
                holder.throughImage.setImageResource(imgIconResId);
            else
                holder.throughImage.setImageURL(homeItem.getImageUrl());

            holder.throughImage.setVisibility(View.VISIBLE);
            holder.title.setVisibility(View.VISIBLE);
            holder.url.setVisibility(View.VISIBLE);
            holder.title.setTextColor(context.getResources().getColorStateList(R.color.kui_address_bar_item_though_text_selector));
            holder.title.setText(actionText);

            // An empty subtitle or action text is set to "" explicitly, so a recycled view does
            // not keep the previous row's text.
            if (TextUtils.isEmpty(homeItem.getSubtitle()))
                holder.url.setText("");
            else
                holder.url.setText(homeItem.getSubtitle());

            holder.throughActionGroup.setVisibility(View.VISIBLE);

            if (TextUtils.isEmpty(homeItem.getActionText()))
                holder.throughActionText.setText("");
            else
                holder.throughActionText.setText(homeItem.getActionText());

            if (TextUtils.isEmpty(homeItem.getActionIconUrl()))
                holder.throughActionIcon.setImageResource(imgActionResId);
            else
                holder.throughActionIcon.setImageURL(homeItem.getActionIconUrl());

            // Side padding is 10 dp, matching the bubble row's (int) (10F * density). At density
            // 1.5 this gives 15 px.
            convertview.setPadding((int) (density * 10), 0, (int) (density * 10), 0);
            result = convertview;

            return result;
        }

        // GridItem rows hide the HomeItem-only views, because the recycled view may have been a
        // HomeItem row.
        convertview.setPadding((int) (density * 10), 0, (int) (density * 10), 0);
        holder.throughImage.setVisibility(View.GONE);
        holder.throughActionGroup.setVisibility(View.GONE);
        holder.title.setTextColor(context.getResources().getColorStateList(R.color.kui_address_bar_item_title_text_selector));
        GridItem item = (GridItem) obj;

        // Highlighting needs non-blank filter text; otherwise the URL and title are shown
        // unstyled.
        if (filterText != null && filterText.trim().length() > 0)
        {
            if (item.getRank() == 2)
            {
                urlText = UrlFormatter.formatUrl(item.getUrl());

                if (urlText == null)
                {
                    BrowserLogger.warn("", "url is empty!");
                    urlText = "";
                }

                urlSpan = new SpannableString(urlText);
                index = urlText.toLowerCase().indexOf(filterText.toLowerCase());

                // The bound check keeps the span end inside the text.
                if (index >= 0 && urlText.length() >= index + filterText.length())
                    urlSpan.setSpan(new TextAppearanceSpan(null, 1, (int) (density * 12F),
                                                           context.getResources().getColorStateList(R.color.kui_address_bar_item_though_text_selector), null), index, index + filterText.length(), 34);

                holder.url.setText(urlSpan);
                holder.title.setText(item.getTitle());
            }
            else if (item.getRank() == 1)
            {
                urlText = UrlFormatter.formatUrl(item.getUrl());

                if (urlText == null)
                {
                    BrowserLogger.warn("", "url is empty!");
                    urlText = "";
                }

                urlSpan = new SpannableString(urlText);
                // Rank 1 searches for the host when there is one, but the styled length is still
                // the filter's length. Example: host "example.com" found at 4 with filter "exa"
                // styles characters 4 to 6.
                String itemText = item.getHost();

                if (itemText != null && itemText.length() != 0)
                    index = urlText.toLowerCase().indexOf(itemText.toLowerCase());
                else
                    index = urlText.toLowerCase().indexOf(filterText.toLowerCase());

                if (index >= 0 && urlText.length() >= index + filterText.length())
                    urlSpan.setSpan(new TextAppearanceSpan(null, 1, (int) (density * 12F),
                                                           context.getResources().getColorStateList(R.color.kui_address_bar_item_though_text_selector), null), index, index + filterText.length(), 34);

                holder.url.setText(urlSpan);
                holder.title.setText(item.getTitle());
            }
            else if (item.getRank() == 3)
            {
                // Rank 3 highlights the filter in the title at 15 dp and shows the URL unstyled.
                urlText = item.getTitle();
                urlSpan = new SpannableString(urlText);
                index = urlText.toLowerCase().indexOf(filterText.toLowerCase());

                if (index >= 0 && urlText.length() >= index + filterText.length())
                    urlSpan.setSpan(new TextAppearanceSpan(null, 1, (int) (density * 15F),
                                                           context.getResources().getColorStateList(R.color.kui_address_bar_item_though_text_selector), null), index, index + filterText.length(), 34);

                holder.url.setText(item.getUrl());
                holder.title.setText(urlSpan);
            }
            else
            {
                holder.url.setText(item.getUrl());
                holder.title.setText(item.getTitle());
            }
        }
        else
        {
            holder.url.setText(item.getUrl());
            holder.title.setText(item.getTitle());
        }

        holder.icon.setVisibility(View.VISIBLE);
        holder.url.setVisibility(View.VISIBLE);
        // The icon depends on the type. Types 0 and 1 show the favicon or icon 16. Types 2 and 3
        // show a fixed icon when suggestionType is -1, and otherwise the favicon. Types 4 and 5
        // use icon 17 and hide the URL line.
        int type = item.getType();
        int themeMode2 = 0;

        if (isNightMode)
            themeMode2 = 256;

        if (type == 0)
        {
            if (item.getIcon() != null)
                holder.icon.setImageBitmap(item.getIcon());
            else
                holder.icon.setImageResource(PopupAddressBarStyle.getResource(themeMode2, 16));
        }
        else if (type == 2)
        {
            if (suggestionType == -1)
            {
                holder.icon.setImageResource(PopupAddressBarStyle.getResource(themeMode2, 18));
            }
            else if (item.getIcon() != null)
            {
                holder.icon.setImageBitmap(item.getIcon());
            }
            else
                holder.icon.setImageResource(PopupAddressBarStyle.getResource(themeMode2, 16));
        }
        else if (type == 3)
        {
            if (suggestionType == -1)
            {
                holder.icon.setImageResource(PopupAddressBarStyle.getResource(themeMode2, 19));
            }
            else if (item.getIcon() != null)
            {
                holder.icon.setImageBitmap(item.getIcon());
            }
            else
                holder.icon.setImageResource(PopupAddressBarStyle.getResource(themeMode2, 16));
        }
        else if (type == 1)
        {
            if (item.getIcon() != null)
                holder.icon.setImageBitmap(item.getIcon());
            else
                holder.icon.setImageResource(PopupAddressBarStyle.getResource(themeMode2, 16));
        }
        else if (type == 4 || type == 5)
        {
            holder.icon.setImageResource(PopupAddressBarStyle.getResource(themeMode2, 17));
            holder.url.setVisibility(View.GONE);
        }

        // These theme colours replace the selector set above, so every GridItem title ends with
        // the colour for key 29.
        int titleTextColor = context.getResources().getColor(PopupAddressBarStyle.getResource(themeMode2, 29));
        holder.title.setTextColor(titleTextColor);
        int urlTextColor = context.getResources().getColor(PopupAddressBarStyle.getResource(themeMode2, 30));
        holder.url.setTextColor(urlTextColor);
        result = convertview;

        return result;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // The bubble row itself cannot be selected; taps reach each chip through its own listener.
        return getItemViewType(position) != 0;
    }

    /**
     * Cache of a row's child views; throughImage and the action views are used only by HomeItem
     * rows.
     */
    private class ViewHolder
    {
        ImageView icon;
        TextView title;
        TextView url;
        AsyncImageView throughImage;
        View throughActionGroup;
        AsyncImageView throughActionIcon;
        TextView throughActionText;
    }
}
