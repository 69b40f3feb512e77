/*
 * Uses plain JUnit, without Robolectric. The test registers one handler under a class name and
 * then sends prompt messages that must be refused. Each refused message must return false and
 * finish its JsPromptResult as cancelled. After clear, even a well-formed call to the handler that
 * was registered is refused.
 */
package com.galvano.browser.core.glue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;

import org.junit.Test;

/** A prompt call naming no registered handler or function, or not JSON, is cancelled. */
public class JsBridgeConfigTest {
    private static final String CLASS_NAME = "com.galvano.browser.KInjectionJavaScriptObject";

    /**
     * Holds the result the receiver was completed with; newResult clears it so each check sees
     * only its own call.
     */
    private final JsResult[] completed = new JsResult[1];

    private JsPromptResult newResult() {
        completed[0] = null;
        return new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
                completed[0] = result;
            }
        });
    }

    @Test
    public void unknownHandlerBadMessageOrClearedBridgeCancelThePrompt() {
        JsBridgeConfig bridge = new JsBridgeConfig();
        bridge.addJavascriptInterface(CLASS_NAME, new IKJs2JavaHandler() {
            @Override
            public String handleJs2Java(Object params, String method) {
                return "answered";
            }
        });
        // A well-formed call naming the registered class and a function, used only after the
        // bridge is cleared.
        String call = "{\"class_name\":\"" + CLASS_NAME + "\",\"params\":{\"function_name\":\"getLocale\"}}";

        for (String message : new String[]{"{\"class_name\":\"other\",\"params\":{\"function_name\":\"x\"}}",
                "not json", "{\"class_name\":\"" + CLASS_NAME + "\"}"}) {
            JsPromptResult result = newResult();
            assertFalse(bridge.handleJsPrompt(message, result));
            // Seeing the same result completed shows the prompt was finished; getResult being
            // false means it was cancelled, not confirmed.
            assertEquals(result, completed[0]);
            assertFalse(result.getResult());
        }

        bridge.clear();
        JsPromptResult result = newResult();
        assertFalse(bridge.handleJsPrompt(call, result));
        assertFalse(result.getResult());
    }
}
