/*
 * A dialog that builds its views from a layout and reports the outcome through one KDialogListener
 * callback. The constructor looks up the title, message, list, button and checkbox views, and ties
 * the checkbox to the browser's show-toast setting. A tap on the positive button, or on a list
 * item when no visible positive button exists, reports a confirm with the selected index and
 * checked items, then dismisses. Every cancel() reports a non-confirm with resultCode: -3 for a
 * tap outside, -2 for the negative button, -1 otherwise. show resets the code to -1.
 */
package com.galvano.browser.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.model.impl.BrowserSettingsModel;

/**
 * The dialog itself handles clicks on buttons, the outer window and the body, and taps on list
 * items.
 */
public class KDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    // ============================================================================
    // Member variables
    // ============================================================================
    private View windowView;
    private TextView titleView;
    private TextView messageView;
    private ListView listView;
    private View buttonLayout;
    private Button positiveButton;
    private Button negativeButton;
    private CheckBox showToastCheckBox;
    private int buttonLayoutPaddingLeft;
    private int buttonLayoutPaddingBottom;
    private boolean dirty = false;
    private boolean cancelable = true;
    private boolean multiChoice = false;
    /**
     * Indexed by list position when multiChoice is set, and passed to the listener only on
     * confirm.
     */
    private boolean checkedItems[] = null;
    /**
     * -1 means no single choice has been made; it is sent as "which" on confirm.
     */
    private int selectedIndex = -1;
    /**
     * Sent as "which" on a cancel.
     */
    private int resultCode = -1;

    private KDialogListener resultListener = null;

    public interface KDialogListener {
        /** Called with whether the dialog was confirmed, the chosen index or result code, and the checked items **/
        public void onResult(boolean confirm, int which, boolean[] checkedItems_);
    }
    // ============================================================================
    // Constructors
    // ============================================================================
    public KDialog(Context context, int layoutResId) {
        // requestWindowFeature must run before any content is set.
        super(context, R.style.Theme_NoBackground);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context.getResources();
        // The base setContentView is used because this class's override inserts into R.id.layout,
        // which does not exist until this layout is set.
        super.setContentView(layoutResId);
        windowView = findViewById(R.id.main_window);
        titleView = (TextView) findViewById(R.id.title_default_text);
        listView = (ListView) findViewById(android.R.id.list);
        buttonLayout = findViewById(R.id.button_layout);
        positiveButton = (Button) findViewById(android.R.id.button3);
        negativeButton = (Button) findViewById(android.R.id.button1);
        messageView = (TextView) findViewById(android.R.id.message);
        // The checkbox is dereferenced without a check, as is buttonLayout below, so every layout
        // used must contain both; the list and the buttons are optional.
        showToastCheckBox = (CheckBox) findViewById(R.id.show_toast);
        showToastCheckBox.setChecked(BrowserSettingsModel.getInstance().isShowToast());
        // Each toggle is written straight to the shared settings, with no confirm needed.
        showToastCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                BrowserSettingsModel.getInstance().setShowToast(isChecked);
            }
        });
        if (null != listView) {
            listView.setOnItemClickListener(this);
        }
        buttonLayoutPaddingLeft = buttonLayout.getPaddingLeft();
        buttonLayoutPaddingBottom = buttonLayout.getPaddingBottom();
    }

    public KDialog(Context context) {
        // Uses the default popup layout.
        this(context, R.layout.kui_popup_dialog);
    }

    public KDialog setListener(KDialogListener listener) {
        resultListener = listener;
        return this;
    }

    public KDialog setMessage(String msg) {
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(msg);
        return this;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflates with no parent and forwards to the View overload.
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    /**
     * Content goes in at child index 2 of R.id.layout, so that container must already hold at
     * least two children.
     */
    @Override
    public void setContentView(View view) {
        ((ViewGroup) findViewById(R.id.layout)).addView(view, 2);
    }

    // ============================================================================
    // Instance methods
    // ============================================================================
    @Override
    public void show() {
        // Clears a code left by a previous cancel.
        resultCode = -1;
        super.show();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // In single-choice mode, the list scrolls to selectedIndex when the dialog is attached.
        if ((listView != null && listView.getVisibility() == View.VISIBLE && listView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE)) {
            listView.setSelection(selectedIndex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // windowView catches taps outside the popup; R.id.layout also gets a listener so taps on
        // the body are absorbed there and never reach windowView.
        windowView.setOnClickListener(this);
        if (positiveButton != null) {
            positiveButton.setOnClickListener(this);
        }
        if (negativeButton != null) {
            negativeButton.setOnClickListener(this);
        }
        findViewById(R.id.layout).setOnClickListener(this);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(titleId);
    }

    /**
     * A confirm sends selectedIndex and checkedItems; a cancel sends resultCode and null.
     */
    private final void notifyResult(final boolean confirm) {
        if (resultListener != null) {
            if (confirm)
                resultListener.onResult(true, selectedIndex, checkedItems);
            else
                resultListener.onResult(false, resultCode, null);

        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.main_window) {
            //user clicked outside the popup dialog, so default to cancel operation
            if (cancelable) {
                // Only when cancelable; otherwise outside taps are ignored.
                resultCode = -3;
                cancel();
            }
        } else if (v == positiveButton) {
            // User clicked positive button
            notifyResult(true);
            dismiss();
        } else if (v == negativeButton) {
            // user clicked negative button, so cancel operation
            resultCode = -2;
            cancel();
        } else if (id == R.id.layout) {
            // clicks inside the dialog body are consumed
            return;
        }
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
        // Mirrored so onClick can gate outside taps.
        cancelable = flag;
    }

    @Override
    public void cancel() {
        // Every cancel notifies first, including a back-press cancel from Dialog, which reports
        // resultCode -1.
        notifyResult(false);
        super.cancel();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false keeps the search key from doing anything here.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
                            long id) {
        if (multiChoice) {
            // Stores each position's checked state as the ListView reports it.
            checkedItems[position] = listView.isItemChecked(position);
        } else {
            selectedIndex = position;
        }
        // Without a visible positive button, an item tap confirms at once.
        if (positiveButton == null || positiveButton.getVisibility() != View.VISIBLE) {
            notifyResult(true);
            dismiss();
        }
    }
}
