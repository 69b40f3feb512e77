/*
 * A centered, dimmed dialog that lists string resources as single-choice rows. The caller
 * constructs it, then calls setChoiceItems with resource ids and a click listener. That call sets
 * the content, sizes the window width and attaches a zero-size view that dismisses on rotation.
 * The adapter renders each id's string and tags the row with that id, so listeners can tell which
 * resource was clicked. setDimBookmarkExport must be set before rows render to fade the
 * export-bookmarks row.
 */
package com.galvano.browser.ui.smart.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.utils.CommonUtils;

public class SmartListDialog extends Dialog {
	private Context context;

	private ListView listView;

	private LayoutInflater inflater;

	private int orientation;

	/**
	 * When true, the row for R.string.bookmark_more_export_bookmarks is drawn at 40% opacity; the
	 * row still receives clicks.
	 */
	private boolean dimBookmarkExport = false;

	public SmartListDialog(Context context) {
		super(context, R.style.SmartDialogStyle);
		this.context = context;
		this.orientation = context.getResources().getConfiguration().orientation;
		inflater = getLayoutInflater();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// With FLAG_DIM_BEHIND added below, this darkens the screen behind the dialog to 60%.
		params.dimAmount = 0.6f;
		params.gravity = Gravity.CENTER;
		getWindow().setAttributes(params);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		CommonUtils.applyMeizuStatusBarFix(getWindow().getDecorView());
	}

	public void setDimBookmarkExport(boolean dim) {
		this.dimBookmarkExport = dim;
	}

	public SmartListDialog setChoiceItems(Integer[] items, AdapterView.OnItemClickListener listener) {
		setContentView(R.layout.dialog_choice_new);
		ChoiceItemAdapter adapter = new ChoiceItemAdapter(items);
		listView = (ListView) findViewById(R.id.dialog_choice_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(listener);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Only negative widths are replaced, such as MATCH_PARENT (-1) or WRAP_CONTENT (-2); an
		// explicit pixel width set earlier is kept.
		if (params.width < 0) {
			float scale = getContext().getResources().getDisplayMetrics().density;
			int width = getContext().getResources().getDisplayMetrics().widthPixels;
			int height = getContext().getResources().getDisplayMetrics().heightPixels;
			// Uses the shorter screen side so the dialog fits in either orientation.
			if (width > height) {
				width = height;
			}
			// Subtracts 20 dp from the shorter side and rounds to pixels. For example, 1080 px at
			// density 3.0 gives (360 - 20) * 3 + 0.5 = 1020.5, so the width is 1020 px.
			params.width = (int) ((width / scale - 20f) * scale + 0.5f);
			getWindow().setAttributes(params);
		}

		// Invisible child view that dismisses the dialog when the orientation changes
		FrameLayout.LayoutParams orientationParams = new FrameLayout.LayoutParams(0, 0, Gravity.CENTER);
		((ViewGroup) listView.getParent()).addView(new View(context) {
			@Override
			protected void onConfigurationChanged(Configuration newConfig) {
				super.onConfigurationChanged(newConfig);
				// Rotation away from the orientation captured in the constructor closes the
				// dialog.
				if (newConfig.orientation != orientation) {
					dismiss();
				}
			}
		}, orientationParams);
		return this;
	}

	/**
	 * Items are string resource ids, not text; getView resolves each one through the context's
	 * resources.
	 */
	private class ChoiceItemAdapter extends BaseAdapter {
		private Integer[] items;

		public ChoiceItemAdapter(Integer[] items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			// A null items array yields an empty list rather than an exception.
			return null == items ? 0 : items.length;
		}

		@Override
		public Object getItem(int position) {
			return null == items ? null : items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are recycled. Alpha is set in both branches below so a reused row never
				// keeps a faded state from another item.
				convertView = inflater.inflate(R.layout.dialog_list_item, null);
			}
			TextView textview = (TextView) convertView.findViewById(R.id.dialog_list_item_text);
			int string_res_id = items[position];
			String string = context.getResources().getString(string_res_id);
			if(dimBookmarkExport && string_res_id == R.string.bookmark_more_export_bookmarks){
				textview.setAlpha(0.4f);
			}else{
				textview.setAlpha(1.0f);
			}
			textview.setText(string);
			// The resource id tag lets a click listener identify the choice independent of its
			// position.
			convertView.setTag(R.id.tag_id, string_res_id);
			return convertView;
		}
	}
}
