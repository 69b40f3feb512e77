/*
 * Checks three prompts that can appear over a loaded page: the rating prompt reached through the
 * blocked-ad counter, the community-group prompt, and the downloader offer on a page download.
 * Before each test, the prompt's last-shown time is cleared and example.com is loaded. Each test
 * triggers its prompt, presses the prompt's button, and expects the dialog to close and an
 * activity start, read from the application shadow.
 */
package com.galvano.browser.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.MainController;
import com.galvano.browser.ui.smart.widget.FiveStarDialog;
import com.galvano.browser.utils.CommonPreferences;

import kk.cc.antivirus.privatebrowsing.customadblock.CustomAdBlockInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The rate, community-group and downloader prompts over the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {

    /**
     * A fresh activity for each test, with a page already loaded by startOnAPage.
     */
    private BrowserActivity activity;

    @Before
    public void startOnAPage() {
        // One prompt a day at most; the store outlives a test, so the last show is forgotten.
        CommonPreferences.getInstance(RuntimeEnvironment.getApplication()).setLong("five_star_or_fb_dialog_last_time", 0L);
        activity = Screen.start();
        Screen.submit(activity, "example.com");
    }

    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theHundredthBlockedAdBringsTheFiveStarPrompt() {
        // 99 plus the single matched hide below makes the 100th blocked element, which brings the
        // rating prompt.
        CommonPreferences.getInstance(activity).updateFiveStarAdBlockNum(99);
        // The interface is fetched from the web view shadow by the name registered for page
        // script, so the call runs the code a page would reach.
        CustomAdBlockInterface page = (CustomAdBlockInterface) shadowOf(activity.getController()
                .getCurrentTab().getWebView().getWebView()).getJavascriptInterface("customAdblock");
        page.onElementHideMatched("http://example.com", 1);
        Screen.frames(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.five_start_guide_rate_5_star).performClick();
        assertFalse(dialog.isShowing());
        // The rate button closes the dialog and starts a VIEW intent; the intent's target is not
        // checked.
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
    }

    @Test
    public void communityGroupPromptOpensTheGroup() {
        // The counter is set before the dialog is built, and the title is then expected to carry a
        // number.
        CommonPreferences.getInstance(activity).updateFiveStarAdBlockNum(37);
        assertTrue(new FiveStarDialog(activity, FiveStarDialog.DialogType.FB_TYPE_ADBLOCK).showDialog(false));
        Dialog dialog = ShadowDialog.getLatestDialog();
        String title = ((TextView) dialog.findViewById(R.id.facebook_title_view)).getText().toString();
        // The pattern accepts a title with exactly one run of digits, anywhere in it.
        assertTrue(title, title.matches("\\D*\\d+\\D*"));
        dialog.findViewById(R.id.facebook_go_btn_view).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(nextStarted().getDataString().contains("facebook.com/groups/"));
    }

    @Test
    public void aPageDownloadWithoutTheDownloaderOffersIt() {
        // The download listener is called directly with a 1000-byte zip attachment. With no
        // downloader present, the offer dialog opens.
        shadowOf(activity.getController().getCurrentTab().getWebView().getWebView()).getDownloadListener()
                .onDownloadStart("http://example.com/file.zip", "ua", "attachment; filename=file.zip", "application/zip", 1000L);
        Screen.frames(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.open_downloader_go).performClick();
        assertFalse(dialog.isShowing());
        // The URI form of the started intent must name the downloader package held in
        // MainController.
        assertTrue(nextStarted().toUri(0).contains(MainController.downloaderPackage));
    }
}
