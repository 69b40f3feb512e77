/*
 * Collects a problem description and a contact address, then passes them with device and page
 * details to FeedbackUploader. setUp binds the views, shows the keyboard on the email box and
 * attaches two text watchers that keep the submit button's colour and the clear-email icon in step
 * with whether each box has text. onClick rejects an empty description with a toast. Otherwise
 * submitFeedback combines the app and device values from getFeedInfo with the user's text and the
 * current page title and domain, starts the upload, leaves the screen and confirms with a toast.
 * The content box height and a bottom margin follow the orientation through
 * adjustLayoutForOrientation.
 */
package com.galvano.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.env.AppEnvUtils;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.screen.FeedbackUploader;
import com.galvano.browser.stats.SettingStats;
import com.galvano.browser.utils.DensityUtils;
import com.galvano.browser.view.AddressInputEditText;

/**
 * {@link FeedbackView} is the screen in the browser's settings for composing
 * feedback. The feedback that is sent contains the email address and content
 * entered by the user, the title and domain of the current web page, and
 * information about the app and the device.
 */
public class FeedbackView extends ToolkitContentView implements View.OnClickListener {
    /**
     * feedback input box which contain problem description
     */
    private AddressInputEditText contentInput;
    /**
     * feedback input box which contain email address
     */
    private AddressInputEditText emailInput;
    /**
     * button that submits feedback
     */
    private Button submitButton;

    /**
     * Icon that empties the email box; the email text watcher drives its visibility.
     */
    private ImageView clearEmailButton;
    /**
     * text view whose bottom margin follows the screen orientation.
     */
    private TextView submitCommentView;

    public FeedbackView(Context context) {
        super(context);
    }

    public FeedbackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedbackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Records whether the submit button currently has the enabled colour, so the content watcher
     * repaints only when the box flips between empty and non-empty. It affects colour only;
     * onClick checks the text itself rather than this flag.
     */
    private boolean submitEnabled = false;
    /**
     * Mirrors whether the email box has text, so the clear icon's visibility is set only when that
     * state flips.
     */
    private boolean emailHasText = false;

    @Override
    public void setTitle(Activity activity) {
        activity.setTitle(R.string.setting_feedback_title);
    }

    /**
     * Set up {@link FeedbackView} and restore selection for email and feedback
     * input box.
     */
    @Override
    public void setUp() {
        emailInput = (AddressInputEditText) findViewById(R.id.feedback_email);
        contentInput = (AddressInputEditText) findViewById(R.id.feedback_content);
        submitButton = (Button) findViewById(R.id.feedback_submit);
        clearEmailButton = (ImageView) findViewById(R.id.feedback_email_clear_input);
        submitCommentView = (TextView) findViewById(R.id.feedback_submit_comment);

        submitButton.setOnClickListener(this);
        clearEmailButton.setOnClickListener(this);
        contentInput.setHint(Html.fromHtml(getResources().getString(R.string.feedback_comment_hint)));
        emailInput.showKeyboard();

        contentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                
            }
            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                // Example: typing the first character goes from empty with the flag false to
                // non-empty, so the second branch paints the enable colour. Deleting the last
                // character takes the first branch back. Edits that keep the box non-empty change
                // nothing.
                if (submitEnabled && TextUtils.isEmpty(contentInput.getText())) {
                    submitButton.setBackgroundColor(getResources().getColor(R.color.feedback_submit_disable));
                    submitEnabled = false;
                } else if (!submitEnabled && !TextUtils.isEmpty(contentInput.getText())) {
                    submitButton.setBackgroundColor(getResources().getColor(R.color.feedback_submit_enable));
                    submitEnabled = true;
                }
            }
        });

        emailInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {

            }
            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                // Same two-state pattern, toggling the icon between INVISIBLE, which keeps its
                // layout space, and VISIBLE.
                if (emailHasText && TextUtils.isEmpty(emailInput.getText())) {
                    clearEmailButton.setVisibility(View.INVISIBLE);
                    emailHasText = false;
                } else if (!emailHasText && !TextUtils.isEmpty(emailInput.getText())) {
                    clearEmailButton.setVisibility(View.VISIBLE);
                    emailHasText = true;
                }

            }
        });
        // Puts the cursor at the end of any text already in either box.
        restoreSelection();
        // Only landscape is adjusted at setup; in portrait the sizes from the layout stay until
        // onConfigurationChanged calls adjustLayoutForOrientation.
        if (getResources().getConfiguration() != null) {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                adjustLayoutForOrientation(orientation);
            }
        }
        SettingStats.reportCategory(8);
    }
    
    @Override
    public void onBackNavigate() {
    	super.onBackNavigate();
    }

    private void restoreSelection() {
        emailInput.setSelection(emailInput.getText().length());
        contentInput.setSelection(contentInput.getText().length());
    }

    @Override
    public void release() {
        // Hides the email keyboard first, then clears the focus-change listeners on both input
        // boxes.
        clearEmailFocus();
        emailInput.setOnFocusChangeListener(null);
        contentInput.setOnFocusChangeListener(null);
    }

    /**
     * Retrieve the web title which user currently browsing.
     * 
     * @return The current web page's title which user currently browsing.
     */
    private String getWebTitle() {
        String title = "";
        if (BrowserActivity.getInstance() != null && BrowserActivity.getInstance().getController() != null) {
            title = BrowserActivity.getInstance().getController().getCurrentTitle();
        }
        // Turns a null or empty title from the controller into an empty string; with the default
        // above, the result is never null.
        return TextUtils.isEmpty(title) ? "" : title;
    }

    /**
     * Retrieve the web domain which user currently browsing.
     * 
     * @return The domain of web page which user currently browsing.
     */
    private String getWebDomain() {
        String url = "";
        if (BrowserActivity.getInstance() != null && BrowserActivity.getInstance().getController() != null) {
            url = BrowserActivity.getInstance().getController().getCurrentDomain();
        }
        // Same null-to-empty rule as getWebTitle, applied to the domain.
        return TextUtils.isEmpty(url) ? "" : url;
    }
    
    /**
     * Fills only the app and device fields from AppEnvUtils; submitFeedback adds the user text and
     * page fields afterwards. Network operator and phone type are read through the view's context.
     */
    private FeedbackUploader.FeedbackInfo getFeedInfo() {
        FeedbackUploader.FeedbackInfo feedbackInfo = new FeedbackUploader.FeedbackInfo();
        feedbackInfo.version = AppEnvUtils.getVersionName();
        feedbackInfo.systemLanguage = AppEnvUtils.getLocale();
        feedbackInfo.model = AppEnvUtils.getDeviceModel();
        feedbackInfo.rom = AppEnvUtils.getBuildDisplay();
        feedbackInfo.buildFingerprint = AppEnvUtils.getBuildFingerprint();
        feedbackInfo.systemVersion = AppEnvUtils.getOsVersion();
        feedbackInfo.networkName = AppEnvUtils.getNetworkOperator2(mContext);
        feedbackInfo.phoneType = AppEnvUtils.getPhoneTypeName(mContext);
        feedbackInfo.uuid = AppEnvUtils.getAndroidId();
        return feedbackInfo;
    }
    
    /**
     * Sets the content box height and the comment view's bottom margin from dp values converted by
     * DensityUtils: 100 and 6 in landscape, 189 and 16 for any other orientation. The casts
     * require the content box to sit in a LinearLayout and the comment view in a RelativeLayout.
     */
    private void adjustLayoutForOrientation(int orientation) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) contentInput.getLayoutParams();
        RelativeLayout.LayoutParams submitParams = (RelativeLayout.LayoutParams) submitCommentView.getLayoutParams();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams.height = DensityUtils.dpToPx(100.0F);
            submitParams.bottomMargin = DensityUtils.dpToPx(6.0F);
        } else {
            layoutParams.height = DensityUtils.dpToPx(189.0F);
            submitParams.bottomMargin = DensityUtils.dpToPx(16.0F);
        }
        // Assigning the parameters back makes both views lay out again with the new sizes.
        contentInput.setLayoutParams(layoutParams);
        submitCommentView.setLayoutParams(submitParams);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Both orientations are handled here, so rotating back to portrait restores the portrait
        // sizes.
        adjustLayoutForOrientation(newConfig.orientation);
    }

    /**
     * Handles the submit and clear-email buttons.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.feedback_submit:
        	// Only the description is required; an empty email box still allows sending.
        	if (TextUtils.isEmpty(contentInput.getText())) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.feedback_send_empty_tips), Toast.LENGTH_SHORT).show();
                break;
            }
        	// Hides the keyboard before submitFeedback leaves the screen.
        	clearEmailFocus();
            submitFeedback();
        	break;
        case R.id.feedback_email_clear_input:
            emailInput.setText("");
            break;
        }
    }
    
    private void submitFeedback() {
        FeedbackUploader.FeedbackInfo feedbackInfo = getFeedInfo();
        // The contact is sent exactly as typed, with no format check, and may be empty.
        feedbackInfo.contact = emailInput.getText().toString();
        feedbackInfo.content = contentInput.getText().toString();
        feedbackInfo.title = getWebTitle();
        feedbackInfo.domain = getWebDomain();
        // Passes null as the second upload argument. The next line casts the view's context to an
        // Activity and goes back through it, so that context must be an Activity.
        FeedbackUploader.upload(feedbackInfo, null);
        ((Activity)mContext).onBackPressed();
        Toast.makeText(mContext, mContext.getResources().getString(R.string.feedback_send_ok_tips), Toast.LENGTH_SHORT).show();
    }

    /**
     * Hides the keyboard of the email input box, if the box exists.
     */
    private void clearEmailFocus() {
        // The null check lets this run before setUp has bound the email box.
        if (emailInput != null) {
            emailInput.hideKeyboard();
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch that reaches this view, so touches on its empty
        // areas are not handed on to the parent.
        return true;
    }
}
