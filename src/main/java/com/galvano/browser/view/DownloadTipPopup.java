/*
 * Shows a small popup at the address bar that either offers a video download (type 1) or explains
 * that video download is blocked (any other type). The PopupWindow is built on the first show and
 * reused, so view visibilities carry over between calls, while click and dismiss listeners are set
 * again on each show. A Handler delays dismissal through message 0, and whether that message is
 * pending decides which dismissal DownloadTracker is told about.
 */
package com.galvano.browser.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.stats.DownloadTracker;
import com.galvano.browser.ui.widget.ToastUtils;
import com.galvano.browser.utils.CommonPreferences;
import com.galvano.browser.utils.DensityUtils;
import com.galvano.browser.view.impl.AddressBar;

public class DownloadTipPopup {

	private AddressBar addressBar;
	private PopupWindow popupWindow;
	private final Context context;
	private final LayoutInflater inflater;
	private TextView tipText;
	
	public DownloadTipPopup(AddressBar addressBar) {
		this.addressBar = addressBar;
		this.context = this.addressBar.getContext();
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public boolean show(View anchor, final int type,
            final AddressBar.OnPreDownloadTipsClickListener listener) {
	    if(this.popupWindow == null){
	        this.popupWindow = AddressBar.createPopupWindow(inflater, context, R.layout.addressbar_download_tip, R.style.menushow);
	    }

	    final View contentView = this.popupWindow.getContentView();
	    
	    // The listeners capture this call's type and listener, replacing those of any earlier
	    // show.
	    contentView.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            DownloadTracker.report(DownloadTracker.TIP_CLICKED);
	            dismiss();

	            // A tap on the blocked tip only closes it and hides the policy text, so the next
	            // blocked show displays the popup instead of toggling it off; the listener is not
	            // called.
	            if (type == 2) {
	                contentView.findViewById(R.id.video_due_to_policy).setVisibility(View.GONE);
	                return;
	            }
	            // The zero-delay message lets the handler hide the policy text after this click;
	            // with the popup already dismissed, it skips the auto-dismiss report.
	            scheduleDismiss(0L);
	            listener.onTipsClick();
	        }
	    });

	    this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
	        @Override
	        public void onDismiss() {
	            // A pending message 0 means a timed dismissal was still scheduled, so this close
	            // counts as an early dismissal.
	            if (dismissHandler.hasMessages(0)) {
	                DownloadTracker.report(DownloadTracker.TIP_DISMISSED);
	            }
	        }
	    });

	    if (type == 1) {
	        contentView.findViewById(R.id.video_icon).setVisibility(View.VISIBLE);
	        contentView.findViewById(R.id.video_icon_ban).setVisibility(View.GONE);
	        contentView.findViewById(R.id.video_due_to_policy).setVisibility(View.GONE);
	        contentView.findViewById(R.id.video_tip_info).setVisibility(View.VISIBLE);
	        contentView.findViewById(R.id.video_info).setVisibility(View.VISIBLE);
	        contentView.findViewById(R.id.video_tip_close).setVisibility(View.VISIBLE);
	        contentView.findViewById(R.id.video_tip_close).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                dismiss();
	                DownloadTracker.report(DownloadTracker.VIDEO_TIP_CLOSED);
	                int closeTimes = CommonPreferences.getInstance(context).getClickCloseDownloadVideoTipTimes();
	                // The close count is capped at one: the first close, 0 to 1, turns the video
	                // tip setting off and shows a toast; once the stored count is 1, further
	                // closes change nothing.
	                if (closeTimes < 1) {
	                    closeTimes++;
	                    CommonPreferences.getInstance(context).setCloseDownloadVideoTipTimes(closeTimes);
	                    if (closeTimes >= 1) {
	                    	BrowserSettingsModel.getInstance().setDownloadVideoTip(false);
	                        ToastUtils.showShort(context, R.string.download_video_tip_off);
	                    }
	                }
	            }
	        });
	        this.tipText = (TextView) contentView.findViewById(R.id.video_info);
	    } else {
	        View dueToPolicy = contentView.findViewById(R.id.video_due_to_policy);
	        // A second blocked show while the policy text is visible acts as a toggle, closing the
	        // popup and returning before any positioning.
	        if (dueToPolicy.getVisibility() == View.VISIBLE) {
	            dueToPolicy.setVisibility(View.GONE);
	            dismiss();
	            return true;
	        }
	        contentView.findViewById(R.id.video_icon_ban).setVisibility(View.VISIBLE);
	        contentView.findViewById(R.id.video_icon).setVisibility(View.GONE);
	        dueToPolicy.setVisibility(View.VISIBLE);
	        contentView.findViewById(R.id.video_tip_info).setVisibility(View.GONE);
	        contentView.findViewById(R.id.video_info).setVisibility(View.GONE);
	        contentView.findViewById(R.id.video_tip_close).setVisibility(View.GONE);
	    }

	    int[] location;
	    try {
	        contentView.measure(-2, -2);
	        location = new int[2];
	        anchor.getLocationInWindow(location);
	        // Aligns the popup's right edge with the anchor's and overlaps the anchor's bottom by
	        // 10 dp; an anchor at x=100 and 300 wide with content 250 wide gives x = 100 + 300 -
	        // 250 = 150.
	        location[0] += anchor.getMeasuredWidth() - contentView.getMeasuredWidth();
	        location[1] += anchor.getMeasuredHeight() - DensityUtils.dpToPx(10.0F);
	        this.popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], location[1]);
	        this.popupWindow.showAsDropDown(anchor);
	    } catch (Exception e) {
	    }

	    return true;
	}

	public void dismiss() {
		if (popupWindow != null && popupWindow.isShowing()) {
			// Nothing is dismissed while the browser activity is finishing, and an
			// IllegalArgumentException from the dismiss is printed and ignored.
			if (!BrowserActivity.getInstance().isFinishing()) {
				try {
					this.popupWindow.dismiss();
				} catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
			}
		}
	}

	/**
	 * tipText is only assigned by show with type 1, so this needs such a show first.
	 */
	public void setTipText(String text) {
		this.tipText.setText(text);
	}
	
	/**
	 * Removing pending message 0 first keeps only the newest timer.
	 */
	public void scheduleDismiss(long delayTime) {
		dismissHandler.removeMessages(0);
		dismissHandler.sendEmptyMessageDelayed(0, delayTime);
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds this popup. It reads
	 * popupWindow directly, so a message must only arrive after show has created it.
	 */
	private Handler dismissHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isShowing()) {
				DownloadTracker.report(DownloadTracker.TIP_AUTO_DISMISSED);
			}
			dismiss();
			popupWindow.getContentView().findViewById(R.id.video_due_to_policy).setVisibility(View.GONE);
		}
	};

	public boolean isShowing() {
		if (popupWindow != null) {
			return popupWindow.isShowing();
		}
		return false;
	}
}
