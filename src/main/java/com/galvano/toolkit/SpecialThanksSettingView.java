/*
 * Shows the strings from the special_thanks array resource in a ListView and sets the activity
 * title from a string resource. setUp binds the adapter, and each row shows the text before its
 * first "(" in bold black, leaving the rest of the text unstyled.
 */
package com.galvano.toolkit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;

public class SpecialThanksSettingView extends ToolkitContentView {
	private ListView thanksList;

	public SpecialThanksSettingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SpecialThanksSettingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpecialThanksSettingView(Context context) {
		super(context);
	}

	@Override
	public void setTitle(Activity act) {
		act.setTitle(R.string.setting_about_special_thanks);
	}

	@Override
	public void setUp() {
		thanksList = (ListView) findViewById(R.id.special_thanks_listview);
		// mContext comes from ToolkitContentView.
		String[] thanks = mContext.getResources().getStringArray(R.array.special_thanks);
		ThanksAdapter adapter = new ThanksAdapter(thanks);
		thanksList.setAdapter(adapter);
	}

	private class ThanksAdapter extends BaseAdapter {
		private String[] items;

		public ThanksAdapter(String[] items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			// A null array gives an empty list, and getItem returns null.
			if (items == null) {
				return 0;
			} else {
				return items.length;
			}
		}

		@Override
		public Object getItem(int arg0) {
			if (items == null) {
				return null;
			} else {
				return items[arg0];
			}
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = getContext();
			if (convertView == null) {
				// Reuses convertView when the list offers one, so it inflates only for new rows.
				convertView = LayoutInflater.from(context).inflate(R.layout.setting_special_thanks_activity_item, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.special_thanks_item);
			String text = getItem(position).toString();
			// Example: "Name (role)" gives po 5, so "Name" is styled; text without "(" is styled
			// in full, and text starting with "(" gets an empty span.
			int po = 0;//文字变黑加粗的部分，"("之前部分
			if(text.contains("(")){
				po = text.indexOf("(");
			}else{
				po = text.length();
			}

			StyleSpan sb = new StyleSpan(Typeface.BOLD);
			ForegroundColorSpan ballColorSpan=new ForegroundColorSpan(Color.BLACK);

			SpannableStringBuilder spannableString = new SpannableStringBuilder(text);
			//“(”之前的字符变成黑色并加粗
			spannableString.setSpan(ballColorSpan,0,po,Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			spannableString.setSpan(sb, 0, po, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

			tv.setText(spannableString);
			return convertView;
		}
	}
}
