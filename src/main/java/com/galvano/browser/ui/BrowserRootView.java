/*
 * Root frame layout of the browser UI that keeps an optional overlay child stacked above all other
 * children and switches it on or off from page-channel notifications. While attached to a window
 * it listens on the page channel of NotificationService, and a notification's first argument, a
 * Boolean, sets overlayEnabled. Adding a child or bringing one to front raises the overlay again
 * so it stays topmost. Drawing calls an optional listener before the children are drawn, and it
 * logs, rather than rethrows, anything thrown while drawing them.
 */
package com.galvano.browser.ui;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galvano.browser.log.DebugLog;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.service.NotificationService;

public class BrowserRootView extends FrameLayout implements NotificationService.Listener {

	private OnDrawListener firstDrawListener;
	
	private View overlayView;
	/**
	 * Starts from the night-mode setting, so the stacking rule in addView applies before any
	 * notification arrives.
	 */
	private boolean overlayEnabled = BrowserSettingsModel.getInstance().isNightMode();
	private Animator animator = null;
	
	public BrowserRootView(Context context) {
		super(context);
	}
	
	public BrowserRootView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BrowserRootView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public void setOnFirstDrawListener(OnDrawListener firstDrawListener) {
		this.firstDrawListener = firstDrawListener;
	}
	
	@Override
	public void notify(int channel, Object arg1, Object arg2) {
		if(channel != NotificationService.CHANNEL_PAGE) {
			return ;
		}
		// Unboxing throws if arg1 is null or not a Boolean, so senders on this channel must pass a
		// Boolean.
		boolean enabled = ((Boolean)arg1).booleanValue();
		if(enabled) {
			ensureOverlay();
		} else {
			if(overlayView != null) {
				this.removeView(overlayView);
			}
		}
		overlayEnabled = enabled;
	}
	
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		// keep the overlay above every other child
		if(overlayEnabled && child != overlayView) {
			if(overlayView == null) {
				ensureOverlay();
			}
			// Calls super directly so the overriding bringChildToFront below is not entered again.
			super.bringChildToFront(overlayView);
		}
	}
	
	@Override
	public void bringChildToFront(View child) {
		super.bringChildToFront(child);
		if(overlayView != null) {
			// Raised after the requested child, so any change to the stacking order still leaves
			// the overlay on top.
			super.bringChildToFront(overlayView);
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Listening is tied to window attachment, and onDetachedFromWindow removes this same
		// instance from the same channel.
		NotificationService.getInstance().addListener(NotificationService.CHANNEL_PAGE, this);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		NotificationService.getInstance().removeListener(NotificationService.CHANNEL_PAGE, this);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// While set, the listener runs on every dispatchDraw, before the children are drawn.
		if(firstDrawListener != null) {
			firstDrawListener.onFirstDraw();
		}
		
		// Exceptions and errors from drawing the children are logged and swallowed, so one failing
		// child does not abort the whole draw call.
		try {
			super.dispatchDraw(canvas);
		} catch (Exception e) {
			DebugLog.log("BorwserRootView", e.toString());
		} catch (Error e) {
			DebugLog.log("BorwserRootView", e.toString());
		}
	}
	
	private void ensureOverlay() {
	}
	
	public static interface OnDrawListener {
		void onFirstDraw();
	}
}
