/*
 * Shows a modal prompt on the current BrowserActivity with a go button and a close control. The go
 * button launches the app whose package is MainController.downloaderPackage. The constructor
 * builds a SmartDialog only when BrowserActivity.getInstance() is non-null. It inflates the
 * layout, adds a zero-size view that dismisses the dialog on rotation, and wires both controls to
 * onClick. show() checks that the activity is alive before displaying the dialog. dismissDialog()
 * closes it, and both keep the static shown flag current.
 */
package com.galvano.browser.ui.smart.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.MainController;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.utils.AppUtils;
import com.galvano.browser.utils.CommonPreferences;

public class OpenDownloaderDialog implements View.OnClickListener {

	private Context context;
	private SmartDialog dialog;

	private View closeView;
	private Button goButton;

	private int orientation;

	/**
	 * Static flag shared by every instance: set to true when show() displays a dialog and back to
	 * false in dismissDialog().
	 */
	public static boolean shown = false;

	public OpenDownloaderDialog(Context context) {
		this.context = context;
		// Orientation at construction time; the watcher view below compares each later
		// configuration against this value.
		orientation = this.context.getResources().getConfiguration().orientation;
		if (null != BrowserActivity.getInstance()) {
			dialog = new SmartDialog(BrowserActivity.getInstance());
		}
		// With no BrowserActivity instance the constructor stops here and leaves dialog and both
		// views null. show() then returns false and dismissDialog() does nothing, because both
		// test dialog for null.
		if (null == dialog) {
			return;
		}
		Window window = dialog.getWindow();
		View windowView = LayoutInflater.from(context).inflate(R.layout.dialog_open_downloader_view, null);
		dialog.setContentView(windowView);
		// Invisible child view that dismisses the dialog when the orientation changes
		FrameLayout.LayoutParams orientationParams = new FrameLayout.LayoutParams(0, 0, Gravity.CENTER);
		((ViewGroup) windowView).addView(new View(context) {
			@Override
			protected void onConfigurationChanged(Configuration newConfig) {
				super.onConfigurationChanged(newConfig);
				// Only a change away from the constructor's orientation dismisses the dialog;
				// other configuration changes leave it open.
				if (newConfig.orientation != orientation) {
					dismissDialog();
				}
			}
		}, orientationParams);

		// Looked up through the dialog window because the inflated layout is only attached there
		// after setContentView.
		closeView = window.findViewById(R.id.open_downloader_close_view);
		goButton = (Button) window.findViewById(R.id.open_downloader_go);

		closeView.setOnClickListener(this);
		goButton.setOnClickListener(this);
	}

	/**
	 * Returns true only when this call actually displays the dialog. It returns false if there is
	 * no activity, the activity is finishing, the lookup throws, dialog is null, or it is already
	 * showing.
	 */
	public boolean show() {
		try {
			Activity activity = null;
			if (null != BrowserActivity.getInstance()) {
				activity = BrowserActivity.getInstance();
			}
			if (activity == null || activity.isFinishing()) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} catch (Error e) {
			e.printStackTrace();
			return false;
		}
		if (null != dialog && !dialog.isShowing()) {
			// Touches outside do not cancel the prompt, so only the two controls or a rotation
			// close it.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			shown = true;
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		CommonPreferences.getInstance(context);
		switch (id) {
		case R.id.open_downloader_go:
			dismissDialog();
			AppUtils.launchApp(context, MainController.downloaderPackage);
			break;
		case R.id.open_downloader_close_view:
			dismissDialog();
			break;
		default:
			break;
		}
	}

	private boolean isDialogShowing() {
		return null != dialog && dialog.isShowing();
	}

	/**
	 * Does nothing unless the dialog is showing, so repeated calls or a null dialog are harmless
	 * and shown is cleared once.
	 */
	public void dismissDialog() {
		if (isDialogShowing()) {
			shown = false;
			dialog.dismiss();
		}
	}

}
