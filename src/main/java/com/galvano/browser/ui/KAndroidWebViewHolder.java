/*
 * Frame layout that hosts one KWebView at a time with a progress bar, and routes long presses on
 * the page into the activity's context menu. addView swaps in a new web view, inflates the
 * progress bar once, sets this holder as the view's long-click and context-menu listener and keeps
 * the bar on top, and removeView clears those listeners and the reference. Long clicks refresh the
 * cached hit test result, which canShowContextMenu, openContextMenu and getTag share. While
 * attached, an inner listener takes scroll events from the controller's event bus and keeps the
 * focused input visible above the soft keyboard.
 */
package com.galvano.browser.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.log.DebugLog;
import com.galvano.browser.core.apis.AbstractKWebView;
import com.galvano.browser.core.glue.KWebView;
import com.galvano.browser.event.ScrollEvent;
import com.galvano.browser.facebook.FacebookImageHelper;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.screen.KProgressBar;
import com.galvano.browser.task.TaskExecutor;
import com.galvano.browser.utils.CommonUtils;

public class KAndroidWebViewHolder extends FrameLayout implements
		View.OnCreateContextMenuListener, View.OnLongClickListener {

    private KProgressBar progressBar = null;
    /**
     * The hosted web view, null until a KWebView is added and again after it is removed.
     */
    private KWebView webView = null;
    /**
     * Cached hit test result, refetched on each long click and lazily when a context menu is
     * created, and read by getTag and openContextMenu.
     */
    private AbstractKWebView.HitTestResult hitTestResult;

    public KAndroidWebViewHolder(Context context) {
        super(context);
    }

    public KAndroidWebViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KAndroidWebViewHolder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Kept in a field so the same instance is passed to both register and unregister.
     */
    private Object keyboardListener = new KeyboardListener();

    /**
     * Listener exposing onEvent(ScrollEvent); it is registered only while this holder is attached
     * to a window. The class is public so that EventBus may call it.
     */
    public class KeyboardListener {
        public void onEvent(ScrollEvent event) {
            if (webView == null) {
                return;
            }
            // For the two listed domains the whole holder is scrolled by the reported visible
            // height, and every other page gets the injected script below.
            String domain = CommonUtils.extractDomain(webView.getUrl());
            if ("m.ok.ru".equalsIgnoreCase(domain) || "Plus.google.com".equalsIgnoreCase(domain)) {
                KAndroidWebViewHolder.this.scrollBy(0, event.getVisibleHeight());
            } else {
                // injected script keeps the focused input visible above the soft keyboard
                String script = "(function onSoftKeyboardEvent(show, viewVisibleHeightInDevicePixel) {\n"
                        + "\tvar inputTopBottomMargin = 10;\n"
                        + "\tvar placeholderDivId = 'ArmorflySoftKeyboard';\n"
                        + "\tvar viewHeight = window.innerHeight;\n"
                        + "\tvar viewVisibleHeight = viewVisibleHeightInDevicePixel / window.devicePixelRatio;\n"
                        + "\tfunction myLog(message) {\n"
                        + "\t}\n"
                        + "\tfunction checkToRemovePlaceHolderDiv() {\n"
                        + "\t\tvar placeHolderDiv = document.getElementById(placeholderDivId);\n"
                        + "\t\tif (placeHolderDiv) {\n"
                        + "\t\t\tmyLog('remove placeholder div');\n"
                        + "\t\t\tplaceHolderDiv.parentNode.removeChild(placeHolderDiv);\n"
                        + "\t\t}\n"
                        + "\t}\n"
                        + "\tfunction insertPlaceholderDiv(height) {\n"
                        + "\t\tcheckToRemovePlaceHolderDiv();\n"
                        + "\t\tvar placeHolderDiv = document.createElement('div');\n"
                        + "\t\tplaceHolderDiv.setAttribute('id', placeholderDivId);\n"
                        + "\t\tplaceHolderDiv.style.width = '' + 1 + 'px';\n"
                        + "\t\tplaceHolderDiv.style.height = '' + height + 'px';\n"
                        + "\t\tmyLog('add placeholder div of height:' + height);\n"
                        + "\t\tdocument.body.appendChild(placeHolderDiv)\n"
                        + "\t}\n"
                        + "\tfunction isInput(theElement) {\n"
                        + "\t\tif(theElement.tagName == 'INPUT' || theElement.tagName == 'TEXTAREA') {\n"
                        + "\t\t\treturn true;\n"
                        + "\t\t}\n"
                        + "\t\treturn false;\n"
                        + "\t}\n"
                        + "\tfunction onSoftKeyboardShow() {\n"
                        + "\t\tmyLog('onSoftKeyboardShow ' + 'viewHeight=' + viewHeight + ', viewVisibleHeight=' + viewVisibleHeight);\n"
                        + "\n"
                        + "\t\tvar focusedNode = document.activeElement;\n"
                        + "\t\tif (!focusedNode || !isInput(focusedNode)) {\n"
                        + "\t\t\tmyLog('Warning! not found focused input node');\n"
                        + "\t\t\treturn;\n"
                        + "\t\t}\n"
                        + "\t\t\n"
                        + "\t\tvar placeholderDivHeight = viewHeight - viewVisibleHeight;\n"
                        + "\t\tinsertPlaceholderDiv(placeholderDivHeight);\n"
                        + "\t\t\n"
                        + "\t\tmyLog('focusedNode tagName is ' + focusedNode.tagName);\n"
                        + "\t\tmyLog('focusedNode attribute name is ' + focusedNode.name);\n"
                        + "\t\tvar focusRect = focusedNode.getBoundingClientRect();\n"
                        + "\t\tmyLog('focusRect::' + focusRect.left + ',' + focusRect.top + ',' + focusRect.right + ',' + focusRect.bottom);\n"
                        + "\t\tvar scrollValue = 0;\n"
                        + "\t\tif (focusRect.top >= 0) {\n"
                        + "\t\t\tvar minRequireHeight = focusRect.bottom + inputTopBottomMargin;\n"
                        + "\t\t\tmyLog('minRequireHeight=' + minRequireHeight);\n"
                        + "\t\t\tif (viewVisibleHeight >= minRequireHeight) {\n"
                        + "\t\t\t\tmyLog('input visible, no need to scroll');\n"
                        + "\t\t\t\treturn;\n"
                        + "\t\t\t}\n"
                        + "\t\t\tscrollValue = minRequireHeight - viewVisibleHeight;\n"
                        + "\t\t} else {\n"
                        + "\t\t\tscrollValue = focusRect.top - inputTopBottomMargin;\n"
                        + "\t\t}\n"
                        + "\t\tmyLog('window.scrollBy:' + scrollValue);\n"
                        + "\t\tif (scrollValue != 0) {\n"
                        + "\t\t\twindow.scrollBy(0, scrollValue);\n"
                        + "\t\t}\n"
                        + "\t}\n"
                        + "\tif (show && viewHeight != viewVisibleHeight) {\n"
                        + "\t\tonSoftKeyboardShow();\n"
                        + "\t} else {\n"
                        + "\t\tcheckToRemovePlaceHolderDiv();\n"
                        + "\t}\n"
                        + "})("
                        + new StringBuffer("").append(event.isKeyboardShown()).append(",").append(event.getVisibleHeight()).toString()
                        + ");";
                // The script takes the keyboard-shown flag and the visible height in device pixels
                // and divides it by devicePixelRatio. It appends a 1px-wide placeholder div that
                // covers the hidden part and scrolls the focused INPUT or TEXTAREA into view with
                // a 10 px margin. For example, height 800 and visible 1000 at ratio 2.5 gives 400,
                // a placeholder of 400, and for an input bottom of 500 a scroll of 510 - 400 =
                // 110. When hidden, or when the heights match, it only removes the placeholder.
                TaskExecutor.postDelayed(0, new Runnable() {
                    @Override
                    public void run() {
                        // The task runs later, so the web view is checked again here because it
                        // may have been removed in the meantime.
                        if (webView != null) {
                            webView.loadUrlWithState(script, false);
                        }
                    }
                }, 500L);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Scroll events reach the listener only while this holder is attached;
        // onDetachedFromWindow unregisters the same instance.
        BrowserActivity.getInstance().getController().getEventBus().register(keyboardListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        BrowserActivity.getInstance().getController().getEventBus().unregister(keyboardListener);
    }

    @Override
    public void addView(View child) {
        // Null children are ignored, and children that are not KWebView are added normally.
        if (child == null) {
            return;
        }

        try {
            if (!(child instanceof KWebView)) {
                super.addView(child);
                return;
            }

            // Adding the current web view again while it is already a child does nothing.
            if (child == this.webView && indexOfChild(child) != -1) {
                return;
            }

            // The progress bar is inflated into this holder only for the first web view and is
            // subscribed to tab state changes through the tab controller.
            if (progressBar == null) {
                inflate(getContext(), R.layout.common_progress_bar, this);
                progressBar = (KProgressBar) findViewById(R.id.kprogress_bar);
                BrowserActivity.getInstance().getController().getTabController().addStateListener(progressBar);
            }
            // The old web view goes through the overridden removeView, so its listeners and the
            // reference are cleared before the new one is stored.
            if (this.webView != null) {
                removeView(this.webView);
            }
            this.webView = (KWebView) child;
            // Applies the current night-mode setting to the incoming view.
            this.webView.setActive(BrowserSettingsModel.getInstance().isNightMode(), true);
            this.webView.setOnCreateContextMenuListener(this);
            this.webView.setOnLongClickListener(this);
            // Required because a view that still has a parent cannot be added to another
            // ViewGroup.
            this.detachFromParent(this.webView);
            super.addView(this.webView);
            this.webView.setFocus();
            // Raising the bar last keeps it drawn above the web view just added.
            this.progressBar.bringToFront();
        } catch (Exception e) {
            DebugLog.log("KAndroidWebViewHolder", e.toString());
        }
    }

    /**
     * Removes the view from whichever ViewGroup holds it; null views and views with no parent are
     * left as they are.
     */
    private void detachFromParent(View child) {
        if (child != null) {
            ViewParent vp = child.getParent();
            if (vp != null) {
                if (vp instanceof ViewGroup) {
                    ((ViewGroup) vp).removeView(child);
                }
            }
        }
    }

    @Override
    public void removeView(View view) {
        // For the hosted web view, the listeners on the inner view returned by getWebView are
        // cleared and the reference is dropped before the normal removal.
        if (view == this.webView) {
            View originWebView = this.webView.getWebView();
            originWebView.setOnCreateContextMenuListener(null);
            originWebView.setOnLongClickListener(null);
            this.webView = null;
        }
        super.removeView(view);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // With force false an existing cached hit result is reused; nothing is shown when the
        // result is missing or its type is rejected.
        if (canShowContextMenu(false))
            BrowserActivity.getInstance().getController().onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Applies only to pages the Facebook helper recognises and to hit type 7. It stores the
     * pressed view in the hit result and passes the hit extra to the helper's lookup script, and
     * returning true skips the generic menu. hitTestResult is non-null here because onLongClick
     * calls canShowContextMenu(true) first.
     */
    private boolean handleLongClickImage(View view) {
        if (webView == null || TextUtils.isEmpty(webView.getUrl())) {
            return false;
        }
        if (FacebookImageHelper.isFacebookUrl(this.webView.getUrl())) {
            if (7 == hitTestResult.getType()) {
                hitTestResult.setView(view);
                FacebookImageHelper.loadImageLookupScript(webView, hitTestResult.getExtra());
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the cached result's type with 8 and its extra with the given text; this throws if
     * no result is cached, which openContextMenu catches.
     */
    private void storeHitText(String hitText) {
        hitTestResult.setTypeAndExtra(8, hitText);
    }

    /**
     * Opens the context menu again on the view stored by handleLongClickImage. With non-empty
     * text, the cached result first becomes type 8 carrying that text. Any exception, including
     * one from a null hitText, is caught and printed.
     */
    public void openContextMenu(String hitText) {
        try {

            if (hitText.isEmpty()) {
                if (hitTestResult != null && hitTestResult.getView() != null) {
                    View v = hitTestResult.getView();
                    v.showContextMenu();
                }
            } else {
                storeHitText(hitText);

                if (hitTestResult != null && hitTestResult.getView() != null) {
                    hitTestResult.getView().showContextMenu();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (!canShowContextMenu(true)) {
            return false;
        }
        // canShowContextMenu(true) has just confirmed that webView and a fresh hitTestResult are
        // non-null.
        webView.setLongClickUrl(webView.getUrl());

        if (handleLongClickImage(view)) {
            return true;
        }
        // Showing the menu on the pressed view calls back into onCreateContextMenu, which reuses
        // the hit result just cached.
        view.showContextMenu();
        return true;
    }

    @Override
    public Object getTag(int key) {
        // This fixed key returns the cached hit test result through the view tag API, and every
        // other key falls through to normal tag storage.
        if (0x7FF00001 == key) {
            return hitTestResult;
        } else {
            return super.getTag(key);
        }
    }

    private boolean canShowContextMenu(boolean force) {
        if (webView == null) {
            return false;
        }
        // force refetches from the web view; otherwise only a missing cached result is fetched.
        if (force || hitTestResult == null) {
            hitTestResult = webView.getHitTestResult();
        }
        if (hitTestResult == null) {
            return false;
        }
        int hitType = hitTestResult.getType();
        // Types 9 and 0 suppress the menu and any other type allows it, so a cached type 7, for
        // example, returns true.
        if (hitType == 9 || hitType == 0) {
            return false;
        }
        return true;
    }

    public AbstractKWebView.HitTestResult getHitTestResult() {
        return hitTestResult;
    }

}
