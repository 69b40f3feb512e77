/*
 * Checks how page downloads leave the browser. An audio download first shows a dialog; its left
 * button starts the downloader app, with the URL, cookie, MIME type, disposition, referring page
 * and size as extras. A download with no disposition still reaches the downloader. A video URL the
 * page loads is probed over a local server and makes the address bar's download button appear. The
 * downloader is installed in the shadow package manager before the page opens through Engine, so
 * that page's URL becomes the referer.
 */
package com.galvano.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.screen.Screen;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A download the page starts: audio asks download-or-play, and download hands it to the downloader app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineWebViewShadow.class)
public class DownloadTest {

    @Test
    public void audioDownloadAsksFirstThenGoesToTheDownloaderWithItsCookie() {
        WebView view = openMusicPageWithTheDownloaderInstalled();
        // Stored for the download URL so the intent can carry the session cookie to the
        // downloader.
        CookieManager.getInstance().setCookie("http://music.example/song.mp3", "sid=42");
        BrowserActivity activity = BrowserActivity.getInstance();

        Engine.shadow(view).getDownloadListener().onDownloadStart("http://music.example/song.mp3",
                "agent", "attachment; filename=song.mp3", "audio/mpeg", 1234L);
        // Nothing is started before the dialog is answered.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_doublebtn_left).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainController.downloaderPackage, intent.getComponent().getPackageName());
        assertEquals("http://music.example/song.mp3", intent.getStringExtra("url"));
        assertEquals("sid=42", intent.getStringExtra("cookies"));
        assertEquals("audio/mpeg", intent.getStringExtra("mime"));
        // The disposition arrives with the space after the semicolon removed.
        assertEquals("attachment;filename=song.mp3", intent.getStringExtra("disposition"));
        // The referer is the page that was open when the download began.
        assertEquals("http://music.example/list", intent.getStringExtra("referer"));
        assertEquals(1234L, intent.getLongExtra("size", 0));
    }

    @Test
    public void downloadWithoutContentDispositionStillGoesToTheDownloader() {
        WebView view = openMusicPageWithTheDownloaderInstalled();

        Engine.shadow(view).getDownloadListener().onDownloadStart("http://music.example/song.mp3",
                "agent", null, "audio/mpeg", 1234L);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_doublebtn_left).performClick();

        Intent intent = shadowOf(BrowserActivity.getInstance()).getNextStartedActivity();
        assertEquals("http://music.example/song.mp3", intent.getStringExtra("url"));
    }

    @Test
    public void aVideoThePageLoadsIsSniffedAndTheAddressBarOffersItsDownload() throws Exception {
        LocalServer server = new LocalServer();
        // Serves 20000 zero bytes typed as MP4, so the probe sees a video type.
        server.put("/clip.mp4", "video/mp4", new byte[20000]);
        String video = server.start() + "/clip.mp4";
        try {
            MainController controller = Screen.start().getController();
            WebView view = Engine.open(controller, "http://clips.example/", "Clips");
            View button = controller.getAddressBar().findViewById(R.id.address_bar_download);
            assertEquals(View.GONE, button.getVisibility());

            // Reports the video as a resource the page loaded, which starts the probe.
            Engine.shadow(view).getWebViewClient().onLoadResource(view, video);
            // Waits up to about 5 seconds, 250 rounds of 20 ms, running main-thread work each
            // round until the button shows.
            for (int i = 0; i < 250 && button.getVisibility() != View.VISIBLE; i++) {
                Thread.sleep(20);
                Screen.idle();
            }

            assertEquals(View.VISIBLE, button.getVisibility());
            // The probe uses HEAD, so it learns the type without fetching the body.
            assertEquals("HEAD", server.requests().get(0).method);
        } finally {
            // Stopped in finally so a failed check does not leave the server running.
            server.stop();
        }
    }

    private static WebView openMusicPageWithTheDownloaderInstalled() {
        MainController controller = Screen.start().getController();
        PackageInfo downloader = new PackageInfo();
        downloader.packageName = MainController.downloaderPackage;
        // The program looks the downloader up by package name, so the shadow package manager must
        // list it.
        shadowOf(controller.getContext2().getPackageManager()).installPackage(downloader);
        return Engine.open(controller, "http://music.example/list", "Music");
    }
}
