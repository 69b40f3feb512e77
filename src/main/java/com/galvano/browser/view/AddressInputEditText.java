/*
 * Address-bar text field that tracks whether the soft keyboard is up and reports shown and hidden
 * changes to one listener. A touch-up while the view is focused and not already marked showing
 * calls showKeyboard, which asks the input method for the keyboard and sets the shared
 * keyboardShowing flag. The wrapped input connection clears that flag and notifies the listener
 * when composing finishes while the visible display frame's bottom differs from the root view
 * height. Copy and paste from the text context menu send a clipboard-change notification.
 */
package com.galvano.browser.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.RemotableViewMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galvano.browser.log.DebugLog;
import com.galvano.browser.utils.BrowserLogger;
import com.galvano.browser.utils.ClipboardUtils;

public class AddressInputEditText extends EditText {
	
	/**
	 * Public and settable from outside; while true, touches go straight to the EditText without
	 * another show request, so a stale true stops a tap from reopening the keyboard.
	 */
	public boolean keyboardShowing = false;
	private OnKeyBoardVisibleListener keyboardListener;
	private InputMethodManager inputMethodManager;
	
	public interface OnKeyBoardVisibleListener {

		public void onKeyboardShown(View view);
		public void onKeyboardHidden(View view);
	}
	
	public AddressInputEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	public void setKeyBoardShowing(boolean isShown) {
		this.keyboardShowing = isShown;
	}
	
	/*
	 * Shows the soft input on touch up, but only while this view has focus
	 * and the keyboard is not already marked as showing.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event == null) {
			return false;
		}
		
		// Already marked showing: the show request and debug logging are skipped, and any
		// exception from the framework handler is logged and reported as an unconsumed touch.
		if (keyboardShowing) {
			try {
				return super.onTouchEvent(event);
			} catch (Exception e) {
				DebugLog.log("onTouchEvent", e.toString());	
				return false;
			}
		}
	    BrowserLogger.debug("keyboard","isPressed"+isPressed());
	    BrowserLogger.debug("keyboard","action"+event.getAction());
	    BrowserLogger.debug("keyboard","focus"+isFocused());
	    
	    // Only the up action of a focused view requests the keyboard, so one down-move-up gesture
	    // asks for it at most once.
	    if (event.getAction() == MotionEvent.ACTION_UP&&hasFocus()) {
	        
	        showKeyboard();
	    }
	    try {
	        return super.onTouchEvent(event);
	    } catch (Exception e) {
            DebugLog.log("onTouchEvent", e.toString());       
            return false;
        }
	}
	
	public boolean showKeyboard() {
	    
	    // The flag below becomes true whatever isSuccess is, and the listener is told only if the
	    // view still has focus.
	    boolean isSuccess = inputMethodManager.showSoftInput(this, 0, null);
	    BrowserLogger.debug("keyboard","isSuccess"+isSuccess);
        if (keyboardListener != null && this.hasFocus()) {
            keyboardListener.onKeyboardShown(AddressInputEditText.this);
        }
        keyboardShowing = true;
        
        return isSuccess;
	}

    
	/**
	 * Does not reset keyboardShowing; that flag is cleared only by finishComposingText in the
	 * wrapped connection or by setKeyBoardShowing.
	 */
	public void hideKeyboard() {
		if(getWindowToken() != null){
			inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}
	
	
	public OnKeyBoardVisibleListener getOnKeyBoardVisibleListener() {
		return keyboardListener;
	}
	
	public void setOnKeyBoardVisibleListener(OnKeyBoardVisibleListener listener) {
		keyboardListener = listener;
	}
	
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// super still fills outAttrs with the EditText's editor settings, and the connection it
		// returns is wrapped.
		return new KeyboardInputConnection(this, super.onCreateInputConnection(outAttrs));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	class KeyboardInputConnection extends InputConnectionWrapper {

		View targetView;
		public KeyboardInputConnection(TextView targetView, InputConnection target) {
			// Passing true makes the wrapper mutable, so its target connection can be replaced
			// later.
			super(target, true);
			this.targetView = targetView;
		}

		@Override
		public boolean finishComposingText() {
			boolean isFinish = super.finishComposingText();
			Rect rectangle = new Rect();
			// If the visible frame's bottom equals the root view height, this returns without
			// notifying; otherwise, e.g. root height 1920 and frame bottom 1100, the listener gets
			// onKeyboardHidden and the flag is cleared.
			int viewHeight = getRootView().getHeight();
			targetView.getWindowVisibleDisplayFrame(rectangle);
			int bottom = rectangle.bottom;
			if(bottom == viewHeight) {
				return isFinish;
			}
			BrowserLogger.debug("finishComplsingTextRect", rectangle.toShortString());
			if (getOnKeyBoardVisibleListener() != null) {
			    keyboardListener.onKeyboardHidden(targetView);
			}
			keyboardShowing = false;
			return isFinish;
		}
	}

    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean consume = super.onTextContextMenuItem(id);
        // The super call runs first so the copy or paste has already been applied when the
        // notification goes out; every other menu item sends nothing.
        switch (id) {
            case android.R.id.copy:
            case android.R.id.paste:
                ClipboardUtils.notifyClipboardChanged(getContext());
                break;
        }

        return consume;
    }
    
	@RemotableViewMethod
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}
}
