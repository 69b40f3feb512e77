/*
 * A Dialog that sets its content view in onCreate and widens its window to the screen width minus
 * a margin on each side. show runs only if forceShow is set or the stored context is an Activity
 * that is not finishing. Exceptions thrown by show or dismiss are swallowed.
 */
package com.galvano.browser.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.galvano.browser.utils.DensityUtils;

public class ShowDialog extends Dialog {

    private boolean cancelable = false;
    private View contentView;
    private Context context;
    private boolean forceShow = false;
    private int screenMargin = 0;
    private Window window;

    /**
     * The width is always applied, but the height only when positive, so 0 keeps the current
     * height. Before onCreate stores the window, this does nothing.
     */
    public void setWindowSize(int width, int height) {
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = width;
            if (height > 0) {
                params.height = height;
            }
            window.setAttributes(params);
        }
    }

    protected ShowDialog() {
        super(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // contentView has to be set before the dialog is created. The window is stored here so
        // setWindowSize can use it.
        setContentView(contentView);
        window = getWindow();
        try {
            // Leaves screenMargin, passed through dpToPx, on each side. With 1080 px and a 32 px
            // margin, the width is 1016.
            int width = DensityUtils.getScreenWidth() - DensityUtils.dpToPx(this.screenMargin) * 2;
            setWindowSize(width, 0);
        } catch (Exception e) {
            // window size stays unchanged
        }

        // When not cancelable, a touch outside the dialog does not dismiss it.
        if (!cancelable) {
            setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void show() {
        if (!forceShow && !isContextAlive()) {
            return;
        }
        try {
            super.show();
        } catch (Exception e) {
        }
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {

        }
    }

    /**
     * A null context, or any context that is not an Activity, counts as not alive.
     */
    private boolean isContextAlive() {
        if (context != null && context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing();
        }

        return false;
    }
}
