/*
 * Opens a page before each test, then calls the WebView and chrome clients the program installed,
 * as the engine would, and checks each request. A JavaScript alert is left to the engine, and HTTP
 * auth passes on the typed credentials. Pop-ups open only with a user gesture, geolocation is
 * answered through a bottom bar, and form resubmission sends one of two messages. A file input
 * starts a chooser whose result reaches the page. Messages the program sends back reach a
 * main-looper handler that records their what codes in sent. The FileChooserResult shadow turns a
 * chooser result into the page's URI array.
 */
package com.galvano.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.core.glue.KWebView;
import com.galvano.browser.screen.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The page's dialogs: each request from the engine reaches its dialog or bar, and the answer goes back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineWebViewShadow.class, EngineWebViewShadow.FileChooserResult.class})
public class PageDialogsTest {
    private MainController controller;
    private KWebView page;
    private WebView view;
    private WebViewClient client;
    private WebChromeClient chrome;
    // The what codes of messages delivered to target, in order; tests compare it to see which
    // message the program sent.
    private final List<Integer> sent = new ArrayList<>();
    // Handler on the main looper, so a message is recorded only once that looper runs.
    private final Handler target = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            sent.add(msg.what);
        }
    };

    @Before
    public void openPage() {
        // Every test gets a fresh screen and page, with the clients the program set on that page's
        // view.
        controller = Screen.start().getController();
        view = Engine.open(controller, "http://dialogs.example/", "Dialogs");
        page = controller.getTabController().getCurrentWebView();
        client = Engine.shadow(view).getWebViewClient();
        chrome = Engine.shadow(view).getWebChromeClient();
    }

    @Test
    public void alertIsTheEnginesOwnAndHttpAuthOkProceedsWithTheTypedCredentials() {
        JsResult alert = new JsResult(null);
        // False tells the engine the program did not handle the alert, so the engine shows its own
        // dialog.
        assertFalse(chrome.onJsAlert(view, "http://dialogs.example/", "hello", alert));

        final String[] credentials = new String[2];
        // Records what proceed receives; the dialog's OK must call it with the two typed fields.
        client.onReceivedHttpAuthRequest(view, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                credentials[0] = username;
                credentials[1] = password;
            }
        }, "auth.example", "members");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.edittext1)).setText("ann");
        ((EditText) dialog.findViewById(R.id.edittext2)).setText("secret");
        // The left confirm button is OK; it proceeds with the typed user name and password.
        dialog.findViewById(R.id.dialog_confirm_left).performClick();

        assertEquals("ann", credentials[0]);
        assertEquals("secret", credentials[1]);
    }

    @Test
    public void popupIsBlockedWithoutAGestureAndOpensInANewTabWithOne() {
        // The transport carries the new window's view back through the message's object.
        WebView.WebViewTransport transport = view.new WebViewTransport();
        int tabs = controller.getTabController().getTabCount();
        // Pop-ups are blocked by default (no setting lets them through): no dialog, no window.
        assertFalse(chrome.onCreateWindow(view, false, false, Message.obtain(target, 1, transport)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(tabs, controller.getTabController().getTabCount());

        // With a user gesture the window opens in a new tab, its WebView goes into the transport
        // and the message is sent.
        assertTrue(chrome.onCreateWindow(view, false, true, Message.obtain(target, 2, transport)));
        Screen.idle();

        assertEquals(tabs + 1, controller.getTabController().getTabCount());
        assertSame(controller.getTabController().getCurrentWebView().getWebView(), transport.getWebView());
        // Only message 2 arrived; the blocked pop-up's message was never sent.
        assertEquals(java.util.Arrays.asList(2), sent);
    }

    @Test
    public void geolocationBarAndFormResubmissionDialogSendTheAnswers() {
        final List<Object> answer = new ArrayList<>();
        // The callback records the origin and the allow flag the bar passes on.
        chrome.onGeolocationPermissionsShowPrompt("http://dialogs.example/", new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answer.add(origin);
                answer.add(allow);
            }
        });
        ViewGroup bar = (ViewGroup) page.getBottomInfobarContainer().getChildAt(0);
        // The bar's last child is pressed.
        bar.getChildAt(bar.getChildCount() - 1).performClick(); // Allow
        assertEquals(java.util.Arrays.<Object>asList("http://dialogs.example/", true), answer);
        // Once answered, the bar is removed from its container.
        assertEquals(0, page.getBottomInfobarContainer().getChildCount());

        // The platform passes the don't-resend message first and the resend message second, so OK
        // has to send 11.
        client.onFormResubmission(view, Message.obtain(target, 10), Message.obtain(target, 11));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_doublebtn_left).performClick(); // OK
        Screen.idle();
        assertEquals(java.util.Arrays.asList(11), sent);
    }

    @Test
    public void fileInputStartsTheChooserAndThePickedFileReachesThePage() {
        final List<Uri[]> picked = new ArrayList<>();
        // True tells the engine the program will answer through the callback.
        assertTrue(chrome.onShowFileChooser(view, picked::add, chooserFor("image/*")));
        // The program wraps the params' intent in a chooser and starts it for a result.
        ShadowActivity.IntentForResult chooser = shadowOf(controller.getActivity()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The wrapped intent keeps the accepted type.
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // The chooser covers the screen until the file is picked.
        Screen.lifecycle.pause().stop();
        // The result arrives while the screen is stopped, as after a real chooser, and the screen
        // is then restarted and resumed.
        Uri file = Uri.parse("content://files.example/photo.jpg");
        shadowOf(controller.getActivity()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        Screen.lifecycle.restart().resume();
        assertEquals(1, picked.size());
        // The callback got exactly one answer, holding the picked file.
        assertArrayEquals(new Uri[]{file}, picked.get(0));
    }

    @Test
    public void videoChooserAnsweredOkWithoutAFileTellsThePageNothingWasPicked() {
        final List<Uri[]> picked = new ArrayList<>();
        assertTrue(chrome.onShowFileChooser(view, picked::add, chooserFor("video/*")));
        ShadowActivity.IntentForResult chooser = shadowOf(controller.getActivity()).getNextStartedActivityForResult();

        // OK without a data URI: the FileChooserResult shadow gives null.
        shadowOf(controller.getActivity()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        assertEquals(1, picked.size());
        // The callback still runs once, with null, so the page learns that nothing was picked.
        assertNull(picked.get(0));
    }

    // Minimal params for opening one file of the given type; createIntent gives a GET_CONTENT
    // intent for that type.
    private static WebChromeClient.FileChooserParams chooserFor(final String type) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{type}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(type); }
        };
    }
}
