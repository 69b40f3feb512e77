/*
 * Checks the scripts the browser puts into pages and the calls those scripts make back, with
 * EngineWebViewShadow keeping every script in its scripts list and handing out the WebViewClient
 * and WebChromeClient so tests call them as the engine would. A script reaches native code through
 * onJsPrompt: call builds the JSON message naming the target object and function, and the returned
 * JsPromptResult carries the answer. Some tests serve files from a LocalServer, write a user-agent
 * rules file, or reset static fields by reflection because Robolectric keeps statics between
 * tests; forgetRules clears the user-agent rules after each test.
 */
package com.galvano.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.data_manage.provider.wabapp_icon.WebAppIconProvider;
import com.galvano.browser.env.AppEnvUtils;
import com.galvano.browser.float_video.FloatVideoHelper;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.model.impl.manager.UserAgentManager;
import com.galvano.browser.screen.Screen;
import com.galvano.browser.utils.ClipboardUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import localserver.LocalServer;

/** The browser's scripts in the page: the capture call reaches the tab's injection object, a site's own user agent, web-app icons, the flash prompt, translation and the floating video. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineWebViewShadow.class)
public class PageScriptsTest {
    /**
     * Class name the prompt messages use for the tab's injection object; call puts it in
     * class_name.
     */
    private static final String OBJECT = "com.galvano.browser.KInjectionJavaScriptObject";

    @After
    public void forgetRules() {
        // Rules read from a file in one test would otherwise stay in the singleton for the next.
        UserAgentManager.getInstance().setRules(null);
    }

    @Test
    public void captureScriptCallsBackThroughThePromptIntoTheTab() {
        MainController controller = Screen.start().getController();
        String url = "http://find.example/search?q=cats";
        controller.openInNewTab(url, false);
        Screen.idle();
        BrowserTab tab = controller.getTabController().getCurrentTab();
        WebView view = tab.getCurrentWebView().getWebView();
        EngineWebViewShadow engine = Engine.shadow(view);
        engine.getWebViewClient().onPageStarted(view, url, null);
        // A page start and 60% progress come before the capture script appears as the newest
        // recorded script.
        engine.getWebChromeClient().onProgressChanged(view, 60);

        // Only the newest script is read, the one injected after the progress call.
        String script = engine.scripts.get(engine.scripts.size() - 1);
        assertTrue(script.contains("\"function_name\": \"captureReady\""));
        // The script carries the same marker string that call passes as the prompt's default
        // value.
        assertTrue(script.contains("\"3.1415926535\""));
        // Translation is not ready until the page reports captureReady.
        assertFalse(tab.isTranslateReady());

        // The page has no such object, so the script falls back on prompt().
        JsPromptResult ready = prompt(engine.getWebChromeClient(), view, url, "captureReady");
        Screen.idle();
        // getResult is true only when the prompt was confirmed, so the tab took the call.
        assertTrue(ready.getResult());
        assertTrue(tab.isTranslateReady());

        // Prefetching needs the preload setting and a network; neither is there.
        assertEquals("{\"prefetch\": false}", prompt(engine.getWebChromeClient(), view, url, "prefetch").getStringResult());
        // The count answer comes back as 10 here.
        assertEquals("{\"count\": 10}", prompt(engine.getWebChromeClient(), view, url, "prefetchCount").getStringResult());
    }

    @Test
    public void aSiteWithItsOwnUserAgentGetsItAndOtherSitesGetTheDefaultBack() throws Exception {
        MainController controller = Screen.start().getController();
        // The rules file goes in the app's data directory under the name uas; its JSON gives the
        // host ua-rule.example the agent Desk/1.0.
        File rules = new File(ClipboardUtils.getDataDir(EngineController.getAppContext()), "uas");
        FileWriter out = new FileWriter(rules);
        out.write("{\"uas\":[{\"ua\":\"Desk/1.0\",\"us\":[{\"u\":\"ua-rule.example\"}]}]}");
        out.close();
        // The start has read the rules already; the next start reads them again, with the file.
        UserAgentManager.getInstance().reloadHostRules();

        // A subdomain of the rule's host, so the test expects the rule to match the host by
        // suffix.
        controller.openInNewTab("http://m.ua-rule.example/", false);
        Screen.idle();
        WebView view = controller.getTabController().getCurrentWebView().getWebView();
        // The browser appends its own token and version to a rule's agent.
        assertEquals("Desk/1.0 ABROWSERI/" + AppEnvUtils.getVersionName(), view.getSettings().getUserAgentString());

        // A second site in the same tab must lose the Desk/1.0 agent again.
        controller.loadUrl(new com.galvano.browser.entity.WebAddress("http://plain.example/"), 4, 1);
        Screen.idle();
        assertEquals("http://plain.example/", Engine.shadow(view).getLastLoadedUrl());
        assertFalse(view.getSettings().getUserAgentString().startsWith("Desk/1.0"));
        rules.delete();
    }

    @Test
    public void anIconThePageNamesIsFetchedAndKeptForItsHost() throws Exception {
        // A blank 64x64 PNG made in memory and served locally, so the icon fetch gets a real
        // image.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        LocalServer server = new LocalServer();
        server.put("/touch-icon.png", "image/png", png.toByteArray());
        // start returns the server's base URL, which the icon path is appended to.
        String icon = server.start() + "/touch-icon.png";
        try {
            MainController controller = Screen.start().getController();
            String url = "http://icons.example/";
            WebView view = Engine.open(controller, url, "Icons");

            // What the icon script (from the data updates) calls with the icon it found.
            JsPromptResult result = newResult();
            // This message names FaveIconJavaInterface rather than the injection object, and
            // carries the host the stored icon is then looked up by.
            assertTrue(Engine.shadow(view).getWebChromeClient().onJsPrompt(view, url,
                    "{\"class_name\": \"FaveIconJavaInterface\", \"params\": {\"function_name\": \"setIcon\", "
                            + "\"src\": \"" + icon + "\", \"sizes\": \"64x64\", \"type\": \"image/png\", \"density\": 1, "
                            + "\"name\": \"apple-touch-icon\", \"host\": \"icons.example\", \"url\": \"" + url + "\", "
                            + "\"title\": \"Icons\", \"run_at\": \"1\"}}", "3.1415926535", result));

            WebAppIconProvider.IconResult saved = null;
            // The icon is stored some time after the prompt returns, so the provider is polled up
            // to 100 times, 20 ms apart, about two seconds in all.
            for (int i = 0; i < 100 && saved == null; i++) {
                Thread.sleep(20);
                saved = storedIcon("icons.example");
            }
            // The title comes from the prompt message; the icon must have been fetched and stored
            // with it.
            assertEquals("Icons", saved.title);
            assertTrue(saved.icon != null);
        } finally {
            // Stopped in finally so a failing assert still stops the server.
            server.stop();
        }
    }

    @Test
    public void withoutAFlashPlayerTheFlashScriptComesWithThePromptAndAVideoItHandsOnFindsNoPlayerApp() {
        MainController controller = Screen.start().getController();
        // This download URL should appear as a string literal in the flash script.
        BrowserSettingsModel.getInstance().setFlashDownloadUrl("http://flash.example/player");
        String url = "http://flash.example/movie";
        controller.openInNewTab(url, false);
        Screen.idle();
        WebView view = controller.getTabController().getCurrentWebView().getWebView();
        EngineWebViewShadow engine = Engine.shadow(view);
        engine.getWebViewClient().onPageStarted(view, url, null);
        engine.getWebChromeClient().onProgressChanged(view, 60);
        // captureReady is sent first, and the flash script is expected as the newest script after
        // it.
        prompt(engine.getWebChromeClient(), view, url, "captureReady");
        Screen.idle();

        String script = engine.scripts.get(engine.scripts.size() - 1);
        // The script is a javascript: URL wrapping a function that is called with true, holding
        // the prompt text and download URL as strings.
        assertTrue(script.startsWith("javascript:(function (webkit)"));
        assertTrue(script.contains("\"" + controller.getActivity().getString(R.string.flashplay_plugindownload_prompt) + "\""));
        assertTrue(script.contains("\"http://flash.example/player\""));
        assertTrue(script.trim().endsWith("})(true);"));

        // The script's call for a video file the page names: no app here plays it.
        call(engine.getWebChromeClient(), view, url,
                "{\"function_name\": \"flvPlay\", \"src\": \"http://flash.example/clip.flv\", \"type\": \"\"}");
        // The failure shows as a toast with the no-video text.
        assertEquals(controller.getActivity().getString(R.string.flashplay_novideo_prompt), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTranslatedPageGetsTheScriptFromTheAssetsAgainOnTheNextPageUntilCancelled() throws Exception {
        MainController controller = Screen.start().getController();
        WebView view = Engine.open(controller, "http://lire.example/a", "A");
        EngineWebViewShadow engine = Engine.shadow(view);
        BrowserTab tab = controller.getTabController().getCurrentTab();
        // Requests for this path under the page's host are answered by the browser itself while
        // translation is on.
        String js = "http://lire.example/liebiao/jaguar/translate.js";

        // The first translation injects a loader that points at the relative script path.
        tab.startTranslate("fr");
        assertTrue(engine.scripts.get(engine.scripts.size() - 1).contains(".src = 'liebiao/jaguar/translate.js'"));
        // The interceptor serves the script as text/javascript and the image as image/png.
        WebResourceResponse served = engine.getWebViewClient().shouldInterceptRequest(view, js);
        assertEquals("text/javascript", served.getMimeType());
        assertTrue(text(served).contains("window.translatePage = function (language)"));
        served = engine.getWebViewClient().shouldInterceptRequest(view, "http://lire.example/liebiao/jaguar/translate.png");
        assertEquals("image/png", served.getMimeType());
        assertTrue(text(served).startsWith("\u0089PNG"));
        // With the script loaded, a second language only calls translatePage.
        tab.startTranslate("de");
        assertEquals("javascript:translatePage('de')", engine.scripts.get(engine.scripts.size() - 1));

        // Only scripts run after this count are searched, so the loader must come again for the
        // new page.
        int before = engine.scripts.size();
        Engine.page(view, "http://lire.example/b", "B");
        assertTrue(ran(engine, before, ".src = 'liebiao/jaguar/translate.js'"));
        tab.cancelTranslate();
        assertEquals("javascript:cancelTranslatePage()", engine.scripts.get(engine.scripts.size() - 1));
        served = engine.getWebViewClient().shouldInterceptRequest(view, js);
        // After cancelling, the script is no longer served; both null and another type count as
        // not served.
        assertTrue(served == null || !"text/javascript".equals(served.getMimeType()));
    }

    @Test
    @Config(application = StatsTestApp.class)
    public void theFloatingVideoScriptGoesIntoTheMobileVideoSiteAndItsReportsReachTheStatsServer() throws Exception {
        // The stats endpoint answers every report with 200 and an empty body.
        StatsTestApp.server.handle("/stats", r -> new LocalServer.Response(200, "text/plain", new byte[0]));
        try {
            PackageInfo webView = new PackageInfo();
            webView.packageName = "com.google.android.webview";
            webView.versionCode = 288309150;
            // A WebView package with this version code is installed in the shadow package manager,
            // so FloatVideoHelper's version check has one to read.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(webView);
            // The engine's version is read once a process; a new process reads this one.
            Field checked = FloatVideoHelper.class.getDeclaredField("versionChecked");
            checked.setAccessible(true);
            // The field is static, so the target object is null.
            checked.set(null, false);
            MainController controller = Screen.start().getController();
            String url = "https://m.youtube.com/watch?v=clip";
            WebView view = Engine.open(controller, url, "Clip");
            EngineWebViewShadow engine = Engine.shadow(view);

            // Searching from index 0 counts any script the tab has run.
            assertTrue(ran(engine, 0, "script.src = 'floatvideo/xpFloatVideo.js'"));
            WebResourceResponse served = engine.getWebViewClient().shouldInterceptRequest(view,
                    "https://m.youtube.com/floatvideo/xpFloatVideo.js");
            // The served script reports through cmFloatVideoReporter, the name the bridge below is
            // fetched by.
            assertTrue(text(served).contains("window.cmFloatVideoReporter.report(location.host, action,"));
            assertEquals("image/png", engine.getWebViewClient().shouldInterceptRequest(view,
                    "https://m.youtube.com/floatvideo/float_video_icon_back.png").getMimeType());

            // The script's reports: the video floats in portrait, then is put back in landscape.
            FloatVideoHelper.ReportBridge bridge = (FloatVideoHelper.ReportBridge) engine.getJavascriptInterface("cmFloatVideoReporter");
            bridge.report("m.youtube.com", (byte) 1, true);
            bridge.report("m.youtube.com", (byte) 5, false);
            // Settling lets the stats agent send its batch to the local server.
            Screen.settle();
            List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
            for (String record : StatsTestApp.records()) {
                Map<String, String> fields = StatsTestApp.fields(record);
                // Records of other tables in the same requests are skipped.
                if ("xpbrowser_floating_video".equals(fields.get("table"))) {
                    reports.add(fields);
                }
            }
            assertEquals(2, reports.size());
            assertEquals("1", reports.get(0).get("action"));
            // Going by the asserts, the report's boolean shows as screenposition 1 for true and 2
            // for false.
            assertEquals("1", reports.get(0).get("screenposition"));
            assertEquals("0", reports.get(0).get("floattime"));
            assertEquals("5", reports.get(1).get("action"));
            assertEquals("2", reports.get(1).get("screenposition"));
            assertEquals("m.youtube.com", reports.get(1).get("url"));
        } finally {
            StatsTestApp.server.stop();
        }
    }

    /** Whether a script the page ran from the given one on holds the text. */
    private static boolean ran(EngineWebViewShadow engine, int from, String text) {
        // Only scripts from the given index on are searched; an index equal to the size gives an
        // empty list and false.
        for (String script : engine.scripts.subList(from, engine.scripts.size())) {
            if (script.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static String text(WebResourceResponse response) throws Exception {
        // ISO-8859-1 maps each byte to one char, so binary data such as a PNG header reads back
        // byte for byte.
        return new String(response.getData().readAllBytes(), "ISO-8859-1");
    }

    private static WebAppIconProvider.IconResult storedIcon(String host) throws InterruptedException {
        final WebAppIconProvider.IconResult[] found = new WebAppIconProvider.IconResult[1];
        final CountDownLatch done = new CountDownLatch(1);
        // The provider answers through a callback, so a one-slot array and a latch carry the
        // result back.
        DataManager.getInstance().getWebAppIconProvider().queryByHost(host, new WebAppIconProvider.QueryCallback() {
            @Override
            public void onQueryResult(WebAppIconProvider.IconResult iconResult) {
                found[0] = iconResult;
                done.countDown();
            }
        });
        // After 5 seconds with no answer the slot is still null, and the caller's poll tries
        // again.
        done.await(5, TimeUnit.SECONDS);
        return found[0];
    }

    private static JsPromptResult prompt(WebChromeClient chrome, WebView view, String url, String function) {
        // A call whose params hold nothing but the function name.
        return call(chrome, view, url, "{\"function_name\": \"" + function + "\"}");
    }

    /** What a script sends through prompt() to the tab's injection object. */
    private static JsPromptResult call(WebChromeClient chrome, WebView view, String url, String params) {
        JsPromptResult result = newResult();
        // Every message has sync false and the marker default value, and the assert needs
        // onJsPrompt to take the message as the browser's own.
        assertTrue(chrome.onJsPrompt(view, url, "{\"class_name\": \"" + OBJECT + "\", \"params\": " + params
                + ", \"sync\": false}", "3.1415926535", result));
        return result;
    }

    private static JsPromptResult newResult() {
        // The receiver does nothing, so the result only keeps what confirm or cancel set on it.
        return new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
            }
        });
    }
}
