/*
 * Watches the window's visible display frame on every global layout and reacts only when its
 * height changes, which is how the soft keyboard opening or closing shows up here. On two listed
 * domains the page is scrolled by hand. The touch position, keyboard height and remaining scroll
 * room are cached on the first change, and the cache is cleared when the keyboard closes or the
 * touch already lies above it. On any other page a ScrollEvent is posted on the bus, carrying
 * whether the keyboard appears shown and the visible height minus the address bar height.
 */
package com.galvano.browser.screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.galvano.browser.event.ScrollEvent;
import com.galvano.browser.core.kandroidwebview.ElementWebView;
import com.galvano.browser.utils.CommonUtils;
import com.galvano.browser.utils.DensityUtils;

import de.greenrobot.event.EventBus;

public class KeyboardScrollHelper {
	private View contentView;
	private int lastHeight;
	private int visibleTop;
	private int scrollDelta = 0;
	private int keyboardHeight = 0;
	private int maxScroll = 0;
	private int[] touchLocation;
	private int touchOffset = 0;

	public KeyboardScrollHelper(final Activity activity, final EventBus bus) {
		contentView = activity.getWindow().getDecorView();
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						View titleBar = null;
						int titleHeight = 0;
						Rect r = new Rect();
						contentView.getWindowVisibleDisplayFrame(r);
						int visibleHeight = r.height();
						// The first layout only records a baseline height, so later layouts have
						// something to compare against.
						if (lastHeight == 0) {
							lastHeight = visibleHeight;
							return;
						}
						visibleTop = r.top;
						if (lastHeight == visibleHeight) {
							return;
						}

						if (BrowserActivity.getInstance() != null && BrowserActivity.getInstance().getMainController() != null)
							titleBar = BrowserActivity.getInstance().getMainController().getAddressBar();
						if (titleBar != null
								&& titleBar.getVisibility() == View.VISIBLE)
							titleHeight = titleBar.getHeight();

						if (BrowserActivity.getInstance() != null && BrowserActivity.getInstance().getMainController() != null) {
							ElementWebView webView = (ElementWebView) BrowserActivity.getInstance()
									.getMainController().getAndroidWebView();
							// Returning here skips the lastHeight update, so the next layout still
							// compares against the older height.
							if (webView == null) {
								return;
							}
							String domain = CommonUtils.extractDomain(webView.getUrl());
							// These sites do not resize for the soft keyboard, so the page is scrolled manually
							if ("m.ok.ru".equalsIgnoreCase(domain) || "Plus.google.com".equalsIgnoreCase(domain)) {
								if (touchLocation == null) {
									touchLocation = webView.getTouchLocation();
								}
								if (touchOffset == 0) {
									// The distance from the touched point, offset by the title
									// bar, to the bottom of the screen. For example, screen 1920,
									// touch 1200 and title 150 give 570.
									touchOffset = DensityUtils.getScreenHeight() - (touchLocation[0] + titleHeight);
								}
								if (keyboardHeight == 0) {
									// The keyboard height is estimated as the screen height minus
									// the visible frame height; for example, 1920 - 1100 gives
									// 820.
									keyboardHeight = DensityUtils.getScreenHeight()
											- visibleHeight;
								}

								if (maxScroll == 0) {
									// Room left to scroll down: the scaled content height minus
									// the bottom edge of the current viewport.
									maxScroll = (int) (webView.getContentHeight() * webView.getScale() - (webView.getHeight() + webView.getScrollY()));
								}

								// How far the keyboard covers the touched point, plus a 30dp
								// margin. With the numbers above and density 3, that is 820 - 570
								// + 90 = 340.
								scrollDelta = keyboardHeight - touchOffset
										+ DensityUtils.dpToPx(30.0F);

								// A touch already above the keyboard needs no scroll, so the cache
								// is cleared for the next opening.
								if(touchOffset>keyboardHeight){
									touchLocation = null;
									keyboardHeight = 0;
									maxScroll = 0;
									touchOffset = 0;
									webView.resetTouchLocation();
								} else if (lastHeight > visibleHeight) {

									// A delta larger than the room left cannot be reached by
									// scrolling the web view, so it is handed to bus subscribers
									// instead.
									if (scrollDelta >= maxScroll) {
										bus.post(new ScrollEvent(false,
												scrollDelta));
									} else {
										webView.scrollBy(0, scrollDelta);
									}

								} else {

									// The keyboard is closing, so the same delta is undone in the
									// other direction, and then the cache is cleared so the next
									// opening recomputes it.
									if (scrollDelta >= maxScroll) {
										bus.post(new ScrollEvent(false,
												-scrollDelta));
									} else {
										webView.scrollBy(0, -scrollDelta);
									}

									touchLocation = null;
									keyboardHeight = 0;
									maxScroll = 0;
									touchOffset = 0;
									webView.resetTouchLocation();
								}
							}

							lastHeight = visibleHeight;
							if (!"m.ok.ru".equalsIgnoreCase(domain) && !"Plus.google.com".equalsIgnoreCase(domain)) {
								bus.post(new ScrollEvent(isKeyboardShown(activity,
										lastHeight, visibleTop), lastHeight
										- titleHeight));
							}
						}
					}

				});
	}

	/**
	 * Counts the display pixels that are neither in the visible height nor above its top. More
	 * than 40 means the keyboard is taken as shown; for example, 1920 - 1100 - 60 = 760.
	 */
	private boolean isKeyboardShown(Activity activity, int lastHeight,
			int visibleTop) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(displayMetrics);
		int notActivityViewHeight = displayMetrics.heightPixels - lastHeight
				- visibleTop;
		return notActivityViewHeight > 40;
	}

}
