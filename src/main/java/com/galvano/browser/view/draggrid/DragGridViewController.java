/*
 * Connects a draggable home grid view to its adapter and to the quick-access data provider. The
 * constructor registers this controller as the grid's drag-change and item-click listener. setData
 * must run before most other calls, because it creates the adapter that they use. Clicks open
 * either the item editor or the site or app. Drag callbacks save the new order. Deletions start an
 * animation, and the adapter row is removed when it ends, while the provider deletion happens at
 * once. isOpeningSite blocks a second editor launch until unlockItemClick clears it.
 */
package com.galvano.browser.view.draggrid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.log.DebugLog;
import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.data_manage.provider.quick_access.QuickAccessProvider;
import com.galvano.browser.home.HomeViewDelegate;
import com.galvano.browser.home.data.GridItem;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.model.impl.manager.GridIconListener;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.stats.ActionReporter;
import com.galvano.browser.stats.HomepageStats;
import com.galvano.browser.stats.ItemLogger;
import com.galvano.browser.stats.PromotionStats;
import com.galvano.browser.utils.AppUtils;
import com.galvano.browser.utils.CommonPreferences;
import com.galvano.toolkit.QuickSiteSelfDefineView;
import com.galvano.toolkit.ToolkitActivity;

import java.util.ArrayList;
import java.util.List;

public class DragGridViewController implements AdapterView.OnItemClickListener, DragGridControllerInterface<GridItem>, DragGridView.DragGridChangeListener {
	private DragGridView gridView;
	private DragGridAdapter adapter;
	private Context context;
	public boolean isOpeningSite = false;
	public boolean editMode = false;
	private int defaultBgColor;
	private HomeViewDelegate homeViewDelegate;


	/**
	 * Rejects a null context or view, because the listener registration and the color lookup below
	 * need both.
	 */
	public DragGridViewController(Context context, DragGridView dragGridView) {
		if (context == null || dragGridView == null) {
			throw new IllegalArgumentException("GridLayoutController context & dragGridView parameter can not be null!");
		}
		this.context = context;
		this.gridView = dragGridView;
		this.gridView.setOnDragGridChangeListener(this);
		this.gridView.setOnItemClickListener(this);
		// Background color given to sites that are added back from the editor intent.
		defaultBgColor = context.getResources().getColor(R.color.home_grid_image_default_bg_color);
	}

	public void setHomeViewDelegate(HomeViewDelegate delegate) {
		this.homeViewDelegate = delegate;
	}

	/**
	 * 加载grid设置的数据
	 */
	public void setData(List<GridItem> bookmarks) {
		if (gridView == null || bookmarks == null)
			return;
		DebugLog.debug("DragGridViewController", "setData() + data = " + bookmarks.toString());
		// The items are copied into a new list, so later changes to the caller's list do not reach
		// the adapter.
		List<GridItem> datas = new ArrayList<GridItem>();
		datas.addAll(bookmarks);
		// The first call creates the adapter and attaches it to the grid; later calls keep that
		// adapter and only swap its items.
		if (adapter == null) {
			adapter = new DragGridAdapter(context, datas, this);
			gridView.setAdapter(adapter);
		} else {
			adapter.replaceItems(datas);
		}
	}

	public void addSiteFromIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		int editPos = bundle.getInt(QuickSiteSelfDefineView.EXTRA_EDIT_POS);
		// Accepted positions run from 0 to the item count inclusive; with 5 items, 5 passes and 6
		// returns. Nothing happens before setData has created an adapter or while it is empty.
		if (editPos < 0 || adapter == null || editPos > adapter.getCount() || adapter.getCount() == 0) {
			return;
		}
		GridItem item = new GridItem();
		String url = bundle.getString("url");
		String title = bundle.getString("title");
		// A typed "a.com/" is stored as "a.com".
		url = stripTrailingSlash(url);
		item.title = title;
		item.url = url;
		item.bgColor = defaultBgColor;
		item.iconUrl = null;
		item.type = "site";
		item.deletable = false;
		insertItem(editPos, item);
		BrowserSettingsModel.getInstance().markHomeGridCustomized();
	}

	/**
	 * 用户输入的网址最后面多了一个"/"，去除掉
	 */
	public static String stripTrailingSlash(String url) {
		if (TextUtils.isEmpty(url)) {
			return url;
		}
		// Only one slash is removed, so "x//" becomes "x/"; null or empty input comes back
		// unchanged.
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	public boolean isAdapterEditing() {
		return adapter != null ? adapter.isEditing() : false;
	}

	public void exitEditMode() {
		if (gridView != null) {
			gridView.stopDrag();
		}
		if (homeViewDelegate != null) {
			homeViewDelegate.onEditModeChanged(false);
		}
	}

	@Override
	public void onItemDeleted(int index, Object item) {
		if (item != null && item instanceof GridItem) { // Drag a site item out
			removeItemAnimated(index, (GridItem) item);
		}
	}

	@Override
	public void onDataReordered(List<GridItem> list) {
		if (list == null || list.isEmpty())
			return;
		// While the adapter has a deletable item, the list is saved in exactly the order given.
		boolean isDragLocked = adapter.hasDeletableItem();
		List<GridItem> ordered = new ArrayList<GridItem>();
		QuickAccessProvider provider = DataManager.getInstance().getQuickAccessProvider();
		GridItem promotion = provider.findItemByType("app_promotion");
		if (promotion == null || isDragLocked) {
			ordered.addAll(list);
		} else {
			// Keep the promotion item and the "Add" item at the end of the list
			GridItem addItem = null;
			// Promotion entries from the list are dropped and the "Add" item is held back, so the
			// provider's promotion item and then "Add" are appended last.
			for (GridItem item : list) {
				if (item.type.equalsIgnoreCase("Add")) {
					addItem = item;
				} else if (!"app_promotion".equals(item.type)) {
					ordered.add(item);
				}
			}
			ordered.add(promotion);
			ordered.add(addItem);
		}
		provider.saveItems(ordered, null);
		BrowserSettingsModel.getInstance().markHomeGridCustomized();
		DragGridAdapter.MoveRecord move = adapter.getLastMove();
		// The target item is read from the reordered list, or null if the target index is past its
		// end; total is the adapter count minus one, so 9 adapter items log 8.
		GridItem newItem = move.toPosition < list.size() ? list.get(move.toPosition) : null;
		int total = adapter.getCount() - 1;
		ItemLogger.logMove(move.fromPosition, move.toPosition, "4", newItem, total);
	}

	@Override
	public void onItemDragStart(int position) {
		HomepageStats.reportHomepage(HomepageStats.CODE_3, HomepageStats.CODE_32);
	}

	@Override
	public void setDragMode(boolean mode) {
		if (adapter != null) {
			((DragGridAdapter) adapter).setEditMode(mode);
		}
		if (homeViewDelegate != null) {
			homeViewDelegate.onEditModeChanged(mode);
		}
	}

	@Override
	public boolean isDragLocked() {
		// The lock state comes only from a BrowserActivity that has a controller; any other
		// context reports the grid as unlocked.
		if (context instanceof BrowserActivity && ((BrowserActivity) context).getController() != null) {
			return ((BrowserActivity) context).getController().isHomeGridLocked();
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clicks are ignored while either the adapter's edit state or this controller's editMode
		// is set.
		if (adapter == null || adapter.isEditing()) {
			return;
		}
		if (isEditMode()) {
			return;
		}
		GridItem item = adapter.getItemAt(position);
		if (item == null) {
			return;
		}
		// Editable items open the editor. App items open their link in the store app when that is
		// installed; other items open the site.
		if (item.isEditable()) {
			openItemEditor(position, item);
			ActionReporter.reportAction((byte) 19);
			HomepageStats.reportHomepage(HomepageStats.CODE_3, HomepageStats.CODE_33);
		} else {
			// Opening an app does not go through openSite, so its visit count is not increased.
			// openSite itself does nothing when no delegate is set.
			if ((item != null) && (item.isApp()) && AppUtils.isGooglePlayAvailable(context)) {
				AppUtils.openApp(context.getApplicationContext(), item.url, false);
			} else
				openSite(position, item);
			if (homeViewDelegate != null) {
				homeViewDelegate.onQuickSiteOpened(true);
			}
			ActionReporter.reportAction((byte) 18);
			HomepageStats.reportHomepage(HomepageStats.CODE_3, HomepageStats.CODE_31);
			// The promotion source is reported for any app item, whether it was opened in the
			// store app or as a site.
			if (item.isApp()) {
				PromotionStats.reportSource((byte) 2);
			}
		}
	}

	private View getChildViewAt(int position) {
		// getChildAt counts only visible children, so the adapter position is shifted by the first
		// visible position; position 7 with 4 first visible gives child 3.
		return gridView.getChildAt(position - gridView.getFirstVisiblePosition());
	}

	/**
	 * Appends the item through the adapter, asks for its icon using seq and the item URL, saves it
	 * to the provider, and logs code "3" with the count minus one.
	 */
	private void insertItem(int seq, final Object obj) {
		if (obj == null || !(obj instanceof GridItem)) {
			return;
		}
		GridItem item = (GridItem) obj;
		if (adapter != null) {
			adapter.addItem(item);
		}
		String iconUrl = item.url;
		new GridIconListener(item).requestInfo(seq, iconUrl);
		DataManager.getInstance().getQuickAccessProvider().addItem(item, null);
		ItemLogger.logItem(seq, "3", item, adapter.getCount() - 1);
	}

	private void removeItemAnimated(final int seq, GridItem item) {
		final View removingView = getChildViewAt(seq);
		playRemoveAnimation(removingView, seq, item);
		// The provider record is deleted right away, while the adapter row is removed only when
		// the animation ends.
		DataManager.getInstance().getQuickAccessProvider().deleteItemByUrl(item.url, true, null);
	}

	private void playRemoveAnimation(final View view, final int pos, final GridItem item) {
		AnimationHelper.animate(view, new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The scale is reset before removal, so a view the grid reuses for another item is
				// drawn at full size.
				view.setScaleX(1);
				view.setScaleY(1);
				removeItem(pos, item);
				ItemLogger.logItem(pos, "2", item, adapter.getCount() - 1);
				if (item != null && item.isApp()) {
					PromotionStats.reportSource((byte) 3);
				}
			}
		}, 1, 0).start();
	}

	private void removeItem(int pos, GridItem item) {
		if (adapter == null || gridView == null) {
			return;
		}
		adapter.removeItem(pos, item);
		// With one or no items left there is nothing to drag, so drag mode is ended.
		if (adapter.getCount() <= 1) {
			gridView.endDrag();
		}
		BrowserSettingsModel.getInstance().markHomeGridCustomized();
	}

	public void unlockItemClick() {
		// Clears the flag set by openItemEditor; until this runs, further editor clicks return
		// early.
		isOpeningSite = false;
	}

	// 编辑 站点
	private void openItemEditor(final int seq, final GridItem item) {
		if (item == null || isOpeningSite) {
			return;
		}
		isOpeningSite = true;
		Bundle args = new Bundle();
		args.putString("url", item.url);
		args.putString("title", item.title);
		args.putInt(QuickSiteSelfDefineView.EXTRA_EDIT_POS, seq);
		// The context must be an Activity. The bundle holds the url, title and EXTRA_EDIT_POS keys
		// that addSiteFromIntent reads back, and 13 is the request code.
		ToolkitActivity.launchWithBundle((Activity) context, R.layout.kui_tab_content, args, 13);
	}

	// 打开 网址链接
	private void openSite(int pos, GridItem item) {
		if (homeViewDelegate != null) {
			String url = item.url;
			homeViewDelegate.openUrl(url);
			// The visit count is raised both in memory and in the provider.
			item.visitCount++;
			DataManager.getInstance().getQuickAccessProvider().increaseVisitCount(item.url, null);
			CommonPreferences.getInstance(context).incrementQuickNavigationUsedNum();
			ItemLogger.logItem(pos, "1", item, adapter.getCount() - 1);
		}
	}

	public void setEditMode(boolean isEdit) {
		// This flag is separate from the adapter's edit state; onItemClick checks both.
		this.editMode = isEdit;
	}

	public boolean isEditMode() {
		return editMode;
	}

}
