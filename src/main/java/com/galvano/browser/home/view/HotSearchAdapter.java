/*
 * Adapter that lays out hot-search entries three per row. Each adapter position is one row, and
 * bindView fills its three slots from items position*3 to position*3+2. Slot views are found
 * through resource ids resolved by name at inflate time and cached in a ViewHolder set as the
 * row's tag. getCount recomputes mCount from mData, and bindView and processClick depend on that
 * cached value. A tap on a slot goes to the listener from setOnClickListener or, without one,
 * sends the item's URL to EngineController; either way it bumps the search-used counter.
 */
package com.galvano.browser.home.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.EngineController;
import com.galvano.browser.home.data.HotSearchItem;
import com.galvano.browser.theme.PopupAddressBarStyle;
import com.galvano.browser.utils.CommonPreferences;

import java.util.List;

public class HotSearchAdapter extends BaseAdapter implements View.OnClickListener {
	private static final String BASEID = "website_nav";
	private static final String BASEDIVIDERID = "website_divider";
	private static final String RESOURCE_TYPE = "id";
	private static final int PORTRAIT_COLUMN_COUNT = 3;
	
	private List<HotSearchItem> mData;
	private boolean mIsNightMode;
	private int mRows = 0;
	private int mCount = 0;
	private Context mContext;
	private View.OnClickListener mOnClickListener = null;
	
	private static class ViewHolderItem {
		View mClickView;
		View mDividerView;
		ImageView mImage;
		TextView mTitle;
	}
	
	private static class ViewHolder {
		ViewHolderItem[] mItem = new ViewHolderItem[PORTRAIT_COLUMN_COUNT];
		
		public ViewHolder() {
			for (int i = 0; i < PORTRAIT_COLUMN_COUNT; i++) {
				mItem[i] = new ViewHolderItem();
			}
		}
	}
	
	public HotSearchAdapter(Context context, List<HotSearchItem> list) {
		mContext = context;
		initData(list);
	}
	
	/**
	 * A null list is ignored and the previous data stays.
	 */
	private void initData(List<HotSearchItem> list) {
		if (list != null) {
			mData = list;
			notifyDataSetChanged();
		}
	}
	
	public void setData(List<HotSearchItem> list) {
		initData(list);
	}
	
	public void setOnClickListener(View.OnClickListener listener) {
		mOnClickListener = listener;
	}
	
	/**
	 * No notifyDataSetChanged here; the new colours appear only when rows are bound again.
	 */
	public void setIsNightMode(boolean isNightMode) {
		mIsNightMode = isNightMode;
	}
	
	@Override
	public int getCount() {
		// mCount is cached here because bindView and processClick read it instead of mData.size().
		mCount = mData == null ? 0 : mData.size();
        mRows = mData == null ? 0 : NoScrollGridView.getRows(PORTRAIT_COLUMN_COUNT, mCount);
        return mRows;
	}

	@Override
	public Object getItem(int arg0) {
		// A row holds several items, so no single object is returned; ids are simply row
		// positions.
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
        ViewHolder holder;
        if (v == null) {
            v = createView(position, v, parent);
            
            holder = new ViewHolder();
            
            setViewHolder(v, holder, position);
            
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        bindView(position, holder);
        return v;
	}

	private View createView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.address_hot_search_item, parent, false);
		return view;
	}

	private void bindView(int position, ViewHolder holder) {
		// Row 2 covers items 6, 7 and 8. With mCount 7, slot 0 binds item 6, then slot 1 reaches
		// index 7, so slots 1 and 2 get a transparent background and binding stops.
		int startId = position * PORTRAIT_COLUMN_COUNT;
		
		for (int i = 0; i < PORTRAIT_COLUMN_COUNT; i++) {
			int index = startId + i;
			ViewHolderItem item = holder.mItem[i];
			if (item == null)
				continue;
			if (index >= mCount) {
				for (int j = i; j < PORTRAIT_COLUMN_COUNT; j++) {
					item = holder.mItem[j];
					if (item != null) {
						item.mClickView.setBackgroundResource(
								R.drawable.transparent_drawable);
					}
				}
				return;
			}
			item.mClickView.setBackgroundResource(
					R.drawable.kui_quick_access_list_child_item_bg);
			// The item index travels in the tag, and processClick reads it back.
			item.mClickView.setTag(index);
			item.mClickView.setOnClickListener(this);
			HotSearchItem hotSearchItem = mData.get(index);
			
			// A null entry skips only its image, colours and title; its background, tag and
			// listener are already set.
			if (hotSearchItem == null)
				continue;
			if (hotSearchItem.getIcon() != null) {
				item.mImage.setImageBitmap(hotSearchItem.getIcon());
			} else {
				item.mImage.setImageResource(R.drawable.min_speeddial_default_img);
			}
			// The night flag picks the mode passed to PopupAddressBarStyle for the title colour
			// and the divider background.
			int colorMode = mIsNightMode ? 256 : 0;
			Resources resources = mContext.getResources();
			
			item.mTitle.setTextColor(resources.getColor(
					PopupAddressBarStyle.getResource(colorMode, 0)));
			item.mDividerView.setBackgroundResource(
					PopupAddressBarStyle.getResource(colorMode, 20));
			item.mTitle.setText(hotSearchItem.getTitle());
		}
	}
	
	private int getIdFromName(Context context, String name, String type) {
		if (context == null || TextUtils.isEmpty(name)
				|| TextUtils.isEmpty(type))
			return 0;
		Resources resources = context.getResources();
		return resources.getIdentifier(name, type, context.getPackageName());
	}
	
	private void setViewHolder(View convertView, ViewHolder holder, int position) {
		if (convertView == null || holder == null)
			return;
		
		for (int i = 0; i < PORTRAIT_COLUMN_COUNT; i++) {
			// Ids website_nav1..3 and website_divider1..3 are looked up by name. A name with no id
			// yields 0 and leaves that slot field unset.
			String id = BASEID + (i + 1);
			int value = getIdFromName(mContext, id, RESOURCE_TYPE);
			if (value > 0) {
				View v = convertView.findViewById(value);
				setViewHolderItem(v, holder.mItem[i]);
			}
			id = BASEDIVIDERID + (i + 1);
			value = getIdFromName(mContext, id, RESOURCE_TYPE);
			if (value > 0) {
				View v = convertView.findViewById(value);
				holder.mItem[i].mDividerView = v;
			}
		}
	}

	private void setViewHolderItem(View view, ViewHolderItem item) {
		if (view == null || item == null)
			return;
		item.mClickView = view;
		item.mImage = (ImageView)view.findViewById(R.id.logo);
		item.mTitle = (TextView)view.findViewById(android.support.v4.R.id.title);
	}

	@Override
	public void onClick(View view) {
		// Only the three slot ids are handled; taps on any other view are ignored.
		switch (view.getId()) {
		case R.id.website_nav1:
		case R.id.website_nav2:
		case R.id.website_nav3:
			processClick(view);
			break;
		default:
			break;
		}
	}
	
	private void processClick(View view) {
		Integer tag = (Integer) view.getTag();
        // Rejects tags outside 0..mCount-1, including tags left on slots that bindView blanked
        // after the data shrank, and returns before the counter is bumped.
        if (tag < 0 || tag >= mCount || mData == null) return;
        if (mOnClickListener != null) {
        	// A registered listener receives the view and must read the item index from its tag
        	// itself.
        	mOnClickListener.onClick(view);
        } else {
        	// Without a listener, a non-empty URL is sent to EngineController as a message whose
        	// obj is the URL.
        	HotSearchItem hotSearchItem = mData.get(tag);
        	if (!TextUtils.isEmpty(hotSearchItem.getUrl())) {
        		Message message = Message.obtain();
        		message.what = 2309;
        		message.obj = hotSearchItem.getUrl();
        		EngineController.getInstance().sendEngineMessage(message);
        	}
        }
        // Counted for every accepted tap, whether or not a URL was sent.
        CommonPreferences.getInstance(mContext).incrementSearchUsedNum();
	}

}
