/*
 * Shows a list of recommended sites and lets the user add one as a quick site by tapping it. The
 * host drives the view through onStatusChanged: status 1 starts a single load and enables taps,
 * and statuses 2 to 5 detach the tap listener. Items come from home data already held by the
 * engine, or else from an asynchronous provider query whose result is posted to the UI thread. The
 * adapter then flags each item that is already a home item, so its row shows the added marker and
 * a repeat tap only shows a toast.
 */
package com.galvano.toolkit;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.EngineController;
import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.data_manage.provider.recommend.RecommandUtil;
import com.galvano.browser.data_manage.provider.recommend.RecommendDataProvider;
import com.galvano.browser.home.view.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

import org.chromium.base.ThreadUtils;

class RecommendView extends LinearLayout implements FragmentStatus {
    ListView listView;
    RecommendAdapter adapter;

    /**
     * Set when the first load starts and reset only in initView, so later status 1 calls just
     * re-attach the tap listener without loading again.
     */
    boolean loading ;

    public RecommendView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        // Inflates with this LinearLayout as root, so the ListView lookup below finds a child of
        // this view.
        inflate(getContext(), R.layout.recommend_fragment_layout, this);
        listView = (ListView) findViewById(R.id.recommend_fragment_listview);
        adapter = new RecommendAdapter();
        listView.setAdapter(adapter);
        loading = false;
    }

    @Override
    public Object getTag(int key) {
        // key under which the host asks for the tab title
        return key == 2146435074 ? R.string.tab_recommanded : super.getTag(key);
    }

    @Override
    public void onStatusChanged(int status) {
        // Taps are handled only while status is 1; values outside 1 to 5 leave the listener as it
        // was.
        switch (status) {
            case 1:
                if (!loading) loadRecommendations();
                listView.setOnItemClickListener(adapter);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                listView.setOnItemClickListener(null);
                break;
        }
    }

    private void loadRecommendations() {
        loading = true;
        // Home data already in memory is used first; the provider is queried only when it has no
        // list.
        final List<RecommandUtil.RecommandItem> items = EngineController.getInstance().getHomeData().getRecommendItems();
        if( items != null)
        {
            adapter.setItems(items);
        }
        else
        {
            // The result is posted to the UI thread before the adapter is touched, because Android
            // adapters must be changed and notified there; a null result leaves the list
            // unchanged.
            DataManager.getInstance().getRecommendProvider().queryRecommendItems(new RecommendDataProvider.QueryCallback() {
                @Override
                public void onQueryResult(final List<RecommandUtil.RecommandItem> items) {
                    if(items != null)
                        ThreadUtils.postOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.setItems(items);
                            }
                        });
                }
            });
        }
    }

    /**
     * The cast requires an Activity context; the returned success flag decides whether onItemClick
     * marks the row as added.
     */
    private boolean addQuickSite(String url, String title) {
        return QuickSiteSelfDefineView.saveToNavigator((Activity) getContext(), url, title);
    }

    class RecommendAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
        List<RecommandUtil.RecommandItem> items = null;
        void setItems(List<RecommandUtil.RecommandItem> items) {
            // A null or empty list is ignored so the previous rows stay; otherwise the rows are
            // rebuilt in a new list, and each item's isAdded flag is recomputed and written back
            // onto the same item objects the caller passed in.
            if (items == null || items.size() == 0)
                return;
            this.items = new ArrayList<>();
            for (RecommandUtil.RecommandItem item : items) {
                if (isBookmarked(item.url))
                    item.isAdded = true;
                else
                    item.isAdded = false;
                this.items.add(item);
            }
            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id because the items carry no stable identifier.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled; a row is inflated only when the ListView has none to reuse, so
            // the views below are refilled for every position.
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.quick_site_add_list_item, null);

            TextView title = (TextView) convertView.findViewById(R.id.text_title);
            TextView url = (TextView) convertView.findViewById(R.id.text_url);
            AsyncImageView icon = (AsyncImageView) convertView.findViewById(R.id.bookmark_icon);
            View added = convertView.findViewById(R.id.added);
            TextView addTextView = (TextView)convertView.findViewById(R.id.addtext);

            RecommandUtil.RecommandItem item = items.get(position);
            title.setText(item.title);
            url.setText(item.url);
            // The default icon is set before the favicon URL is given, replacing any image a
            // recycled row still holds.
            icon.setImageResource(R.drawable.bookmark_default_icon);
            icon.setImageURL(item.favicon);
            if (item.isAdded) {
                added.setVisibility(View.VISIBLE);
                addTextView.setTextColor(getResources().getColor(R.color.added_text_color));
            }  else
                added.setVisibility(View.GONE);

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps that arrive before any items are set are ignored.
            if (items == null) return;
            RecommandUtil.RecommandItem item = items.get(position);
            // An item that is already added only gets a toast. Otherwise it is saved as a quick
            // site, and only if the save succeeds is it flagged and the list redrawn to show the
            // added marker.
            if (item.isAdded) {
                Toast.makeText(getContext(), R.string.quicksite_repeated_url, Toast.LENGTH_LONG).show();
            } else if (addQuickSite(item.url, item.title)) {
                item.isAdded = true;
                notifyDataSetChanged();
            }
        }

        private boolean isBookmarked(String url) {
            // If the engine singleton is null, every item counts as not added.
            return EngineController.getInstance() != null && EngineController.getInstance().isHomeItem(url);
        }
    }
}
