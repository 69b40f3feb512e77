package com.galvano.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.galvano.browser.env.AppEnvUtils;
import com.galvano.browser.model.impl.manager.UserAgentManager;
import com.galvano.browser.utils.ClipboardUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;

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
        MainController controller = Engine.start();
        String url = "http://find.example/search?q=cats";
        controller.openInNewTab(url, false);
        Engine.idle();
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
        Engine.idle();
        assertTrue(ready.getResult());
        assertTrue(tab.isTranslateReady());

        // Prefetching needs the preload setting and a network; neither is there.
        assertEquals("{\"prefetch\": false}", prompt(engine.getWebChromeClient(), view, url, "prefetch").getStringResult());
        assertEquals("{\"count\": 10}", prompt(engine.getWebChromeClient(), view, url, "prefetchCount").getStringResult());
    }

    @Test
    public void aSiteWithItsOwnUserAgentGetsItAndOtherSitesGetTheDefaultBack() throws Exception {
        MainController controller = Engine.start();
        File rules = new File(ClipboardUtils.getDataDir(EngineController.getAppContext()), "uas");
        FileWriter out = new FileWriter(rules);
        out.write("{\"uas\":[{\"ua\":\"Desk/1.0\",\"us\":[{\"u\":\"ua-rule.example\"}]}]}");
        out.close();

        controller.openInNewTab("http://m.ua-rule.example/", false);
        Engine.idle();
        WebView view = controller.getTabController().getCurrentWebView().getWebView();
        assertEquals("Desk/1.0 ABROWSERI/" + AppEnvUtils.getVersionName(), view.getSettings().getUserAgentString());

        controller.loadUrl(new com.galvano.browser.entity.WebAddress("http://plain.example/"), 4, 1);
        Engine.idle();
        assertEquals("http://plain.example/", Engine.shadow(view).getLastLoadedUrl());
        assertFalse(view.getSettings().getUserAgentString().startsWith("Desk/1.0"));
        rules.delete();
    }

    private static JsPromptResult prompt(WebChromeClient chrome, WebView view, String url, String function) {
        JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
            }
        });
        assertTrue(chrome.onJsPrompt(view, url, "{\"class_name\": \"" + OBJECT + "\", \"params\": {\"function_name\": \""
                + function + "\"}, \"sync\": false}", "3.1415926535", result));
        return result;
    }
}
