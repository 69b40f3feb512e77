/*
 * Backs a home-page grid of GridItem shortcuts that the user can reorder and delete in an edit
 * mode. While a drag runs, the grid view calls moveItem, setHiddenPosition, isEmptySlot, saveItems
 * and cancelEdit on it, and getView draws each slot. While editing, getView hides the dragged slot
 * and wobbles every slot. The adapter keeps its own list: reorders go back through
 * controller.onDataReordered and delete taps through controller.onItemDeleted, and an item leaves
 * the local list only when removeItem is called. It listens on the NotificationService page
 * channel so a night-mode change recolours titles and backgrounds.
 */
package com.galvano.browser.view.draggrid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.RemoteConfigHelper;
import com.galvano.browser.theme.HomeViewStyle;
import com.galvano.browser.stats.LogGate;
import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.home.data.GridItem;
import com.galvano.browser.home.view.AsyncImageView;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.service.NotificationService;
import com.galvano.browser.utils.UIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DragGridAdapter extends BaseAdapter implements View.OnClickListener, NotificationService.Listener,
		DragGridBaseAdapter {

	/**
	 * Receives the reorder and delete callbacks; it is used without a null check, so the
	 * constructor needs a non-null controller.
	 */
	private DragGridControllerInterface<GridItem> controller;
	/**
	 * Two separate Animation objects, so even and odd positions each run their own instance;
	 * startWobble picks one by parity.
	 */
	private Animation wobbleEven;
	private Animation wobbleOdd;

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Filled with addAll in the constructor, so later changes to the caller's list do not reach
	 * the grid.
	 */
	private List<GridItem> items = new ArrayList<GridItem>();
	// position of the item which is currently hidden,
	// or -1 when all items should show
	private int hiddenPosition = -1;
	private int bgColor;
	private int textColor;
	/**
	 * Stays -1 until applyNightMode(true) loads it; in night mode textColorFor returns it for
	 * every item.
	 */
	private int nightTextColor = -1;
	private Resources resources;

	private int addBgColor;
	private boolean nightMode;
	// the last move of items
	private MoveRecord lastMove;

	public static class MoveRecord {
		public int fromPosition;
		public int toPosition;
	}

	// indicate whether the edit mode is on
	private boolean editMode;
	// indicate whether the grid items has changed
	private boolean dataChanged;
	// indicate if the removing animation is going on
	private boolean removing;

	// constructor
	public DragGridAdapter(Context context, List<GridItem> items,
			DragGridControllerInterface<GridItem> controller) {
		this.context = context;
		// Copies the element references into the adapter's own ArrayList.
		this.items.addAll(items);
		inflater = LayoutInflater.from(context);
		this.controller = controller;
		resources = context.getResources();
		// set up all color value
		textColor = resources.getColor(R.color.home_page_grid_text);
		addBgColor = resources.getColor(R.color.home_grid_image_add_bg_color);
		bgColor = resources.getColor(R.color.main_page_address_bg);
                wobbleEven = AnimationHelper.createWobbleAnimation();
                wobbleOdd = AnimationHelper.createWobbleAnimation();
		// Reads the current night-mode setting once here; later changes arrive through notify.
		nightMode = BrowserSettingsModel.getInstance().isNightMode();
		this.applyNightMode(nightMode);
		NotificationService.getInstance().addListener(
				NotificationService.CHANNEL_PAGE, this);
		// A single record reused for every move; getLastMove hands out this same object, which the
		// next moveItem overwrites.
		lastMove = new MoveRecord();
	}

	/**
	 * Skips null entries and returns on the first deletable one; an empty list gives false.
	 */
	public boolean hasDeletableItem() {
		for (GridItem item : items) {
			if (item != null && item.isDeletable()) {
				return true;
			}
		}

		return false;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids follow slots rather than items when items move.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// While dataChanged is true, every bind inflates a fresh view and ignores the recycled
		// one. moveItem, removeItem, setEditMode(true), resetEditState, and addItem on a list of
		// at most one item set it. Each inflation picks the big or normal layout from
		// RemoteConfigHelper.
		if (convertView == null || dataChanged) {
			try {
				convertView = inflater.inflate(
                                        RemoteConfigHelper.isPromoEnabled() ?
                                                R.layout.home_big_grid_item :
                                                R.layout.home_grid_item,
                                        null);
			} catch (Exception e) {
				// The error is logged and then rethrown, so inflation failures still propagate to
				// the caller.
				LogGate.report((byte) 29, e.toString());
				throw e;
			}
			holder = new ViewHolder();
			holder.switchIcon = (RelativeLayout) convertView
					.findViewById(R.id.square_image_switch_icon);
			holder.title = (TextView) convertView
					.findViewById(R.id.grid_item_title);
			holder.deleteButton = (ImageView) convertView
					.findViewById(R.id.grid_item_delete);
			holder.icon = (AsyncImageView) convertView
					.findViewById(R.id.grid_item_icon);
			holder.adLabel = (ImageView) convertView.findViewById(R.id.ad_label);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The background is set on every bind so that a recycled view picks up a night-mode
		// change.
		convertView.findViewById(R.id.nav_icon_container).setBackgroundResource(
				getItemBackgroundRes());
		holder.switchIcon.setAlpha(HomeViewStyle.getDimAlpha(nightMode));
		// The delete button carries its position for onClick; it is reset on every bind because
		// views are reused at other positions.
		holder.deleteButton.setTag(position);
		GridItem item = items.get(position);
		if (item != null) {
			// An empty slot shows placeholder text and a HomeViewStyle resource; in night mode 256
			// is ORed into the selector passed with layer 16.
			if (item.isEmpty()) {
				holder.title.setTextColor(textColorFor(item));
				holder.title.setText(R.string.quicksite_empty_grid_text);
				int resId = 0;
				int layerIndex = 16;
				if (nightMode) {
					resId |= 256;
				}
				holder.icon.setImageResource(HomeViewStyle.getResource(resId,
						layerIndex));
			} else {
				holder.title.setText(item.title);
				holder.title.setTextColor(textColorFor(item));
				loadIcon(position, holder.switchIcon, holder.icon, item);
			}
			// In edit mode the hidden drag slot and empty slots get alpha 0, so they are invisible
			// but keep their space. clearAnimation before startWobble restarts the wobble on a
			// reused view.
			if (editMode) {
				float alpha = hiddenPosition == position ? 0f : 1f;
				convertView.setAlpha(item.isEmpty() ? 0f : alpha);
				holder.deleteButton.setVisibility(View.VISIBLE);
				holder.deleteButton.setOnClickListener(this);
				convertView.clearAnimation();
				startWobble(convertView, position);
			} else {
				convertView.setAlpha(1f);
				holder.deleteButton.setVisibility(View.GONE);
				holder.deleteButton.setOnClickListener(null);
				convertView.clearAnimation();
				// An empty slot bound while a removal is pending fades in from 0 to 1; the fade
				// listener clears removing.
				if (item.isEmpty() && removing)
					fadeInView(convertView);
			}
		}

		return convertView;
	}

	@Override
	public void moveItem(int oldPosition, int newPosition) {
		// The adapter is not notified here; the view's following setHiddenPosition call triggers
		// the redraw.
		if (oldPosition > this.getCount() || newPosition > this.getCount()) {
			return;
		}
		GridItem item = getItemAt(oldPosition);
		// getItemAt returns null for any out-of-range index, so negative positions also stop here.
		if (item == null) {
			return;
		}
		// Shifts the item with adjacent swaps. For example, moving 1 to 4 swaps (1,2), (2,3),
		// (3,4), so the item ends at 4 and the old items 2 to 4 each move one place left. Moving
		// back the other way mirrors this.
		if (oldPosition < newPosition) {
			for (int i = oldPosition; i < newPosition; i++) {
				Collections.swap(this.items, i, i + 1);
			}
		} else if (oldPosition > newPosition) {
			for (int i = oldPosition; i > newPosition; i--) {
				Collections.swap(this.items, i, i - 1);
			}
		}
		this.items.set(newPosition, item);
		dataChanged = true;
		lastMove.fromPosition = oldPosition;
		lastMove.toPosition = newPosition;
	}

	@Override
	public void setHiddenPosition(int position) {
		hiddenPosition = position;
		notifyDataSetChanged();
	}

	@Override
	public boolean isEmptySlot(int position) {
		GridItem item = getItemAt(position);
		// Out-of-range positions, including -1 for "no position", count as not empty.
		return item != null ? item.isEmpty() : false;
	}

	@Override
	public void saveItems() {
		// Passes the adapter's own list object, not a copy.
		controller.onDataReordered(items);
	}

	@Override
	public void onClick(View view) {
		Integer position = 0;
		if (view.getId() == R.id.grid_item_delete) {
			// The tag was set in getView. Only non-empty items are reported, and the item stays in
			// the list until removeItem is called.
			position = (Integer) view.getTag();
			GridItem item = getItemAt(position);
			if (item != null && !item.isEmpty()) {
				controller.onItemDeleted(position, item);
			}
		}
	}

	public void setEditMode(boolean editMode) {
		// getView runs in the later layout pass, so it sees the flag set on the next line.
		// Entering edit mode forces fresh inflation; leaving it allows reuse again.
		this.editMode = editMode;
		notifyDataSetChanged();
		this.dataChanged = editMode;
	}

	public boolean isEditing() {
		return editMode;
	}

	public GridItem getItemAt(int position) {
		return position >= 0 && position < getCount() ? items.get(position) : null;
	}

	/**
	 * Removes the given item if the position is valid.
	 */
	public void removeItem(int position, GridItem item) {
		// The position is only bounds-checked, and removal is by object, so the first equal entry
		// goes. The removing flag makes empty slots fade in on the next bind.
		if (position >= 0 && position < getCount()) {
			removing = true;
			dataChanged = true;
			items.remove(item);
			notifyDataSetChanged();
		}
	}

	public void addItem(GridItem item) {
		// New items go just before the last entry, so the trailing item stays last. With 5 items
		// the new one lands at index 4 and the old last moves to 5. With 0 or 1 items it goes to
		// the front and forces reinflation.
		if ( getCount() <= 1 ) {
			dataChanged = true;
			items.add(0, item);
		} else {
			items.add(getCount() - 1, item);
		}
		notifyDataSetChanged();
	}

	public void replaceItems(List<GridItem> newItems) {
		// A null newItems leaves the current list unchanged.
		if (items != null && newItems != null) {
			items.clear();
			items.addAll(newItems);
			notifyDataSetChanged();
		}
	}

	private void loadIcon(int position, RelativeLayout switchIconLayout,
			final AsyncImageView imageView, final GridItem item) {
		// With no switch-icon layout the image is left as it was.
		if (switchIconLayout == null) {
			return;
		}

		// Order of preference: an in-memory bitmap, then a remote URL when remoteIcon is set,
		// otherwise the default shortcut icon.
		if (item.bitmap != null) {
			imageView.setImageBitmap(item.bitmap);
		} else if (item.iconUrl != null && !TextUtils.isEmpty(item.iconUrl) && item.remoteIcon) {
			imageView.setImageUrlCallback(item.iconUrl, new AsyncImageView.LoadCallback() {

				@Override
                public void loadresult(final Bitmap bitmap) {
					// Image updates are posted through UIUtil.runOnUiThread. A loaded bitmap is
					// also saved under cacheKey. A null bitmap or a null cacheKey both fall back
					// to the default icon.
					if (bitmap != null && item.cacheKey != null) {
						UIUtil.runOnUiThread(new Runnable() {
							@Override
                                                        public void run() {
								imageView.setImageBitmap(bitmap);
							}
						});
						DataManager.getInstance().getQuickAccessProvider().saveIcon(item.cacheKey, bitmap, null);
					} else {
						UIUtil.runOnUiThread(new Runnable() {
							@Override
                                                        public void run() {
								imageView.setImageResource(R.drawable.kui_shortcut_default_icon);
							}
						});
					}
				}
			});
		} else {
			imageView.setImageResource(R.drawable.kui_shortcut_default_icon);
		}
	}

	private void setNightTextColor(int color) {
		nightTextColor = color;
	}

	private int textColorFor(GridItem item) {
		// Night mode always uses nightTextColor. Otherwise a non-zero item titleColor wins, so a
		// titleColor of 0 gives the theme textColor.
		int color = nightMode ? nightTextColor
				: item != null && item.titleColor != 0 ? item.titleColor : textColor;
		return color;
	}

	private int getItemBackgroundRes() {
		return nightMode ? R.drawable.home_page_grid_item_image_night_bg
			: R.drawable.home_page_grid_item_image_bg;
	}

	private class ViewHolder {
		RelativeLayout switchIcon;
		TextView title;
		ImageView deleteButton;
		AsyncImageView icon;
                ImageView adLabel;
	}

	private void fadeInView(View view) {
            // removing is cleared on end or cancel, so later binds stop fading empty slots in.
            View v = view;
                AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animator) {
                        removing = false;
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        removing = false;
		    }
                };
                AnimationHelper.createFadeAnimator(v, listener, 0.0f, 1.0f).start();
	}

	private void startWobble(View view, int position) {
		if ((position % 2) == 0)
			view.startAnimation(wobbleEven);
		else
			view.startAnimation(wobbleOdd);
	}

	@Override
	public void cancelEdit() {
		resetEditState();
	}

	private void resetEditState() {
		// Unhides every slot, leaves edit mode and forces fresh views on the next layout.
		hiddenPosition = -1;
		editMode = false;
		dataChanged = true;
		notifyDataSetChanged();
	}

	private void applyNightMode(boolean isOn) {
		// The night text colour is loaded only when turning night mode on; turning it off keeps
		// the old value, which textColorFor then ignores.
		if (isOn) {
			int layerIndex = 6;
			int flags = 256;
			setNightTextColor(context.getResources().getColor(HomeViewStyle.getResource(flags, layerIndex)));
		}
		notifyDataSetChanged();
        }

    @Override
	public void notify(int channel, Object data, Object extra) {
		if (channel == NotificationService.CHANNEL_PAGE) {
			// On the page channel, data must be a Boolean night-mode flag.
			nightMode = (Boolean) data;
                        applyNightMode(nightMode);
		}
	}

	/**
	 * Returns the shared record mutated by each moveItem.
	 */
	public MoveRecord getLastMove() {
		return lastMove;
	}
}
