package com.galvano.download_refactor.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.ui.TypefacedTextView;
import com.galvano.browser.ui.smart.widget.SmartDialog;

import org.chromium.base.ThreadUtils;

/**
 * Base for option dialogs shown through a SmartDialog.
 * 
 */
public abstract class OptionDialogBase
{
	/*
	 * The dialog type;
	 */
	protected int dialogType = 0;

	/*
	 * Options to set
	 */
	protected String title;
	
	protected String[] choices;
	
	protected String[] buttonLabels;

	/*
	 * The context used to show the dialog and load strings. If it's null, use default context. 
	 */
	protected Context context = null;
		
	public OptionDialogBase()
	{
		context = getDefaultContext();
	}
	
	public static Context getDefaultContext()
	{
		return BrowserActivity.getInstance();
	}

	/**
	 * After getting the result, you would do something. 
	 */
	public abstract void onChoice(int index, boolean[] check);
	
	/**
	 * Called with the entered text and its suffix when the first button of an input dialog is pressed.
	 */
	public void onTextInput(int index, String text) {
	}

	/**
	 * Before showing the dialog, you can do something. 
	 */
	public abstract void onBeforeShow();
	
	/**
	 * Called after the dialog is canceled. 
	 */
	public abstract void onCancel2(DialogInterface dialog);

	/*
	 * The show routine...
	 */
	public SmartDialog show()
	{
		// With no context nothing is shown and the listeners are never attached.
		if (null == context)
		{
			return null;
		}
		
		// Off the UI thread, show() reposts itself to the UI thread and returns null, so a null
		// result here does not mean the dialog will never appear.
		if (!ThreadUtils.runningOnUiThread())
		{
			ThreadUtils.postOnUiThreadDelayed(new Runnable()
			{
				public void run()
				{
					show();
				}
			}, 1);
			
			return null;
		}
		
		// Before show..
		onBeforeShow();
		
		// Create dialog.
		SmartDialog d = new SmartDialog(context);
		
		// First, set up.
		d.showByType(dialogType, title, choices, buttonLabels);
		
		// Second, set the choice listener.
		d.setDialogListener(new SmartDialog.KSmartDialogListener() {
			@Override
			public void onResult(int index, boolean[] isChecks) {
				onChoice(index, isChecks);
			}
		});
		// Set for onTextInput
		d.setConfirmOneEditListener(new SmartDialog.ConfirmOneEditDialogListener() {
			@Override
			public void onConfirm(int index, EditText editText, TypefacedTextView tv, TextView twoTV,
					View v) {
				// Only the first button forwards input. Text and suffix are trimmed separately,
				// then joined, e.g. " notes " and " .txt" give "notes.txt".
				if(index == 0){
					String text = editText.getText().toString().trim();
					String suffix = tv.getText().toString().trim();
					String value = text+suffix;
					onTextInput(index, value);
				}
			}
		});
		
		d.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				onCancel2(dialog);
			}
		});
		
		d.showSafely();
		
		return d;
	}
	
	/**
	 * Uses the default context when none is set.
	 */
	protected String getString3(int id)
	{
		if (null != context)
		{
			return context.getString(id);
		}
		else
		{
			return getDefaultContext().getString(id);
		}
	}
}
