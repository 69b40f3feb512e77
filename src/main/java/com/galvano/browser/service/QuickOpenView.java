/*
 * A floating bar added straight to the WindowManager at the bottom of the screen, showing a copied
 * URL with one control that opens it in BrowserActivity and one that closes it. The constructor
 * adds the window, wires touch and click handlers, registers a receiver for the home key, and arms
 * a dismiss timer using the copy-to-open duration preference. setData then stores the URL and
 * marks the bar showing, and onLayout fits the text to its width. dismiss acts only while showing
 * is set, so repeated calls are harmless. The timer, an outside touch, any key event, the home key
 * and both controls all lead to it.
 */
package com.galvano.browser.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.log.DebugLog;
import com.galvano.browser.android.preferences.AppPreferences;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.stats.WindowStats;
import com.galvano.browser.utils.ClipboardUtils;

public class QuickOpenView extends FrameLayout implements View.OnClickListener {
    private WindowManager windowManager;
    private View rootView;
    private ImageView  leftIcon;
    private TextView clipContent;
    private ImageView closeButton;
    private RelativeLayout clipBoardLayout;
    private DismissHandler dismissHandler;
    private int paddingTop=0;
    private String clipUrl;
    private boolean showing;
    private RelativeLayout leftLayout;
    private RelativeLayout rightLayout;
    private RelativeLayout centralLayout;


    public QuickOpenView(Context context) {
        super(context);
        initView();
    }

    private void initView(){
        try {
            windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // A system-level window type (from Android O the only one apps may add). Any failure in
            // this setup is only logged, which leaves the fields below null.
            params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
            // Touches outside the bar arrive as ACTION_OUTSIDE, and touches that miss the bar
            // reach the windows behind it.
            params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            params.format = PixelFormat.RGBA_8888;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            rootView = LayoutInflater.from(mContext).inflate(R.layout.layout_quick_open, this);
            windowManager.addView(this,params);
            rootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int  action= event.getAction();
                    switch (action){
                        // Each finger lift restarts the timer, so the bar stays up while it is
                        // being used. Returning false lets the touch continue to click handling.
                        case MotionEvent.ACTION_UP:
                            restartDismissTimer();
                            break;
                        case MotionEvent.ACTION_OUTSIDE: {
                            dismiss();
                            break;
                        }
                    }
                    return false;
                }
            });

            rootView.setFocusable(true);
            leftIcon = (ImageView) rootView.findViewById(R.id.img_left);
            clipContent = (TextView) rootView.findViewById(R.id.clip_content);
            closeButton = (ImageView) rootView.findViewById(R.id.img_close);
            clipBoardLayout = (RelativeLayout) rootView.findViewById(R.id.layout_clip_board);
            dismissHandler = new DismissHandler();
            // First arming of the timer; the bar disappears after the configured duration unless
            // it is touched again.
            dismissHandler.sendMessageDelayed(dismissHandler.obtainMessage(DismissHandler.MSG_DISMISS),AppPreferences.getInstance(mContext).getCopyToOpenDuration());

            IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            mContext.registerReceiver(homeKeyReceiver, filter);
            // This flag makes dismiss unregister the receiver once only; unregistering twice would
            // throw.
            receiverRegistered = true;

            leftLayout = (RelativeLayout) rootView.findViewById(R.id.layout_left_child);
            leftLayout.setOnClickListener(this);
            rightLayout = (RelativeLayout) rootView.findViewById(R.id.layout_right_child);
            rightLayout.setOnClickListener(this);
            centralLayout = (RelativeLayout) rootView.findViewById(R.id.layout_central_child);

        }catch (Exception e){
            DebugLog.log("CopyToOpen", e.toString());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Computed once, on the first layout: central layout top plus left icon height minus close
        // button height. For example, 20 + 48 - 36 gives 32 of top padding on the close button.
        if(paddingTop==0) {
            paddingTop = centralLayout.getTop() + leftIcon.getHeight() - closeButton.getHeight();
        }
        closeButton.setPadding(closeButton.getPaddingLeft(),paddingTop,closeButton.getPaddingRight(),0);
        // The URL is shortened with an ellipsis to the text view's current width on every layout,
        // so it fits after size changes.
        CharSequence ellipsize = TextUtils.ellipsize(clipUrl, clipContent.getPaint(), clipContent.getWidth(), TextUtils.TruncateAt.END);
        clipContent.setText(ellipsize.toString());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        dismiss();
        // The bar closes on any key, and the event is still passed on.
        return super.dispatchKeyEvent(event);
    }

    private boolean receiverRegistered = false;
    /**
     * ACTION_CLOSE_SYSTEM_DIALOGS carries a reason extra. Only the value marking the home key
     * dismisses the bar; other reasons are ignored.
     */
    private final BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        final String extraReasonKey = "reason";
        final String reasonHome = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(extraReasonKey);
                if (reason != null) {
                    if (reason.equals(reasonHome)) {
                        dismiss();
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The left control opens the URL and then closes the bar, while the right one only
            // closes it; each is reported with its own stats code.
            case  R.id.layout_left_child:
                openInBrowser();
                dismiss();
                WindowStats.reportWindow((byte) 7, (byte) 6, (byte) 0);
                break;
            case R.id.layout_right_child:
                dismiss();
                WindowStats.reportWindow((byte) 7, (byte) 4, (byte) 0);
                break;
        }
    }

    private void openInBrowser(){
        Intent intent = new Intent(mContext, BrowserActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(clipUrl));
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is not an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        ClipboardUtils.onUrlOpened(mContext);
    }


    public  void dismiss(){
        // Inflating with a parent returns that parent, so rootView is this view, the one added to
        // the window manager.
        if(rootView!=null && windowManager!=null && showing){
            windowManager.removeView(rootView);
            showing = false;
            if(receiverRegistered){
                receiverRegistered = false;
                mContext.unregisterReceiver(homeKeyReceiver);
            }
        }
    }

    /**
     * 设置复制的内容
     * @param clip
     */
    public void setData(String clip) {
       // When initView failed this layout is null, so nothing happens and showing stays false.
       if(clipBoardLayout!=null){
           clipUrl = clip;
           clipBoardLayout.setVisibility(View.VISIBLE);
           // The text is set in onLayout, so a reused bar needs a new layout pass.
           requestLayout();
           showing = true;
       }
    }


    public boolean isShowing(){
        return  showing;
    }


    /**
     * 重新计数关闭
     */
    public void restartDismissTimer() {
        // The pending dismiss is removed before rearming, so only one stays queued.
        dismissHandler.removeMessages(DismissHandler.MSG_DISMISS);
        dismissHandler.sendMessageDelayed(dismissHandler.obtainMessage(DismissHandler.MSG_DISMISS),AppPreferences.getInstance(mContext).getCopyToOpenDuration());
    }

    /**
     * Built with the no-argument constructor, so it handles messages on the looper of the thread
     * that created the view.
     */
    class DismissHandler extends Handler {
        private static final int MSG_DISMISS = 1;
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISMISS:
                    // A bar that was never given data, or is already dismissed, is left alone.
                    if (showing) {
                        dismiss();
                    }
                    break;

            }
        }
    }
}
