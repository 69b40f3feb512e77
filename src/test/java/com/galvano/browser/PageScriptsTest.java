package com.galvano.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.data_manage.provider.wabapp_icon.WebAppIconProvider;
import com.galvano.browser.env.AppEnvUtils;
import com.galvano.browser.model.impl.manager.UserAgentManager;
import com.galvano.browser.screen.Screen;
import com.galvano.browser.utils.ClipboardUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import localserver.LocalServer;

/** The browser's scripts in the page (J28): the capture call reaches the tab's injection object, and a site's own user agent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineWebViewShadow.class)
public class PageScriptsTest {
    private static final String OBJECT = "com.galvano.browser.KInjectionJavaScriptObject";

    @After
    public void forgetRules() {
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
        engine.getWebChromeClient().onProgressChanged(view, 60);

        String script = engine.scripts.get(engine.scripts.size() - 1);
        assertTrue(script.contains("\"function_name\": \"captureReady\""));
        assertTrue(script.contains("\"3.1415926535\""));
        assertFalse(tab.isTranslateReady());

        // The page has no such object, so the script falls back on prompt().
        JsPromptResult ready = prompt(engine.getWebChromeClient(), view, url, "captureReady");
        Screen.idle();
        assertTrue(ready.getResult());
        assertTrue(tab.isTranslateReady());

        // Prefetching needs the preload setting and a network; neither is there.
        assertEquals("{\"prefetch\": false}", prompt(engine.getWebChromeClient(), view, url, "prefetch").getStringResult());
        assertEquals("{\"count\": 10}", prompt(engine.getWebChromeClient(), view, url, "prefetchCount").getStringResult());
    }

    @Test
    public void aSiteWithItsOwnUserAgentGetsItAndOtherSitesGetTheDefaultBack() throws Exception {
        MainController controller = Screen.start().getController();
        File rules = new File(ClipboardUtils.getDataDir(EngineController.getAppContext()), "uas");
        FileWriter out = new FileWriter(rules);
        out.write("{\"uas\":[{\"ua\":\"Desk/1.0\",\"us\":[{\"u\":\"ua-rule.example\"}]}]}");
        out.close();

        controller.openInNewTab("http://m.ua-rule.example/", false);
        Screen.idle();
        WebView view = controller.getTabController().getCurrentWebView().getWebView();
        assertEquals("Desk/1.0 ABROWSERI/" + AppEnvUtils.getVersionName(), view.getSettings().getUserAgentString());

        controller.loadUrl(new com.galvano.browser.entity.WebAddress("http://plain.example/"), 4, 1);
        Screen.idle();
        assertEquals("http://plain.example/", Engine.shadow(view).getLastLoadedUrl());
        assertFalse(view.getSettings().getUserAgentString().startsWith("Desk/1.0"));
        rules.delete();
    }

    @Test
    public void anIconThePageNamesIsFetchedAndKeptForItsHost() throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        LocalServer server = new LocalServer();
        server.put("/touch-icon.png", "image/png", png.toByteArray());
        String icon = server.start() + "/touch-icon.png";
        try {
            MainController controller = Screen.start().getController();
            String url = "http://icons.example/";
            WebView view = Engine.open(controller, url, "Icons");

            // What the icon script (from the data updates) calls with the icon it found.
            JsPromptResult result = newResult();
            assertTrue(Engine.shadow(view).getWebChromeClient().onJsPrompt(view, url,
                    "{\"class_name\": \"FaveIconJavaInterface\", \"params\": {\"function_name\": \"setIcon\", "
                            + "\"src\": \"" + icon + "\", \"sizes\": \"64x64\", \"type\": \"image/png\", \"density\": 1, "
                            + "\"name\": \"apple-touch-icon\", \"host\": \"icons.example\", \"url\": \"" + url + "\", "
                            + "\"title\": \"Icons\", \"run_at\": \"1\"}}", "3.1415926535", result));

            WebAppIconProvider.IconResult saved = null;
            for (int i = 0; i < 100 && saved == null; i++) {
                Thread.sleep(20);
                saved = storedIcon("icons.example");
            }
            assertEquals("Icons", saved.title);
            assertTrue(saved.icon != null);
        } finally {
            server.stop();
        }
    }

    private static WebAppIconProvider.IconResult storedIcon(String host) throws InterruptedException {
        final WebAppIconProvider.IconResult[] found = new WebAppIconProvider.IconResult[1];
        final CountDownLatch done = new CountDownLatch(1);
        DataManager.getInstance().getWebAppIconProvider().queryByHost(host, new WebAppIconProvider.QueryCallback() {
            @Override
            public void onQueryResult(WebAppIconProvider.IconResult iconResult) {
                found[0] = iconResult;
                done.countDown();
            }
        });
        done.await(5, TimeUnit.SECONDS);
        return found[0];
    }

    private static JsPromptResult prompt(WebChromeClient chrome, WebView view, String url, String function) {
        JsPromptResult result = newResult();
        assertTrue(chrome.onJsPrompt(view, url, "{\"class_name\": \"" + OBJECT + "\", \"params\": {\"function_name\": \""
                + function + "\"}, \"sync\": false}", "3.1415926535", result));
        return result;
    }

    private static JsPromptResult newResult() {
        return new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
            }
        });
    }
}
