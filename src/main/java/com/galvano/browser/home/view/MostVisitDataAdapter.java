/*
 * Builds the home page's most-visited list as rows in a LinearLayout. It inflates one row per
 * GridItem and rebuilds every row from scratch on each notifyDataSetChanged. A tap opens the row's
 * URL through HomeViewDelegate. A long press shows a SmartListDialog whose choices are string
 * resource ids, and processUrlClick routes the chosen id to the delegate or to a background
 * history task. Both constructors register for NotificationService page events, whose Boolean
 * argument carries the night mode flag; a change resets text color and default icon and rebuilds
 * the rows.
 */
package com.galvano.browser.home.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.EngineController;
import com.galvano.browser.theme.HomeViewStyle;
import com.galvano.browser.stats.HomepageStats;
import com.galvano.browser.home.HomeViewDelegate;
import com.galvano.browser.model.IHistory;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.model.impl.GridItem;
import com.galvano.browser.model.impl.manager.DatabaseManager;
import com.galvano.browser.service.NotificationService;
import com.galvano.browser.tabswitch.TabSwitchController;
import com.galvano.browser.ui.smart.widget.SmartListDialog;
import com.galvano.browser.ui.widget.WidgetHelper;
import com.galvano.browser.utils.DensityUtils;
import com.galvano.browser.stats.ActionReporter;

import java.util.Vector;

public class MostVisitDataAdapter implements View.OnClickListener,
		View.OnLongClickListener, NotificationService.Listener {

	public static final int CONTENT_VIEW_COLUMNS = 2;
	private Context mContext;
	private LinearLayout mParent;
	/**
	 * Items shown, one row each; a null entry is allowed and simply produces no row.
	 */
	private Vector<GridItem> mData;
	private LayoutInflater mInflater = null;
	private int mTextHeight = 0;
	private HomeViewDelegate mHomeViewDelegate;
	private int mTextColor;
	private int mDefaultIcon;
	/**
	 * Read from BrowserSettingsModel at construction and replaced by each page notification; it
	 * decides whether a real icon is dimmed.
	 */
	private boolean mIsNightMode;

	public MostVisitDataAdapter(Context context, LinearLayout parent,
			Vector<GridItem> data) {
		mContext = context;
		mParent = parent;
		mData = data;
		mInflater = LayoutInflater.from(mContext);
		mIsNightMode = BrowserSettingsModel.getInstance().isNightMode();
		// Sets text color and default icon first, then, because mParent is already known, builds
		// the rows immediately.
		setNightModeBg(mIsNightMode);
		NotificationService.getInstance().addListener(NotificationService.CHANNEL_PAGE, this);
	}

	public MostVisitDataAdapter(Context context, Vector<GridItem> data) {
		mContext = context;
		mData = data;
		mInflater = LayoutInflater.from(mContext);
		mIsNightMode = BrowserSettingsModel.getInstance().isNightMode();
		// With no parent yet, the rebuild inside setNightModeBg returns early; rows appear only
		// after setParent followed by notifyDataSetChanged.
		setNightModeBg(mIsNightMode);
		NotificationService.getInstance().addListener(NotificationService.CHANNEL_PAGE, this);
	}

	void setHomeViewDelegate(HomeViewDelegate delegate) {
		mHomeViewDelegate = delegate;
	}

	public void setParent(LinearLayout parent) {
		mParent = parent;
	}

	/**
	 * Only swaps the reference; nothing is redrawn until notifyDataSetChanged is called.
	 */
	public void setData(Vector<GridItem> data) {
		mData = data;
	}

	public void notifyDataSetChanged() {
		initUI();
	}

	/**
	 * 初始化界面
	 */
	private void initUI() {
		// 当父控件为空时，直接return
		if (mParent == null) {
			return;
		}
		mTextHeight = mContext.getResources().getDimensionPixelSize(
				R.dimen.home_page_content_item_height);

		// Old rows are removed before the empty check, so null or empty data leaves the parent
		// empty rather than showing stale rows.
		mParent.removeAllViews();

		if (mData == null || mData.size() == 0) {
			return;
		}

		final int length = getCount();
		for (int i = 0; i < length; i++) {
			View contentView = getContentView(i, null, null);
			// Every row is 40 dp high; the mTextHeight loaded above does not affect these rows.
			int height = DensityUtils.dpToPx(40.0f);
			// A null item yields a null view, which addView skips, so the parent can hold fewer
			// rows than getCount.
			addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT, height, 0, 0, 0, 0);
		}
	}

	public int getCount() {
		int count = 0;
		if (mData != null && mData.size() != 0) {
			count = mData.size();
		}

		return count;
	}

	private View getContentView(int position, View convertView,
			ViewGroup parent) {
		if (mData == null || mData.get(position) == null) {
			return null;
		}

		// convertView and parent are ignored: each call inflates a fresh row with no root.
		convertView = mInflater.inflate(R.layout.main_page_most_visited_item_layout, null);

		ImageView icon = (ImageView) convertView.findViewById(R.id.logo);

		TextView title = (TextView)convertView.findViewById(R.id.title);

		final GridItem item = mData.get(position);
		if (item != null) {
			if (item.getIcon() != null) {
				icon.setImageBitmap(item.getIcon());
			} else {
				icon.setImageResource(getDefaultIcon());
			}
			// Only a real icon in night mode gets the dimmed alpha; default icons and day mode use
			// HomeViewStyle's value for false.
			icon.setAlpha(HomeViewStyle.getDimAlpha(item.getIcon() != null && mIsNightMode));
			title.setText(item.getTitle());
			title.setTextColor(getTextColor());

			// The tag is how processClick and processLongClick find the item behind a tapped row.
			convertView.setTag(item);
			convertView.setOnClickListener(this);
			convertView.setOnLongClickListener(this);
		}
		return convertView;
	}

	private void bindContentViewInternal(View view, int position,
                                    ViewGroup parent) {
		if (view == null) {
			return;
		}
		bindLeftImgRightTextView(view, position, parent);
	}

	private void bindLeftImgRightTextView(View view, int position,
                                     ViewGroup parent) {
		if (view == null || position < 0 || position >= mData.size()) {
			return;
		}

		LinearLayout container = (LinearLayout) view;
		container.setWeightSum(CONTENT_VIEW_COLUMNS);
		int beginIndex = position * CONTENT_VIEW_COLUMNS;
		int loopCount = CONTENT_VIEW_COLUMNS;
		for (int i = 0; i < loopCount; i++) {
			int curIndex = beginIndex + i;
			if (curIndex >= mData.size()) {
				break;
			}

            View itemView;
            GridItem item = mData.get(curIndex);
            if (item != null) {
                itemView = mInflater.inflate(R.layout.most_visited_grid_sub_item,
                        null);
                ImageView icon = (ImageView) itemView.findViewById(R.id.logo);
                TextView title = (TextView) itemView.findViewById(R.id.title);
                TextView url = (TextView) itemView.findViewById(R.id.url);
                if (item.getIcon() != null) {
                    icon.setImageBitmap(item.getIcon());
                } else {
                    icon.setImageResource(getDefaultIcon());
                }
                title.setText(item.getTitle());
                title.setTextColor(mTextColor);

                url.setText(item.getUrl());
                url.setTextColor(mTextColor);

                itemView.setTag(item);
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            } else {
                itemView = mInflater
                        .inflate(R.layout.most_visited_grid_sub_item,
                                null);
            }
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, mTextHeight, 1.0f);

			container.addView(itemView, params);
		}

	}

	/**
	 * @param view 待添加子view
	 * @param width 未使用，宽度固定为MATCH_PARENT
	 * @param height 添加的子View的高度
	 * @param left  左边距
	 * @param top  上边距
	 * @param right 右边距
	 * @param bottom 下边距
     */
	private void addView(View view, int width, int height, int left, int top,
			int right, int bottom) {
		if (mParent == null || view == null
				|| !(mParent instanceof LinearLayout)) {
			return;
		}
		// The width argument is ignored, so rows always span the parent; margins are applied as
		// passed, all zero from initUI.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				height);
		params.setMargins(left, top, right, bottom);
		mParent.addView(view, params);
	}

	@Override
	public void onClick(View v) {
		HomepageStats.reportHomepage(HomepageStats.CODE_4, HomepageStats.CODE_41);
		processClick(v);
	}

	@Override
	public boolean onLongClick(View v) {
		HomepageStats.reportHomepage(HomepageStats.CODE_4, HomepageStats.CODE_42);
		processLongClick(v);
		// Returning true consumes the long press, so no click fires after it.
		return true;
	}

	private void processClick(View v) {
		if (v == null) {
			return;
		}
		try {
			// A null tag or empty URL does nothing. A non-GridItem tag, or a null delegate, throws
			// inside the try, is swallowed, and the tap also does nothing.
			GridItem model = (GridItem) v.getTag();
			if (model != null && !TextUtils.isEmpty(model.getUrl())) {
				mHomeViewDelegate.openUrl(model.getUrl());

				// 最近访问单击
				ActionReporter.report((byte) 71);
			}
		} catch (Exception e) {
			// Do nothing.
		}
	}

	private void processLongClick(View v) {
		if (v == null) {
			return;
		}
		// A long press reports twice: CODE_42 in onLongClick and CODE_46 here.
		HomepageStats.reportHomepage(HomepageStats.CODE_4, HomepageStats.CODE_46);
		GridItem item = null;
		try {
			item = (GridItem) v.getTag();
		} catch (Exception e) {
			// Do nothing.
		}
		if (item == null) {
			return;
		}
		// createListDialog returns null only for a null view, which was ruled out above, so
		// feedback and the dialog follow for any tagged item.
		SmartListDialog dialog = createListDialog(v, item);
		if (dialog != null) {
			WidgetHelper.performLongPressFeedback(v);
			dialog.show();
		}
	}

	private SmartListDialog createListDialog(View v, final GridItem itemData) {
		if (v != null) {
			Integer[] items;
			// Incognito mode offers three choices with incognito labels and no separate
			// incognito-tab entry; otherwise four. Each id is also the key processUrlClick
			// switches on.
			if (TabSwitchController.isIncognito()) {
				items = new Integer[3];
				items[0] = R.string.contextmenu_open_incognito_newtab;
				items[1] = R.string.contextmenu_open_incognito_back;
				items[2] = R.string.delete;
			} else {
				items = new Integer[4];
				items[0] = R.string.contextmenu_open_newtab;
				items[1] = R.string.contextmenu_open_back;
				items[2] = R.string.contextmenu_open_in_incognito_tab;
				items[3] = R.string.delete;
			}
			final SmartListDialog dialog = new SmartListDialog(mContext);
			dialog.setChoiceItems(
					items,
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Dismisses before acting; the chosen id comes from the clicked row's
							// R.id.tag_id tag, not from position.
							dialog.dismiss();
							final Integer metaData = (Integer) view
									.getTag(R.id.tag_id);
							if (metaData == null) {
								return;
							}
							processMenuItemClick(itemData, metaData);
						}
					});
			return dialog;
		}
		return null;
	}

	public void processUrlClick(String url, int metaData) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		// Incognito and normal labels for the same action share a branch, so one switch serves
		// both menu arrays. Open actions do nothing without a delegate, and unknown ids are
		// ignored.
		switch (metaData) {
			case R.string.contextmenu_open_newtab:
			case R.string.contextmenu_open_incognito_newtab:
				if (mHomeViewDelegate != null) {
					mHomeViewDelegate.openInNewTab(url);
				}
				break;

			case R.string.contextmenu_open_in_incognito_tab:
				if (mHomeViewDelegate != null) {
					mHomeViewDelegate.openInIncognitoTab(url);
				}
				break;

			case R.string.contextmenu_open_back:
			case R.string.contextmenu_open_incognito_back:
				if (mHomeViewDelegate != null) {
					mHomeViewDelegate.openInBackground(url);
				}
				break;

			case R.string.delete:
				deleteMostVisit(url);
				break;

			default:
				break;
		}
	}

	private void processMenuItemClick(final GridItem item, int metaData) {
		if (item == null) {
			return;
		}
		String url = item.getUrl();
		processUrlClick(url, metaData);
	}

	private void deleteMostVisit(final String url) {
		EngineController.getInstance().getManager();
		// The history call and the reload through EngineController run in that order inside one
		// task on DB_EXECUTOR, off the calling thread.
		DatabaseManager.DB_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				EngineController.getInstance().getManager().getHistory()
						.hasEntry("", url);
				EngineController.getInstance().loadUserHistory();
			}
		});
	}

	public void clearAllMostVisit() {
		EngineController.getInstance().getManager();
		// Same pattern as deleteMostVisit: the history call and then the reload run in order on
		// DB_EXECUTOR.
		DatabaseManager.DB_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				EngineController.getInstance().getManager().getHistory()
						.queryHistory((IHistory.IHistoryReceiver) null, null);
				EngineController.getInstance().loadUserHistory();
			}
		});
	}

	private void setTextColor(int color) {
		mTextColor = color;
	}

	private int getTextColor() {
		return mTextColor;
	}

	private void setDefaultIcon(int resId) {
		mDefaultIcon = resId;
	}

	private int getDefaultIcon() {
		return mDefaultIcon;
	}

	// 根据日夜间模式重置文字颜色和默认图标
	private void setNightModeBg(boolean isNightMode) {
		// Maps the flag to a HomeViewStyle style selector. Color and icon are looked up before
		// notifyDataSetChanged because getContentView reads both.
		final int visualStyle = isNightMode ? 256 : 0;
		setTextColor(mContext.getResources().getColor(HomeViewStyle.getResource(visualStyle, 29)));
		setDefaultIcon(HomeViewStyle.getResource(visualStyle, 8));
		notifyDataSetChanged();
	}

	@Override
	public void notify(int event, Object args1, Object args2) {
		switch (event) {
			// Only page events are handled; args1 must be a Boolean, and a null there fails on
			// unboxing.
			case NotificationService.CHANNEL_PAGE:
				mIsNightMode = (Boolean) args1;
				setNightModeBg(mIsNightMode);
				break;
		}
	}
}
