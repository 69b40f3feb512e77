/*
 * Row of shortcut buttons shown in its own application window pinned to the bottom of the screen,
 * which types preset strings into an attached address field or moves its caret by one character.
 * Five text items insert their own label text through insertText, trimming one "." where it would
 * double a dot at the join, and two arrow areas call moveCursor. The target field must be set with
 * setTargetEditText before arrows are tapped, and show and dismiss add and remove the window while
 * ignoring any window manager exception. Colors and drawables come from PopupAddressBarStyle
 * lookups keyed by the night mode value.
 */
package com.galvano.browser.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.theme.PopupAddressBarStyle;
import com.galvano.browser.utils.BitmapUtils;

public class AddressInputHelper extends LinearLayout implements View.OnClickListener {
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    private final int directionLeft = 1; // Move the cursor to left.
    private final int directionRight = 2; // Move the cursor to right.
    private final int hideDelay = 500;
    
    private TextView helperText1;
    private TextView helperText2;
    private TextView helperText3;
    private TextView helperText4;
    private TextView helperText5;
    private FrameLayout leftArrowArea;
    private FrameLayout rightArrowArea;
    private ImageView leftMark;
    private ImageView rightMark;

    private View divider1;
    private View divider2;
    private View divider3;
    private View divider4;
    private View divider5;
    private View divider6;
    
    private AddressInputEditText targetEditText;
    /**
     * Style mode passed to PopupAddressBarStyle; set only in the constructor, so later calls to
     * setNightModeStyle with another mode leave it unchanged.
     */
    private int nightMode;

    public AddressInputHelper(Context context, int nightMode) {
        super(context);
        // initViews must run first because setNightModeStyle styles the views it finds; the
        // background color comes from style index 13 of the given mode.
        initViews();
        this.nightMode = nightMode;
        Resources resources = getResources();
        int resId = PopupAddressBarStyle.getResource(
                this.nightMode, 13);
        int bgColor = resources.getColor(resId);
        setBackgroundColor(bgColor);
        setNightModeStyle(this.nightMode);
    }

    public void setTargetEditText(AddressInputEditText editText) {
        targetEditText = editText;
    }
    
    private void initViews() {
        Context context = getContext();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        // Not focusable keeps focus and key input with the address field beneath, and with
        // FLAG_ALT_FOCUSABLE_IM the window is placed above the input method so the row sits over
        // the soft keyboard.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.windowAnimations = R.style.shortcut_animation;
        
        // Inflates into this layout so the findViewById calls below search the inflated children.
        LayoutInflater.from(context).inflate(R.layout.address_input_helper_layout, this);
        
        helperText1 = (TextView) findViewById(R.id.input_helper1_tv);
        helperText2 = (TextView) findViewById(R.id.input_helper2_tv);
        helperText3 = (TextView) findViewById(R.id.input_helper3_tv);
        helperText4 = (TextView) findViewById(R.id.input_helper4_tv);
        helperText5 = (TextView) findViewById(R.id.input_helper5_tv);
        
        leftArrowArea = (FrameLayout) findViewById(R.id.input_helper6);
        rightArrowArea = (FrameLayout) findViewById(R.id.input_helper7);
        leftMark = (ImageView) findViewById(R.id.input_mark_left);
        rightMark = (ImageView) findViewById(R.id.input_mark_right);
        
        divider1 = (View) findViewById(R.id.input_divider_1);
        divider2 = (View) findViewById(R.id.input_divider_2);
        divider3 = (View) findViewById(R.id.input_divider_3);
        divider4 = (View) findViewById(R.id.input_divider_4);
        divider5 = (View) findViewById(R.id.input_divider_5);
        divider6 = (View) findViewById(R.id.input_divider_6);
        
        helperText1.setOnClickListener(this);
        helperText2.setOnClickListener(this);
        helperText3.setOnClickListener(this);
        helperText4.setOnClickListener(this);
        helperText5.setOnClickListener(this);
        leftArrowArea.setOnClickListener(this);
        rightArrowArea.setOnClickListener(this);
    }
     
    public void show() {
        try {
            // Adding a view twice or removing one that was never added throws from the window
            // manager; both show and dismiss discard any exception, so callers get no sign of
            // failure.
            windowManager.addView(this, layoutParams);
        } catch (Exception e) {
            
        }
    }
    
    public void dismiss() {
        try {
            windowManager.removeView(this);
        } catch (Exception e) {
            
        }
    }

    @Override
    public void onClick(View v) {
		// The five item ids insert text and helper6 and helper7 move the caret; any other id is
		// ignored.
		switch (v.getId()) {
		case R.id.input_helper1_tv:
			insertText(helperText1);
			break;
		case R.id.input_helper2_tv:
			insertText(helperText2);
			break;
		case R.id.input_helper3_tv:
			insertText(helperText3);
			break;
		case R.id.input_helper4_tv:
			insertText(helperText4);
			break;
		case R.id.input_helper5_tv:
			insertText(helperText5);
			break;
		case R.id.input_helper6:
			moveCursor(directionLeft);
			break;
		case R.id.input_helper7:
			moveCursor(directionRight);
			break;
		}
    }
    
    private void moveCursor(int direction) {
        // The move is relative to the selection start, and setSelection with one index collapses
        // any selection; the bounds checks leave the caret in place at 0 when moving left or at
        // the text length when moving right.
        int location = targetEditText.getSelectionStart();
        if (direction == directionLeft && location > 0) {
            targetEditText.setSelection(location - 1);
        } else if (direction == directionRight && location < targetEditText.length()) {
            targetEditText.setSelection(location + 1);
        }
    }

    private void insertText(TextView textView) {
        if (targetEditText == null) {
            return;
        }
        String textToInsert = textView.getText().toString();

        // Avoid a doubled "." where the item meets the existing text.
        int endsType = -1; // 1: item ends with ".", 2: item starts with ".", 0: neither.
        if (textToInsert.endsWith(".")) {
            endsType = 1;
        } else if (textToInsert.startsWith(".")) {
            endsType = 2;
        } else {
            endsType = 0;
        }

        int start = targetEditText.getSelectionStart();
        int end = targetEditText.getSelectionEnd();
        String orgText = targetEditText.getText().toString();
        // lastChar holds all text before the selection and nextChar all text after it; the
        // selected span itself is what gets replaced.
        String lastChar = orgText.substring(0, start);
        String nextChar = orgText.substring(end);
        if (lastChar.endsWith(".") && endsType == 2) { // E.g. ".com"
            // if last char is . and the item is like .com, then
            // we should not insert it directly.
            textToInsert = textToInsert.substring(1);
        } else if (nextChar.startsWith(".") && endsType == 1) { // E.g. "qq."
            textToInsert = textToInsert.substring(0, textToInsert.length() - 1);
        }

        if (start == end) {
            // Insert at the cursor position.
            targetEditText.getText().insert(start, textToInsert);
        } else if (start < end) {
            synchronized (this) {
                // Replace the selected text.
                targetEditText.getText().replace(start, end, textToInsert);
                // When text follows the item, it is selected from the item's end to the field's
                // end, e.g. "abXYZcd" with "XYZ" selected and item ".com" gives "ab.comcd" with
                // "cd" selected; when nothing follows, the caret goes right after the item.
                int nextStart = targetEditText.getSelectionStart();
                int orgEnd = targetEditText.getText().length();
                // If text follows, select it from the end of the inserted
                // item; otherwise place the cursor after the inserted item.
                if (nextStart < orgEnd) {
                    targetEditText.setSelection(start + textToInsert.length(), orgEnd);
                } else {
                    targetEditText.setSelection(start + textToInsert.length());
                }
            }
        }
    }
    
    public void setNightModeStyle(int modeId) {
        Context context = getContext();
        Resources resources = context.getResources();
        int resId;
        // Index 14 is read as the item text color and index 15 is used as the item background
        // drawable for the mode.
        resId = PopupAddressBarStyle.getResource(
                modeId, 14);
        int textColor = resources.getColor(resId);
        resId = PopupAddressBarStyle.getResource(
                modeId, 15);
        
        // The item views are null-checked, but the marks and dividers below are used unchecked, so
        // they must exist in the inflated layout.
        if (helperText1 != null) {
            helperText1.setTextColor(textColor);
            helperText1.setBackgroundResource(resId);
        }
        if (helperText2 != null) {
            helperText2.setTextColor(textColor);
            helperText2.setBackgroundResource(resId);
        }
        
        if (helperText3 != null) {
            helperText3.setTextColor(textColor);
            helperText3.setBackgroundResource(resId);
        }
        
        if (helperText4 != null) {
            helperText4.setTextColor(textColor);
            helperText4.setBackgroundResource(resId);
        }
        
        if (helperText5 != null) {
            helperText5.setTextColor(textColor);
            helperText5.setBackgroundResource(resId);
        }
        
        resId = PopupAddressBarStyle.getResource(
                modeId, 26);
        leftMark.setBackgroundResource(resId);
        // The drawable set as the left mark's background is decoded and rotated 180 degrees for
        // the right mark, so one asset serves both arrows.
        Bitmap bitmapMarkRight = BitmapFactory.decodeResource(resources, resId);
        Bitmap bitmapMarkRightRotate = BitmapUtils.rotateBitmap(180, bitmapMarkRight);
        rightMark.setImageBitmap(bitmapMarkRightRotate);
        
        resId = PopupAddressBarStyle.getResource(
                modeId, 25);
        // Every divider gets the same style index 25 resource.
        divider1.setBackgroundResource(resId);
        divider2.setBackgroundResource(resId);
        divider3.setBackgroundResource(resId);
        divider4.setBackgroundResource(resId);
        divider5.setBackgroundResource(resId);
        divider6.setBackgroundResource(resId);
    }
}
