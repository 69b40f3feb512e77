package com.galvano.browser;

import android.os.Message;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;

import com.galvano.browser.core.apis.IKHttpAuthHandler;
import com.galvano.browser.utils.BrowserLogger;

/**
 * Where the page dialogs are offered before the browser's own handling. No part of the browser
 * takes them over, so dispatch answers false: the JS dialogs are the engine's own, and the other
 * events go on to the client's dialogs.
 */
public class WebEventDispatcher {
    private static final WebEventDispatcher instance = new WebEventDispatcher();

    public enum EventType {
        FORM_RESUBMISSION, GEO_LOCATION, HTTP_AUTH, JS_ALERT, JS_CONFIRM, JS_PROMPT
    }

    /**
     * The arguments of one event, in the order its callback gave them.
     */
    public static class EventData {
        private final Object[] args;

        public EventData(Message dontResend, Message resend) {
            args = new Object[]{dontResend, resend};
        }

        public EventData(IKHttpAuthHandler handler, String host, String realm) {
            args = new Object[]{handler, host, realm};
        }

        public EventData(String url, String message, String defaultValue, JsResult result) {
            args = new Object[]{url, message, defaultValue, result};
        }

        public EventData(String origin, GeolocationPermissions.Callback callback) {
            args = new Object[]{origin, callback};
        }
    }

    public static WebEventDispatcher getInstance() {
        return instance;
    }

    /**
     * True would mean the event was handled here and the caller must not handle it again.
     */
    public boolean dispatch(EventType type, EventData data) {
        BrowserLogger.debug("WebEventDispatcher", "dispatch " + type);
        return false;
    }
}
