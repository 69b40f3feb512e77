/*
 * A focusable, transparent, 200 dp wide popup holding a list with one of three kinds of content.
 * These are search-engine choices, plain text items, or text items under a header row of four icon
 * buttons. The order is: construct, call setListMode(1 or 2) to build the list, then one set*
 * method, because each of those uses listView. Row clicks and enabled header buttons report
 * through the registered listeners and then dismiss the popup. A change of orientation also
 * dismisses it.
 */
package com.galvano.browser.ui.smart.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.home.data.SearchEngineInfo;
import com.galvano.browser.utils.DensityUtils;
import com.galvano.browser.view.impl.ChoiceDialogAdapter;
import com.galvano.browser.view.impl.SmartDialogAdapter;

import java.util.List;

public class SmartPopupWindow extends PopupWindow implements AdapterView.OnItemClickListener {
	private Context context;

	private ListView listView;

	private LayoutInflater inflater;

	/**
	 * Non-null only after setItemsWithHeader; onItemClick uses it to shift the valid position
	 * range by one for the header row.
	 */
	private int[] headerIcons;
	/**
	 * Kept for range checks in onItemClick; for search-engine choices the rows come from the
	 * SearchEngineInfo list instead.
	 */
	private CharSequence[] items;

	private ChoiceDialogAdapter choiceAdapter;
	private SmartDialogAdapter dialogAdapter;

	private KSmartPopupItemSelectedListener itemSelectedListener;
	private KSmartPopupItemSelectedWithHeaderListener itemSelectedWithHeaderListener;

	private int orientation;

	public SmartPopupWindow(Context context) {
		super(context);
		this.context = context;
		orientation = this.context.getResources().getConfiguration().orientation;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setWidth(DensityUtils.dpToPx(200.0f));
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// With a background drawable set, outside touches dismiss the popup, and focusable lets it
		// take key input such as back.
		setOutsideTouchable(true);
		setFocusable(true);
	}

	/**
	 * Mode 1 builds a single-choice list and mode 2 builds one with no choice mode. Any other
	 * value builds nothing, leaving listView null for the set* methods and onItemClick.
	 */
	public void setListMode(int mode) {
		switch (mode) {
		case 1:
			buildList(ListView.CHOICE_MODE_SINGLE);
			break;
		case 2:
			buildList(ListView.CHOICE_MODE_NONE);
			break;
		default:
			break;
		}
	}

	private SmartPopupWindow buildList(int mode) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.dialog_choice_new, null);
		setContentView(view);
		// Invisible child view that dismisses the popup when the orientation changes
		FrameLayout.LayoutParams orientationParams = new FrameLayout.LayoutParams(0, 0);
		// Zero-size watcher view that closes the popup when the orientation differs from the one
		// captured in the constructor.
		view.addView(new View(context) {
			@Override
			protected void onConfigurationChanged(Configuration newConfig) {
				super.onConfigurationChanged(newConfig);
				if (newConfig.orientation != orientation) {
					dismiss();
				}
			}
		}, orientationParams);
		listView = (ListView) view.findViewById(R.id.dialog_choice_list);
		listView.setOnItemClickListener(this);
		listView.setChoiceMode(mode);
		return this;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// With a header, ListView counts it as position 0, so the rows occupy 1 to items.length.
		// For example, with 5 items and a header, positions 0 to 5 pass; without one, 0 to 4 pass.
		if (position >= 0 && null != items && position < (items.length + (null == headerIcons ? 0 : 1))) {
			if (null != choiceAdapter) {
				choiceAdapter.setSelectedIndex(position);
			}
			listView.setItemChecked(position, true);
			if (null != itemSelectedListener) {
				itemSelectedListener.onItemSelected(position);
			}
			if (null != itemSelectedWithHeaderListener) {
				// Rows report (position, 0) and the first header button reports (0, 0). With a
				// header, rows start at 1, so position 0 identifies a header button and the second
				// argument says which one.
				itemSelectedWithHeaderListener.onItemSelectedWithHeader(position, 0);
			}
		}
		// Runs for every click, including positions outside the accepted range.
		dismiss();
	}

	public SmartPopupWindow setAdapterChoices(int[] textSizes, CharSequence[] items, List<SearchEngineInfo> list, int checkedItem) {
		// An out-of-range checkedItem or null items changes nothing, leaving any earlier adapter
		// in place.
		if (checkedItem >= 0 && null != items && checkedItem < items.length) {
			this.items = items;
			choiceAdapter = new ChoiceDialogAdapter(context, list, checkedItem);
			if (null != textSizes) {
				choiceAdapter.setTextSizes(textSizes);
			}
			listView.setAdapter(choiceAdapter);
			listView.setItemChecked(checkedItem, true);
		}
		return this;
	}

	/**
	 * Plain text list without per-item text sizes.
	 */
	public SmartPopupWindow setItems(CharSequence[] items, int checkedItem) {
		return setSimpleItems(null, items, checkedItem);
	}

	private SmartPopupWindow setSimpleItems(int[] textSizes, CharSequence[] items, int checkedItem) {
		if (checkedItem >= 0 && null != items && checkedItem < items.length) {
			this.items = items;
			dialogAdapter = new SmartDialogAdapter(context, items, checkedItem);
			if (null != textSizes) {
				dialogAdapter.setTextSizes(textSizes);
			}
			listView.setAdapter(dialogAdapter);
			listView.setItemChecked(checkedItem, true);
		}
		return this;
	}

	/**
	 * headerIcons and headerBtnStatus must each have at least four entries. A button whose status
	 * is false still shows its icon but gets no click listener.
	 */
	public SmartPopupWindow setItemsWithHeader(int[] headerIcons, boolean[] headerBtnStatus, CharSequence[] items, boolean[] itemStatus, int checkedItem, int selectedItem) {
		if (checkedItem >= 0 && null != items && checkedItem < items.length) {
			this.items = items;
			this.headerIcons = headerIcons;
			dialogAdapter = new SmartDialogAdapter(context, items, itemStatus, checkedItem, selectedItem);

			LinearLayout header = (LinearLayout) inflater.inflate(R.layout.dialog_choice_item_more_top, null);
			ImageView btn1 = (ImageView) header.findViewById(R.id.top_item_1);
			ImageView btn2 = (ImageView) header.findViewById(R.id.top_item_2);
			ImageView btn3 = (ImageView) header.findViewById(R.id.top_item_3);
			ImageView btn4 = (ImageView) header.findViewById(R.id.top_item_4);
			btn1.setImageResource(headerIcons[0]);
			btn2.setImageResource(headerIcons[1]);
			btn3.setImageResource(headerIcons[2]);
			btn4.setImageResource(headerIcons[3]);
			if (headerBtnStatus[0]) {
				btn1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (null != itemSelectedWithHeaderListener) {
							itemSelectedWithHeaderListener.onItemSelectedWithHeader(0, 0);
						}
						dismiss();
					}
				});
			}
			if (headerBtnStatus[1]) {
				btn2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (null != itemSelectedWithHeaderListener) {
							itemSelectedWithHeaderListener.onItemSelectedWithHeader(0, 1);
						}
						dismiss();
					}
				});
			}
			if (headerBtnStatus[2]) {
				btn3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (null != itemSelectedWithHeaderListener) {
							itemSelectedWithHeaderListener.onItemSelectedWithHeader(0, 2);
						}
						dismiss();
					}
				});
			}
			if (headerBtnStatus[3]) {
				btn4.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (null != itemSelectedWithHeaderListener) {
							itemSelectedWithHeaderListener.onItemSelectedWithHeader(0, 3);
						}
						dismiss();
					}
				});
			}
			// Added as non-selectable and before setAdapter, which older platform versions require
			// for header views.
			listView.addHeaderView(header, null, false);

			listView.setAdapter(dialogAdapter);
			listView.setItemChecked(checkedItem, true);
		}
		return this;
	}

	public void setItemSelectedListener(KSmartPopupItemSelectedListener listener) {
		this.itemSelectedListener = listener;
	}

	public void setItemSelectedWithHeaderListener(KSmartPopupItemSelectedWithHeaderListener listener) {
		this.itemSelectedWithHeaderListener = listener;
	}

	public interface KSmartPopupItemSelectedListener {
		public void onItemSelected(int position);
	}

	public interface KSmartPopupItemSelectedWithHeaderListener {
		public void onItemSelectedWithHeader(int position, int headerPosition);
	}

}
