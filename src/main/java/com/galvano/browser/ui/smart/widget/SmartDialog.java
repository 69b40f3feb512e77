/*
 * Builds and runs one reusable modal dialog that can take many layouts: message dialogs with one,
 * two or three buttons, a checkbox choice list, list pickers, and forms for saving or renaming a
 * file and for entering a title with a URL. A caller makes one instance, sets listeners and any
 * preset values, and then calls a show method. showByType inflates the layout for a numeric type,
 * wires its views back into shared fields, and caps the window width. Button clicks, checkbox
 * changes, back presses, outside touches and rotation all end up in the shared listener fields,
 * most often as KSmartDialogListener.onResult with a code. The checkbox state array and the button
 * fields are reused across layouts, so they describe whichever layout was inflated last.
 */
package com.galvano.browser.ui.smart.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.android.preferences.AppPreferences;
import com.galvano.browser.stats.RateReporter;
import com.galvano.browser.stats.UserGroupStats;
import com.galvano.browser.ui.TypefacedTextView;
import com.galvano.browser.ui.widget.ToastUtils;
import com.galvano.browser.utils.CommonUtils;
import com.galvano.browser.utils.DensityUtils;
import com.galvano.browser.utils.MimeTypes;
import com.galvano.browser.utils.StringUtils;
import com.galvano.browser.view.impl.ChoiceDialogAdapter;
import com.galvano.browser.view.impl.SmartDialogAdapter;

public class SmartDialog extends Dialog implements View.OnClickListener,
		AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Kept as well as getContext() because showSafely tests whether it is an Activity that is not
	 * finishing before it shows the dialog.
	 */
	private Context context;
	private TextView contentView;

	private EditText nameEdit, urlEdit;
	private EditText editText;
	private TextView textView;
	private Button leftButton, middleButton, rightButton;
	private Button submitButton;

	private ImageView choiceDivider;
	private ImageView choiceTopDivider;
	private CheckBox checkBox1, checkBox2, checkBox3, checkBox4, checkBox5, checkBox6;
	/**
	 * One entry per checkbox in order, checkBox1 at index 0 through checkBox6 at index 5. The same
	 * array instance is handed to every onResult call, and it is not cleared between shows.
	 */
	private boolean[] checkedStates = { false, false, false, false, false,
			false };

	private ConfirmDialogListener confirmListener;
	private KSmartDialogListener dialogListener;

	private Handler handler;

	private SmartDialogAdapter smartAdapter;

	private ChoiceDialogAdapter choiceAdapter;
	private ListView choiceList;

	private String okText;
	private String cancelText;

	private String ignoreText;
	private CharSequence items[];

	/**
	 * When true, updateConfirmButton keeps the left button enabled only while at least one
	 * checkbox is ticked; when false, checkbox changes leave the button alone.
	 */
	private boolean autoEnableButton = false;
	private KSmartDialogItemSelectedListener itemSelectedListener;

	private KSmartDialogButtonListener buttonListener;
	private KSmartDialogConfirmSelectListener confirmSelectListener;

	public static int maxRatingPrompts = 5;
	/**
	 * -1 means no override; a set value is applied only to the message text of the single-button
	 * layout.
	 */
	private int gravity = -1;

	private InputMethodManager inputMethodManager;
	private LayoutInflater layoutInflater;
	private ImageView iconView;
	private TypefacedTextView sizeView, postfixView;
	private TextView titleView;
	private TextView fileNameView;
	private View dividerView;
	private ConfirmOneEditDialogListener confirmOneEditListener;
	/**
	 * Makes the first tap on the file name field reset the text and select all of it; later taps
	 * keep whatever the user has typed.
	 */
	private boolean mNeedsSelectAll;
	/**
	 * Orientation at construction time; each layout's hidden watcher view dismisses the dialog
	 * once the device reports a different orientation.
	 */
	private int orientation;

	private TextView editTitleView;
	private TextView repeatedToast, repeatedToast2;
	private View divider2View;
	/**
	 * presetTitle and presetUrl fill the title/URL form, and presetTexts fills the edit-and-text
	 * form, so they must be set before the matching show call.
	 */
	private String presetTitle;
	private String presetUrl;
	private String[] presetTexts;

	private OnTextSetListener textSetListener;

	private ConfirmEditDialogListener confirmEditListener;

	/**
	 * Uses the dialog style resource, dims the activity behind at 60 percent, and loads the
	 * default button labels so that show methods can fall back to them when a caller passes an
	 * empty label.
	 */
	public SmartDialog(Context context) {
		super(context, R.style.SmartDialogStyle);
		this.context = context;
		orientation = context.getResources().getConfiguration().orientation;
		inputMethodManager = (InputMethodManager) getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.dimAmount = 0.6f;
		getWindow().setAttributes(params);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Passes the decor view to a status bar adjustment helper before any content is set.
		CommonUtils.applyMeizuStatusBarFix(getWindow().getDecorView());

		layoutInflater = getLayoutInflater();
		loadButtonTexts(context);
		// A Handler created here is bound to the looper of the constructing thread, normally the
		// UI thread; showSafely posts its delayed show through it.
		handler = new Handler();
	}

	public void setConfirmListener(ConfirmDialogListener confirmListener) {
		this.confirmListener = confirmListener;
	}

	public void setDialogListener(KSmartDialogListener dialogListener) {
		this.dialogListener = dialogListener;
	}

	public void setConfirmOneEditListener(
			ConfirmOneEditDialogListener confirmOneEditListener) {
		this.confirmOneEditListener = confirmOneEditListener;
	}

	/**
	 * These three strings are the fallbacks for the left, middle and right labels when a caller's
	 * entry is empty.
	 */
	private void loadButtonTexts(Context context) {
		okText = context.getResources().getString(R.string.s_dialog_ok);
		cancelText = context.getResources().getString(R.string.s_dialog_cancel);
		ignoreText = context.getResources().getString(R.string.s_dialog_ignore);
	}

	/**
	 * Type codes: 0 one button, 1 two buttons, 2 three buttons, 3 checkbox choice, 5 and 8 plain
	 * list, 6 checkbox choice with the exit-style left button, 7 two buttons with the exit-style
	 * left button, 9 title and URL form, 10 save-file form, 11 edit-and-text form, 12 rename-file
	 * form, 17 list with a title. Any other code sets no content, and limitWidth still runs.
	 */
	public void showByType(int type, String contentText, String[] items,
			String[] buttonTexts) {
		switch (type) {
			case 0:
				showSingleButton(contentText, buttonTexts);
				break;
			case 1:
				showDoubleButton(contentText, buttonTexts, false);
				break;
			case 2:
				showTripleButton(contentText, buttonTexts);
				break;
			case 3:
				showChoiceDialog(contentText, items, buttonTexts, false);
				break;
			case 5:
				initChoiceNew();
				break;
			case 6:
				showChoiceDialog(contentText, items, buttonTexts, true);
				break;
			case 7:
				showDoubleButton(contentText, buttonTexts, true);
				break;
			case 8:
				initChoiceSimple();
				break;
			case 9:
				showDoubleEditButton(buttonTexts, true);
				break;
			case 10:
				showEditFileDialog(contentText, items, buttonTexts, true, false);
				break;
			case 11:
				showEditAndText(buttonTexts);
				break;
			case 12:
				showEditFileDialog(contentText, items, buttonTexts, false, true);
				break;
			case 17:
				initChoiceWithTitle();
				break;
		}
		// Runs after the content is set so that it works on the window attributes of the dialog
		// that is about to be shown.
		limitWidth();
	}

	/**
	 * The size argument only supplies size[0] for the size label, and button needs two entries:
	 * left confirms and the other cancels. The add flag does not change the layout; rename swaps
	 * the save title for the rename title and keeps only the type icon.
	 */
	private void showEditFileDialog(final String file, final String[] size,
			final String[] button, final boolean add, boolean rename) {
		// Set before the guard, so the first tap on the name field always selects all, even when
		// this dialog is rebuilt.
		mNeedsSelectAll = true;
		if (button == null || 0 == button.length || size == null || 0 == size.length) return;
		final String[] fileName = { "" };
		ViewGroup layout = (ViewGroup) layoutInflater.inflate(R.layout.dialog_double_btn_one_edit, null);
		setContentView(layout);
		// A zero-size invisible child sees configuration changes that the dialog itself does not,
		// so it can dismiss the dialog when the device rotates and stop a stale layout from
		// staying on screen.
		RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(0, 0);
		layout.addView(new View(context) {
			@Override
			protected void onConfigurationChanged(Configuration newConfig) {
				super.onConfigurationChanged(newConfig);
				if (newConfig.orientation != orientation)
					dismiss();
			}
		}, viewParams);
		iconView = (ImageView) layout.findViewById(R.id.dialog_icon);
		titleView = (TextView) layout.findViewById(R.id.dialog_title);
		// Guards the cast of the size label; if the view is missing or of another type, sizeView
		// stays as it was and the null check below skips the size text.
		try {
			sizeView = (TypefacedTextView) layout.findViewById(R.id.tv_size);
		} catch (Exception e) {
		}
		dividerView = layout.findViewById(R.id.divider);
		fileNameView = (TextView) layout.findViewById(R.id.tv_edit_gost);
		nameEdit = (EditText) layout.findViewById(R.id.name_edit);
		repeatedToast = (TextView) layout.findViewById(R.id.repeated_toast);
		postfixView = (TypefacedTextView) layout
				.findViewById(R.id.name_postfix);
		FrameLayout flEdit = (FrameLayout) layout.findViewById(R.id.fl_edit);
		// The extension comes from the last dot and is lower-cased, so "Photo.JPG" shows ".jpg" as
		// the fixed suffix; the user edits only the base name.
		postfixView.setText(getFileExtension(file));
		if (sizeView != null) {
			sizeView.setText(context.getResources().getString(R.string.dialog_size, size[0]));
		}

		// Rename shows a fixed title and picks only the icon from the file category; the save path
		// below picks both the icon and a category title. A null category falls back to the
		// generic icon and title.
		if (rename) {
			titleView.setText(R.string.menu_text_rename);
			String type = MimeTypes.getFileCategory(file);
			if (type != null) {
				switch (type) {
					case "pic":
						iconView.setImageResource(R.drawable.icon_pic);
						break;
					case "video":
						iconView.setImageResource(R.drawable.icon_video);
						break;
					case "audio":
						iconView.setImageResource(R.drawable.icon_music);
						break;
					case "apk":
						iconView.setImageResource(R.drawable.icon_apk);
						break;
					case "zip":
						iconView.setImageResource(R.drawable.icon_zip);
						break;
					case "doc":
						iconView.setImageResource(R.drawable.icon_doc);
						break;
					default:
						iconView.setImageResource(R.drawable.icon_other);
						break;
				}
			} else {
				iconView.setImageResource(R.drawable.icon_other);
			}
		} else {
			String type = MimeTypes.getFileCategory(file);
			if (type != null) {
				switch (type) {
					case "pic":
						iconView.setImageResource(R.drawable.icon_pic);
						titleView.setText(R.string.dialog_save_image);
						break;
					case "video":
						iconView.setImageResource(R.drawable.icon_video);
						titleView.setText(R.string.dialog_save_video);
						break;
					case "audio":
						iconView.setImageResource(R.drawable.icon_music);
						titleView.setText(R.string.dialog_save_audio);
						break;
					case "apk":
						iconView.setImageResource(R.drawable.icon_apk);
						titleView.setText(R.string.dialog_save_apk);
						break;
					case "zip":
						iconView.setImageResource(R.drawable.icon_zip);
						titleView.setText(R.string.dialog_save_compressed);
						break;
					case "doc":
						iconView.setImageResource(R.drawable.icon_doc);
						titleView.setText(R.string.dialog_save_doc);
						break;
					default:
						iconView.setImageResource(R.drawable.icon_other);
						titleView.setText(R.string.dialog_save_file);
						iconView.setImageResource(R.drawable.icon_other);
						break;
				}
			} else {
				titleView.setText(R.string.dialog_save_file);
				iconView.setImageResource(R.drawable.icon_other);
			}
		}
		// Read-only display of the full name, for example "Photo" + ".jpg" = "Photo.jpg". The edit
		// field and suffix stay hidden until the user taps the edit frame.
		String displayName = getFileBaseName(file) + postfixView.getText();
		fileNameView.setText(displayName);
		postfixView.setVisibility(View.INVISIBLE);
		// A name with no dot has an empty base name, and setText fires the watcher below, so the
		// field starts in its empty-name error state.
		nameEdit.setText(getFileBaseName(file));
		fileNameView.setClickable(false);
		nameEdit.setVisibility(View.INVISIBLE);
		// Tapping the frame turns the read-only label into the editable field with its suffix and
		// opens the soft keyboard.
		flEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fileNameView.setVisibility(View.GONE);
				postfixView.setVisibility(View.VISIBLE);
				nameEdit.setVisibility(View.VISIBLE);
				nameEdit.bringToFront();
				// Only the first tap reloads the base name and selects it all, so the user can
				// overwrite it at once; mNeedsSelectAll is then cleared, so later taps keep the
				// edits.
				if (mNeedsSelectAll) {
					mNeedsSelectAll = false;
					nameEdit.setText(getFileBaseName(file));
					nameEdit.requestFocus();
					nameEdit.selectAll();
				}
				dividerView.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_color_input));
				InputMethodManager inputMethodManager = (InputMethodManager) nameEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		nameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// An empty name shows the error color, a message and a hint, and greys the suffix;
				// any text restores the normal divider and hides the message.
				if (TextUtils.isEmpty(s)) {
					dividerView.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_color_error));
					repeatedToast.setVisibility(View.VISIBLE);
					repeatedToast.setText(context.getResources().getText(R.string.quicksite_add_title_empty));
					postfixView.setTextColor(context.getResources().getColor(R.color.download_file_name_hint_color));
					nameEdit.setHint(R.string.dialog_file_name_hint);
				} else {
					fileName[0] = s.toString();
					dividerView.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_color_input));
					repeatedToast.setVisibility(View.INVISIBLE);
					postfixView.setTextColor(context.getResources().getColor(R.color.black));
					if (null != nameEdit) {
						nameEdit.setHint(null);
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		leftButton = (Button) layout.findViewById(R.id.dialog_doublebtn_left);
		middleButton = (Button) layout
				.findViewById(R.id.dialog_doublebtn_right);
		// An empty label falls back to the default OK and Cancel strings loaded in the
		// constructor.
		String leftBtnText = StringUtils.isEmpty(button[0]) ? okText
				: button[0];
		String rightBtnText = StringUtils.isEmpty(button[1]) ? cancelText
				: button[1];
		leftButton.setText(leftBtnText);
		middleButton.setText(rightBtnText);
		leftButton.setBackgroundResource(R.drawable.dialog_btn_left_selector);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(null != nameEdit) {
					// A blank or whitespace-only name shows a toast and keeps the dialog open, so
					// none of the listeners below ever gets an empty name.
					if(TextUtils.isEmpty(nameEdit.getText().toString().trim())) {
						ToastUtils.showShort(context, R.string.dialog_enter_file_name);
						return;
					}
				}
				// The dialog is dismissed before the listeners run; each non-null listener is then
				// told in turn, and all three may fire for the same click.
				hideKeyboardAndDismiss();
				if (confirmOneEditListener != null) {
					confirmOneEditListener.onConfirm(0, nameEdit, postfixView,
							repeatedToast, dividerView);
				}
				if (textSetListener != null) {
					// The reported name is the trimmed base name plus the trimmed suffix, for
					// example "report " + ".pdf" gives "report.pdf".
					textSetListener.onTextSet(nameEdit.getText().toString().trim() + postfixView.getText().toString().trim());
				}
				if (dialogListener != null) {
					dialogListener.onResult(0, checkedStates);
				}
			}
		});
		// Cancel reports code 1 and sends no name to the text listeners.
		middleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboardAndDismiss();
				if (dialogListener != null) {
					dialogListener.onResult(1, checkedStates);
				}
			}
		});
	}

	/**
	 * Returns the text from the last dot on, lower-cased: "a.tar.GZ" gives ".gz", ".hidden" gives
	 * ".hidden", and "README" or an empty or null name gives "".
	 */
	private String getFileExtension(String file) {
		if (TextUtils.isEmpty(file)) return "";
		int index = file.lastIndexOf(".");
		if (index >= 0) return file.substring(index).toLowerCase();
		else return "";
	}

	/**
	 * Returns the text before the last dot, keeping its case: "a.tar.GZ" gives "a.tar", while
	 * ".hidden" and "README" both give "".
	 */
	private String getFileBaseName(String file) {
		if (TextUtils.isEmpty(file)) return "";
		int index = file.lastIndexOf(".");
		if (index >= 0) return file.substring(0, index);
		else return "";
	}

	/**
	 * Delegates unchanged to showConfirmTwoEdit; the two edit arguments are used as hints, not as
	 * initial text.
	 */
	public void showConfirm(String title, String edit1, String edit2,
			String[] buttons) {
		showConfirmTwoEdit(title, edit1, edit2, buttons);
	}

	/**
	 * Must be called before the single-button show for it to take effect.
	 */
	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	/**
	 * Builds the layout only when there is message text and at least one label. Its only button is
	 * leftButton, so a click reports code 0 through onClick.
	 */
	private void showSingleButton(String contentText, String[] buttonTexts) {
		if (StringUtils.isEmpty(contentText) || buttonTexts == null
				|| buttonTexts.length == 0)
			return;
		ViewGroup layout = (ViewGroup) layoutInflater.inflate(
				R.layout.dialog_single_btn, null);
		setContentView(layout);
		RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(0, 0);
		layout.addView(new View(context){
			@Override
			protected void onConfigurationChanged(Configuration newConfig) {
				super.onConfigurationChanged(newConfig);
				if (newConfig.orientation != orientation)
					dismiss();
			}
		}, viewParams);
		contentView = (TextView) layout
				.findViewById(R.id.dialog_singlebtn_alert_content);
		// The default -1 leaves the gravity that the layout resource gives.
		if (gravity != -1)
			contentView.setGravity(gravity);
		contentView.setText(contentText);
		leftButton = (Button) layout.findViewById(R.id.dialog_singlebtn);
		String leftBtnText = StringUtils.isEmpty(buttonTexts[0]) ? okText
				: buttonTexts[0];
		leftButton.setText(leftBtnText);
		leftButton.setOnClickListener(this);
	}

	/**
	 * Needs two labels: buttonTexts[1] is read without a length check. Left reports 0 and right
	 * (middleButton) reports 1 through onClick; showExitConfirm only changes the left button's
	 * background.
	 */
	private void showDoubleButton(String contentText, String[] buttonTexts,
			boolean showExitConfirm) {
		if (StringUtils.isEmpty(contentText) || buttonTexts == null
				|| buttonTexts.length == 0)
			return;
		ViewGroup layout = (ViewGroup) layoutInflater.inflate(
				R.layout.dialog_double_btn, null);
		setContentView(layout);
		RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(0, 0);
		layout.addView(new View(context){
			@Override
			protected void onConfigurationChanged(Configuration newConfig) {
				super.onConfigurationChanged(newConfig);
				// Besides dismissing on rotation, this layout also reports code 6, so the caller
				// can tell a rotation apart from a button press.
				if (newConfig.orientation != orientation) {
					dismiss();
					if (dialogListener != null) {
						dialogListener.onResult(6, checkedStates);
					}
				}
				// This runs on every configuration change the watcher receives, not only on
				// orientation changes, and clears the five-star address-bar flag whenever it is
				// set.
				AppPreferences preferences = AppPreferences.getInstance(mContext);
				if (preferences.isFiveStarAddressBarVideoDownload()) {
					preferences.setFiveStarAddressBarVideoDownload(false);
				}
			}
		}, viewParams);
		contentView = (TextView) layout
				.findViewById(R.id.dialog_doublebtn_alert_content);
		contentView.setText(contentText);
		leftButton = (Button) layout.findViewById(R.id.dialog_doublebtn_left);
		middleButton = (Button) layout
				.findViewById(R.id.dialog_doublebtn_right);
		String leftBtnText = StringUtils.isEmpty(buttonTexts[0]) ? okText
				: buttonTexts[0];
		String rightBtnText = StringUtils.isEmpty(buttonTexts[1]) ? cancelText
				: buttonTexts[1];
		leftButton.setText(leftBtnText);
		middleButton.setText(rightBtnText);
		if (showExitConfirm) {
			leftButton.setBackgroundResource(R.drawable.dialog_btn_exit_selector);
		} else
			leftButton
					.setBackgroundResource(R.drawable.dialog_btn_left_selector);
		leftButton.setOnClickListener(this);
		middleButton.setOnClickListener(this);
	}

	/**
	 * Needs three labels, because all three indices are read once the array is non-empty. Left,
	 * middle and right report 0, 1 and 2 through onClick, with default labels OK, Cancel and
	 * Ignore.
	 */
	private void showTripleButton(String contentText, String[] buttonTexts) {
		if (StringUtils.isEmpty(contentText) || buttonTexts == null
				|| buttonTexts.length == 0)
			return;
		ViewGroup layout = (ViewGroup) layoutInflater.inflate(
				R.layout.dialog_three_btn, null);
		setContentView(layout);
		RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(0, 0);
		layout.addView(new View(context){
			@Override
			protected void onConfigurationChanged(Configuration newConfig) {
				super.onConfigurationChanged(newConfig);
				if (newConfig.orientation != orientation)
					dismiss();
			}
		}, viewParams);
		contentView = (TextView) layout
				.findViewById(R.id.dialog_threebtn_alert_content);
		contentView.setText(contentText);
		leftButton = (Button) layout.findViewById(R.id.dialog_threebtn_left);
		middleButton = (Button) layout.findViewById(R.id.dialog_threebtn_middle);
		rightButton = (Button) layout.findViewById(R.id.dialog_threebtn_right);
		String leftBtnText = StringUtils.isEmpty(buttonTexts[0]) ? okText
				: buttonTexts[0];
		String middleBtnText = StringUtils.isEmpty(buttonTexts[1]) ? cancelText
				: buttonTexts[1];
		String rightBtnText = StringUtils.isEmpty(buttonTexts[2]) ? ignoreText
				: buttonTexts[2];
		leftButton.setText(leftBtnText);
		middleButton.setText(middleBtnText);
		rightButton.setText(rightBtnText);
		leftButton.setOnClickListener(this);
		middleButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
	}

	/**
	 * The preset setters only store values; they take effect in the next show call that reads
	 * them.
	 */
	public void setPresetTitle(String presetTitle) {
		this.presetTitle = presetTitle;
	}

	public void setPresetUrl(String urlText) {
		this.presetUrl = urlText;
	}

	public void setPresetTexts(String[] texts) {
		presetTexts = texts;
	}

	/**
	 * presetTexts must have been set with at least five entries: the edit text, the dialog title,
	 * the label above the edit, the body text and the helper line under the edit.
	 */
	private void showEditAndText(String[] buttonTexts) {
		if (buttonTexts == null || 0 == buttonTexts.length) return;
		ViewGroup layout = (ViewGroup) layoutInflater.inflate(R.layout.dialog_double_btn_edit_and_text, null);
		setContentView(layout);
		RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(0, 0);
		layout.addView(new View(context) {
			@Override
			protected void onConfigurationChanged(Configuration newConfig) {
				super.onConfigurationChanged(newConfig);
				if (newConfig.orientation != orientation)
					dismiss();
			}
		}, viewParams);

		// These lookups replace the shared view fields, so other code now acts on this layout's
		// views.
		titleView = (TextView) layout.findViewById(R.id.dialog_title);
		repeatedToast = (TextView) layout.findViewById(R.id.repeated_toast);
		dividerView = layout.findViewById(R.id.divider);
		editTitleView = (TextView) layout.findViewById(R.id.dialog_edit_title);
		editText = (EditText) layout.findViewById(R.id.dialog_edit_text);
		textView = (TextView) layout.findViewById(R.id.dialog_textview_text);

		// set preset text
		editText.setText(presetTexts[0]);
		editText.setSelectAllOnFocus(true);
		titleView.setText(presetTexts[1]);
		editTitleView.setText(presetTexts[2]);
		textView.setText(presetTexts[3]);
		repeatedToast.setText(presetTexts[4]);

		// Unlike the other forms, the helper line stays visible in both states: an empty field
		// shows the empty-title message in the error color, and any text restores the preset
		// helper text in the normal color.
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				if (TextUtils.isEmpty(s)) {
					dividerView.setBackgroundColor(ContextCompat.getColor(context,
							R.color.bookmark_export_name_error));
					repeatedToast.setVisibility(View.VISIBLE);
					repeatedToast.setTextColor(ContextCompat.getColor(context,
							R.color.bookmark_export_name_error));
					repeatedToast.setText(context.getResources().getText(
							R.string.quicksite_add_title_empty));
				} else {
					dividerView.setBackgroundColor(ContextCompat.getColor(context,
							R.color.bookmark_export_name_normal));
					repeatedToast.setTextColor(ContextCompat.getColor(context,
							R.color.bookmark_export_name_normal));
					// presetTexts[4] is read again on each edit, so swapping the array later
					// changes what comes back here.
					repeatedToast.setText(presetTexts[4]);
					repeatedToast.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		leftButton = (Button) layout.findViewById(R.id.dialog_doublebtn_left);
		middleButton = (Button) layout
				.findViewById(R.id.dialog_doublebtn_right);

		leftButton.setTypeface(Typeface.DEFAULT_BOLD);
		middleButton.setTypeface(Typeface.DEFAULT_BOLD);
		String leftBtnText = StringUtils.isEmpty(buttonTexts[0]) ? okText
				: buttonTexts[0];
		String rightBtnText = StringUtils.isEmpty(buttonTexts[1]) ? cancelText
				: buttonTexts[1];
		leftButton.setText(leftBtnText);
		middleButton.setText(rightBtnText);
		leftButton.setBackgroundResource(R.drawable.dialog_btn_left_selector);
		// Confirm does not dismiss; it hands the edit, message and divider views to
		// confirmEditListener with code 0, so the listener can check the input, mark errors and
		// close the dialog itself.
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (confirmEditListener != null) {
					confirmEditListener.onConfirm(0, new EditText[]{editText}, new TextView[]{repeatedToast}, new View[] {dividerView});
				}
			}
		});
		// Cancel tells the listener first, with code 1 and null arrays, and then closes the
		// dialog.
		middleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (confirmEditListener != null) {
					confirmEditListener.onConfirm(1, null, null, null);
				}
				hideKeyboardAndDismiss();
			}
		});
	}

	/**
	 * Title and URL form. showByType always passes true, which gives the left button the
	 * exit-style background.
	 */
	private void showDoubleEditButton(String[] buttonTexts,
			boolean showExitConfirmDialog) {
		if (buttonTexts == null || buttonTexts.length == 0)
			return;
		ViewGroup llayout = (ViewGroup) layoutInflater.inflate(
				R.layout.dialog_double_edit_btn, null);
		setContentView(llayout);
		RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(0, 0);
		llayout.addView(new View(context) {
			@Override
			protected void onConfigurationChanged(Configuration newConfig) {
				super.onConfigurationChanged(newConfig);
				if (newConfig.orientation != orientation)
					dismiss();
			}
		}, viewParams);

		repeatedToast = (TextView) llayout
				.findViewById(R.id.repeated_toast1);
		repeatedToast2 = (TextView) llayout
				.findViewById(R.id.repeated_toast2);
		dividerView = llayout.findViewById(R.id.divider1);
		divider2View = llayout.findViewById(R.id.divider2);

		nameEdit = (EditText) llayout
				.findViewById(R.id.quick_access_add_site_title);
		// The presets are applied before the watchers are attached, so pre-filled text does not
		// trigger the validation styling.
		if (presetTitle != null)
			nameEdit.setText(presetTitle);
		nameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (TextUtils.isEmpty(s)) {
					dividerView.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_color_error));
					repeatedToast.setVisibility(View.VISIBLE);
					repeatedToast.setText(context.getResources().getText(R.string.quicksite_add_title_empty));
				} else {
					dividerView.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_color_input));
					repeatedToast.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		urlEdit = (EditText) llayout
				.findViewById(R.id.quick_access_add_site_url);
		if (presetUrl != null)
			urlEdit.setText(presetUrl);
		// Same empty check as the title field, but with its own divider and message line, so
		// either field can show its error on its own.
		urlEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (TextUtils.isEmpty(s)) {
					divider2View.setBackgroundColor(context.getResources().getColor(R.color.divider_color_error));
					repeatedToast2.setVisibility(View.VISIBLE);
					repeatedToast2.setText(context.getResources().getText(R.string.quicksite_add_url_empty));
				} else {
					divider2View.setBackgroundColor(context.getResources().getColor(R.color.divider_color_input));
					repeatedToast2.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		leftButton = (Button) llayout.findViewById(R.id.dialog_doublebtn_left);
		middleButton = (Button) llayout
				.findViewById(R.id.dialog_doublebtn_right);

		leftButton.setTypeface(Typeface.DEFAULT_BOLD);
		middleButton.setTypeface(Typeface.DEFAULT_BOLD);
		String leftBtnText = StringUtils.isEmpty(buttonTexts[0]) ? okText
				: buttonTexts[0];
		String rightBtnText = StringUtils.isEmpty(buttonTexts[1]) ? cancelText
				: buttonTexts[1];
		leftButton.setText(leftBtnText);
		middleButton.setText(rightBtnText);
		if (showExitConfirmDialog) {
			leftButton.setBackgroundResource(R.drawable.dialog_btn_exit_selector);
		} else
			leftButton
					.setBackgroundResource(R.drawable.dialog_btn_left_selector);
		// Confirm passes both edits, both message lines and both dividers in title-then-URL order
		// and does not dismiss; the dialog stays open until the listener or Cancel closes it.
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (confirmEditListener != null) {
					confirmEditListener.onConfirm(0, new EditText[]{nameEdit,urlEdit}, new TextView[] {repeatedToast, repeatedToast2},
							new View[] {dividerView, divider2View});
				}
			}
		});
		// Cancel only closes the dialog; no listener hears about it.
		middleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				hideKeyboardAndDismiss();
			}
		});
	}

	/**
	 * Needs message text, at least one label and a non-null item array with no more than six
	 * entries, one per checkbox; otherwise nothing is inflated.
	 */
	private void showChoiceDialog(String contentText, String[] items,
			String[] buttonTexts, boolean showExitConfirmDialog) {
		if (StringUtils.isEmpty(contentText) || buttonTexts == null
				|| buttonTexts.length == 0)
			return;
		if (items == null || items.length < 0 || items.length > 6)
			return;
		ViewGroup layout = (ViewGroup) layoutInflater.inflate(
				R.layout.kui_choice_dialog, null);
		setContentView(layout);
		RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(0, 0);
		layout.addView(new View(context) {
			@Override
			protected void onConfigurationChanged(Configuration newConfig) {
				super.onConfigurationChanged(newConfig);
				if (newConfig.orientation != orientation)
					dismiss();
			}
		}, viewParams);
		contentView = (TextView) layout
				.findViewById(R.id.choice_dialog_alert_content);
		contentView.setText(contentText);
		choiceTopDivider = (ImageView) layout
				.findViewById(R.id.choice_dialog_top_divider);

		checkBox1 = (CheckBox) layout.findViewById(R.id.checkbox1);
		checkBox2 = (CheckBox) layout.findViewById(R.id.checkbox2);
		checkBox3 = (CheckBox) layout.findViewById(R.id.checkbox3);
		checkBox4 = (CheckBox) layout.findViewById(R.id.checkbox4);
		checkBox5 = (CheckBox) layout.findViewById(R.id.checkbox5);
		checkBox6 = (CheckBox) layout.findViewById(R.id.checkbox6);

		checkBox1.setOnCheckedChangeListener(this);
		checkBox2.setOnCheckedChangeListener(this);
		checkBox3.setOnCheckedChangeListener(this);
		checkBox4.setOnCheckedChangeListener(this);
		checkBox5.setOnCheckedChangeListener(this);
		checkBox6.setOnCheckedChangeListener(this);

		// Each case labels the first N checkboxes and hides the rest; with zero items all six are
		// hidden.
		switch (items.length) {
		case 0:
			checkBox1.setVisibility(View.GONE);
			checkBox2.setVisibility(View.GONE);
			checkBox3.setVisibility(View.GONE);
			checkBox4.setVisibility(View.GONE);
			checkBox5.setVisibility(View.GONE);
			checkBox6.setVisibility(View.GONE);
			break;
		case 1:
			checkBox1.setText(items[0]);
			checkBox2.setVisibility(View.GONE);
			checkBox3.setVisibility(View.GONE);
			checkBox4.setVisibility(View.GONE);
			checkBox5.setVisibility(View.GONE);
			checkBox6.setVisibility(View.GONE);
			// With a single item the top divider is hidden as well.
			choiceTopDivider.setVisibility(View.GONE);
			break;
		case 2:
			checkBox1.setText(items[0]);
			checkBox2.setText(items[1]);
			checkBox3.setVisibility(View.GONE);
			checkBox4.setVisibility(View.GONE);
			checkBox5.setVisibility(View.GONE);
			checkBox6.setVisibility(View.GONE);
			break;
		case 3:
			checkBox1.setText(items[0]);
			checkBox2.setText(items[1]);
			checkBox3.setText(items[2]);
			checkBox4.setVisibility(View.GONE);
			checkBox5.setVisibility(View.GONE);
			checkBox6.setVisibility(View.GONE);
			break;
		case 4:
			checkBox1.setText(items[0]);
			checkBox2.setText(items[1]);
			checkBox3.setText(items[2]);
			checkBox4.setText(items[3]);
			checkBox5.setVisibility(View.GONE);
			checkBox6.setVisibility(View.GONE);
			break;
		case 5:
			checkBox1.setText(items[0]);
			checkBox2.setText(items[1]);
			checkBox3.setText(items[2]);
			checkBox4.setText(items[3]);
			checkBox5.setText(items[4]);
			checkBox6.setVisibility(View.GONE);
			break;
		case 6:
			checkBox1.setText(items[0]);
			checkBox2.setText(items[1]);
			checkBox3.setText(items[2]);
			checkBox4.setText(items[3]);
			checkBox5.setText(items[4]);
			checkBox6.setText(items[5]);
			break;
		}

		leftButton = (Button) layout.findViewById(R.id.choice_dialog_left);
		middleButton = (Button) layout
				.findViewById(R.id.choice_dialog_middle);
		rightButton = (Button) layout.findViewById(R.id.choice_dialog_right);
		choiceDivider = (ImageView) layout
				.findViewById(R.id.choice_dialog_divider);
		if (showExitConfirmDialog) {
			leftButton.setBackgroundResource(R.drawable.dialog_btn_exit_selector);
		} else
			leftButton
					.setBackgroundResource(R.drawable.dialog_btn_left_selector);

		leftButton.setOnClickListener(this);
		middleButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		// With two labels the middle button and its divider are hidden and the second label goes
		// on the right button, so that button still reports code 2 through onClick, not 1. A
		// length other than 2 or 3 keeps the texts from the layout resource.
		if (buttonTexts.length == 2) {
			String leftBtnText = StringUtils.isEmpty(buttonTexts[0])
					? okText : buttonTexts[0];
			String rightBtnText = StringUtils.isEmpty(buttonTexts[1])
					? cancelText : buttonTexts[1];
			choiceDivider.setVisibility(View.GONE);
			middleButton.setVisibility(View.GONE);
			leftButton.setText(leftBtnText);
			rightButton.setText(rightBtnText);
		} else if (buttonTexts.length == 3) {
			String leftBtnText = StringUtils.isEmpty(buttonTexts[0]) ? okText
					: buttonTexts[0];
			String middleBtnText = StringUtils.isEmpty(buttonTexts[1]) ? cancelText
					: buttonTexts[1];
			String rightBtnText = StringUtils.isEmpty(buttonTexts[2]) ? ignoreText
					: buttonTexts[2];
			leftButton.setText(leftBtnText);
			middleButton.setText(middleBtnText);
			rightButton.setText(rightBtnText);
		}
	}

	/**
	 * Must be set before any checkbox changes for updateConfirmButton to act on them.
	 */
	public void setAutoEnable(boolean bl) {
		autoEnableButton = bl;
	}

	/**
	 * Acts on whichever leftButton was wired last, so a layout must already have been shown. A
	 * disabled button gets the pressed-style background and white text at alpha 66 of 255; an
	 * enabled one gets the normal selector and opaque white.
	 */
	public void setConfirmEnabled(boolean bl) {
		leftButton.setEnabled(bl);
		if (!bl) {
			leftButton
			.setBackgroundResource(R.drawable.dialog_btn_double_left_down);
			leftButton.setTextColor(Color.argb(66, 255, 255, 255));
		} else {
			leftButton.setBackgroundResource(R.drawable.dialog_btn_left_selector);
			leftButton.setTextColor(Color.argb(255, 255, 255, 255));
		}
	}

	/**
	 * Reads the current leftButton, so it has the same precondition as setConfirmEnabled.
	 */
	public boolean isConfirmEnabled() {
		return leftButton.isEnabled();
	}

	// Width: the shorter screen side minus a 20dp margin and a further 24dp
	private void limitWidth() {
		// A negative width is one of the MATCH_PARENT or WRAP_CONTENT constants; a fixed width
		// already set is left alone.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		if (params.width < 0) {
			float density = getContext().getResources().getDisplayMetrics().density;
			int widthPixels = getContext().getResources().getDisplayMetrics().widthPixels;
			int heightPixels = getContext().getResources().getDisplayMetrics().heightPixels;
			// Example: 1080x1920 pixels at density 3 gives min 1080 / 3 = 360dp, minus 20 = 340dp,
			// times 3 = 1020 px after rounding, and then DensityUtils.dpToPx(24) is taken off
			// that.
			params.width = (int) (((widthPixels > heightPixels ? heightPixels : widthPixels) / density - 20.0f)
					* density + 0.5f) - DensityUtils.dpToPx(24.0f);
			getWindow().setAttributes(params);
		}
	}

	/**
	 * List layout with a title view. The list uses single-choice mode, and a tap is routed to
	 * onItemClick.
	 */
	private SmartDialog initChoiceWithTitle() {
		ViewGroup layout = (ViewGroup) layoutInflater.inflate(
				R.layout.dialog_choice_with_title, null);
		setContentView(layout);
		FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(0, 0,
				Gravity.CENTER);
		layout.addView(new View(context) {
			@Override
			protected void onConfigurationChanged(Configuration newConfig) {
				super.onConfigurationChanged(newConfig);
				if (newConfig.orientation != orientation)
					dismiss();
			}
		}, viewParams);
		// The list gets the click listener and checked state here, but no adapter is set in this
		// method.
		choiceList = (ListView) layout.findViewById(R.id.dialog_choice_list);
		choiceList.setOnItemClickListener(this);
		choiceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		titleView = (TextView) layout.findViewById(R.id.dialog_title);
		return this;
	}

	/**
	 * Same list wiring as initChoiceWithTitle, on a layout without a title.
	 */
	private SmartDialog initChoiceNew() {
		ViewGroup layout = (ViewGroup) layoutInflater.inflate(
				R.layout.dialog_choice_new, null);
		setContentView(layout);
		FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(0, 0,
				Gravity.CENTER);
		layout.addView(new View(context) {
			@Override
			protected void onConfigurationChanged(Configuration newConfig) {
				super.onConfigurationChanged(newConfig);
				if (newConfig.orientation != orientation)
					dismiss();
			}
		}, viewParams);
		choiceList = (ListView) layout.findViewById(R.id.dialog_choice_list);
		choiceList.setOnItemClickListener(this);
		choiceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		return this;
	}

	/**
	 * Inflates the same layout and wiring as initChoiceNew; showByType reaches it through type 8
	 * instead of type 5.
	 */
	private SmartDialog initChoiceSimple() {
		ViewGroup layout = (ViewGroup) layoutInflater.inflate(
				R.layout.dialog_choice_new, null);
		setContentView(layout);
		FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(0, 0,
				Gravity.CENTER);
		layout.addView(new View(context) {
			@Override
			protected void onConfigurationChanged(Configuration newConfig) {
				super.onConfigurationChanged(newConfig);
				if (newConfig.orientation != orientation)
					dismiss();
			}
		}, viewParams);
		choiceList = (ListView) layout.findViewById(R.id.dialog_choice_list);
		choiceList.setOnItemClickListener(this);
		choiceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		return this;
	}

	/**
	 * All four arguments must be non-null or nothing is shown. confirmListener must be set before
	 * the left button is pressed, because it is called without a null check.
	 */
	public void showConfirmTwoEdit(String contentText, String editHint1,
			String editHint2, String[] buttonText) {
		if (contentText == null || editHint1 == null || editHint2 == null
				|| buttonText == null) {
			return;
		}
		ViewGroup layout = (ViewGroup) layoutInflater.inflate(
				R.layout.confirm_dialog, null);
		setContentView(layout);
		RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(0, 0);
		layout.addView(new View(context) {
			@Override
			protected void onConfigurationChanged(Configuration newConfig) {
				super.onConfigurationChanged(newConfig);
				if (newConfig.orientation != orientation)
					dismiss();
			}
		}, viewParams);
		contentView = (TextView) layout
				.findViewById(R.id.dialog_confirm_alert_content);
		nameEdit = (EditText) layout.findViewById(R.id.edittext1);
		urlEdit = (EditText) layout.findViewById(R.id.edittext2);
		leftButton = (Button) layout.findViewById(R.id.dialog_confirm_left);
		middleButton = (Button) layout.findViewById(R.id.dialog_confirm_right);

		contentView.setText(contentText);
		nameEdit.setHint(editHint1);
		urlEdit.setHint(editHint2);

		// Closes the dialog before reporting, then passes both texts as typed, untrimmed and
		// possibly empty, with code 0.
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboardAndDismiss();
				String name = nameEdit.getText().toString();
				String url = urlEdit.getText().toString();
				if (name != null && url != null) {
					confirmListener.onConfirm(0, name, url);
				}
			}
		});

		// Cancel only closes the dialog and tells no listener.
		middleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboardAndDismiss();
			}
		});
	}

	/**
	 * Shows the dialog only when the stored context is an Activity that is not finishing, so no
	 * window is opened for a context that is going away.
	 */
	public void showSafely() {
		Runnable showRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					if (context == null) {
						return;
					}
					// A dialog built on a non-Activity context is never shown by this method.
					if (!(context instanceof Activity)) {
						return;
					}
					if (((Activity) context).isFinishing()) {
						return;
					}

					// show() can throw a RuntimeException, for example the window manager's
					// bad-token error when the activity window is gone; that is swallowed and the
					// dialog simply does not appear.
					show();
				} catch (RuntimeException exception) {
				}
			}
		};
		// For one exact device model string the show is posted 100 ms later through the
		// constructor's Handler; every other device shows at once on the calling thread.
		if ("HUAWEI C8950D".equals(Build.MODEL)) {
			handler.postDelayed(showRunnable, 100);
		} else {
			showRunnable.run();
		}
	}

	/**
	 * Uses nameEdit's window token to hide the keyboard; in layouts where nameEdit was never set,
	 * only the dismiss happens.
	 */
	public void hideKeyboardAndDismiss() {
		hideKeyboard(nameEdit);
		dismiss();
	}

	/**
	 * Does nothing if either the input manager or the view is null.
	 */
	public void hideKeyboard(View edit) {
		if (inputMethodManager != null && edit != null) {
			inputMethodManager.hideSoftInputFromWindow(edit.getWindowToken(), 0);
		}
	}

	@Override
	public void onBackPressed() {
		// The base class handles the back press first and cancels the dialog if it is cancelable;
		// the steps below run after that.
		super.onBackPressed();

		// Back clears the same five-star address-bar flag that rotation clears in the
		// double-button layout.
		AppPreferences preferences = AppPreferences.getInstance(context);
		if (preferences.isFiveStarAddressBarVideoDownload()) {
			preferences.setFiveStarAddressBarVideoDownload(false);
		}
		// If a FiveStarDialog is marked as shown, the flag is cleared so this is reported only
		// once; the report goes to the rating reporter or to the user-group stats depending on the
		// dialog type.
		if (FiveStarDialog.dialogShown) {
			FiveStarDialog.dialogShown = false;
			if(FiveStarDialog.isRateDialog()) {
				RateReporter.report(FiveStarDialog.dialogTypeCode, 5);
			} else {
				UserGroupStats.reportUserGroupGuide(FiveStarDialog.dialogTypeCode, 5);
			}
		}

		// Every non-null listener is told: button code 3, result code 3 with the checkbox states,
		// and selection -1.
		if (buttonListener != null) {
			buttonListener.onButton(3);
		}

		if (dialogListener != null) {
			dialogListener.onResult(3, checkedStates);
		}

		if (confirmSelectListener != null) {
			confirmSelectListener.onConfirmSelect(-1);
		}
	}

	/**
	 * Shared click handler for the button layouts that register this instance.
	 */
	@Override
	public void onClick(View v) {
		// The dialog is always closed before the code is dispatched.
		hideKeyboardAndDismiss();
		// Buttons are matched by identity against the fields wired by the most recent show, giving
		// 0 for left, 1 for middle and 2 for right.
		if (v == leftButton) {
			if (dialogListener != null) {
				dialogListener.onResult(0, checkedStates);
			}
		} else if (v == middleButton) {
			if (dialogListener != null) {
				dialogListener.onResult(1, checkedStates);
			}
		} else if (v == rightButton) {
			if (dialogListener != null) {
				dialogListener.onResult(2, checkedStates);
			}
		} else if (v == submitButton) {
			if (textSetListener != null) {
				String text = editText.getText().toString();
				textSetListener.onTextSet(text);
			}
		}
	}

	/**
	 * Called by the two-edit confirm form with code 0 and both raw texts.
	 */
	public static interface ConfirmDialogListener {
		void onConfirm(int which, String name, String url);
	}

	/**
	 * Receives the file name edit, its suffix view, the message line and the divider, so the
	 * listener can inspect the name and restyle the form.
	 */
	public static interface ConfirmOneEditDialogListener {
		void onConfirm(int which, EditText editText, TypefacedTextView mPostFix, TextView repeatedToast, View dividerView);
	}

	public static interface KSmartDialogItemSelectedListener {
		void onItemSelected(int position);
	}

	public static interface KSmartDialogButtonListener {
		void onButton(int which);
	}

	public static interface KSmartDialogConfirmSelectListener {
		void onConfirmSelect(int position);
	}

	/**
	 * which is 0, 1 or 2 for the left, middle or right button, 3 for back, 5 for a touch outside
	 * the window, and 6 for rotation in the two-button layout. checkedStates is the dialog's own
	 * live array.
	 */
	public static interface KSmartDialogListener {
		void onResult(int which, boolean[] checkedStates);
	}

	/**
	 * Needs the checkbox layout to have been shown, and the array may have at most six entries,
	 * since index i goes to the i-th checkbox. setChecked triggers onCheckedChanged for each box
	 * whose state changes, which keeps checkedStates in step.
	 */
	public void setCheckedStates(boolean[] checkedStates) {
		if(checkedStates == null || checkedStates.length == 0) return;

		CheckBox[] checkBoxes = { checkBox1, checkBox2, checkBox3, checkBox4, checkBox5, checkBox6 };
		for (int i = 0; i < checkedStates.length; i++) {
			CheckBox cb = checkBoxes[i];
			cb.setChecked(checkedStates[i]);
		}
		// Called again here so the confirm button matches the new states even when no checkbox
		// actually changed.
		updateConfirmButton(checkedStates);
	}

	/**
	 * Reports an outside touch to the listeners and then lets the base class apply its usual
	 * outside-touch handling, such as canceling when that is enabled.
	 */
	@Override
	public boolean onTouchEvent(@NonNull MotionEvent event) {
		// Both listeners are told, with result code 5 and selection -1, before the base class
		// acts.
		if (isTouchOutside(getContext(), event)) {
			if (dialogListener != null) {
				dialogListener.onResult(5, checkedStates);
			}
			if (confirmSelectListener != null) {
				confirmSelectListener.onConfirmSelect(-1);
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Coordinates are relative to the dialog window, so a touch outside it has negative
	 * coordinates or ones past the decor view's size. The system window touch slop widens the
	 * border: with a slop of 24 and a width of 600, x = -30 or 625 counts as outside, while x =
	 * -10 does not.
	 */
	private boolean isTouchOutside(Context context, MotionEvent event) {
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		final int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
		final View decorView = getWindow().getDecorView();
		return (x < -slop) || (y < -slop) || (x > (decorView.getWidth() + slop))
				|| (y > (decorView.getHeight() + slop));
	}
	/**
	 * Returns at the first ticked box, so for {false, true, false, false, false, false} the button
	 * is enabled. When none is ticked it is disabled, but only if it is currently enabled, which
	 * avoids resetting the background again.
	 */
	public void updateConfirmButton(boolean[] checkedStates) {
		if (!autoEnableButton) {
			return;
		}
		for (int i = 0; i < checkedStates.length; i++) {
			if (checkedStates[i]) {
				setConfirmEnabled(true);
				return;
			}
		}
		if (isConfirmEnabled()) {
			setConfirmEnabled(false);
		}
	}

	/**
	 * Maps each checkbox id to its slot in checkedStates and then re-evaluates the confirm button.
	 * An id that is not one of the six changes no slot.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		switch (id) {
		case (R.id.checkbox1):
			checkedStates[0] = isChecked;
			break;
		case (R.id.checkbox2):
			checkedStates[1] = isChecked;
			break;
		case (R.id.checkbox3):
			checkedStates[2] = isChecked;
			break;
		case (R.id.checkbox4):
			checkedStates[3] = isChecked;
			break;
		case (R.id.checkbox5):
			checkedStates[4] = isChecked;
			break;
		case (R.id.checkbox6):
			checkedStates[5] = isChecked;
			break;
		}

		// Runs on every change, including those caused by setCheckedStates.
		updateConfirmButton(checkedStates);
	}

	/**
	 * Tapping any row always closes the dialog. The adapters, the list check state and the
	 * listeners are updated only when position falls inside the items array.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Both adapters are updated when both are set, and the item listener is called before the
		// confirm-select listener.
		if (position >= 0 && items != null && position < items.length) {
			if (smartAdapter != null) {
				smartAdapter.setSelectedIndex(position);
			}
			if (choiceAdapter != null) {
				choiceAdapter.setSelectedIndex(position);
			}
			choiceList.setItemChecked(position, true);
			if (itemSelectedListener != null) {
				itemSelectedListener.onItemSelected(position);
			}
			if (confirmSelectListener != null) {
				confirmSelectListener.onConfirmSelect(position);
			}
		}
		// Runs whether or not the position was accepted.
		hideKeyboardAndDismiss();
	}

	/**
	 * Used by both the title/URL form and the edit-and-text form, whose confirm buttons leave
	 * closing the dialog to this listener.
	 */
	public void setConfirmEditListener(
			ConfirmEditDialogListener confirmEditListener) {
		this.confirmEditListener = confirmEditListener;
	}

	/**
	 * Arrays are index-aligned: editTexts[i] has its message in msgs[i] and its underline in
	 * dividers[i]. The cancel path passes null for all three.
	 */
	public static interface ConfirmEditDialogListener {
		void onConfirm(int which, EditText[] editTexts, TextView[] msgs, View[] dividers);
	}

	/**
	 * Called with the final text from the file form (base name plus suffix) or from the submit
	 * button.
	 */
	public static interface OnTextSetListener {

		void onTextSet(String text);
	}

	/**
	 * Returning false stops the search key from starting a search while this dialog has focus.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}
}
