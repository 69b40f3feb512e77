package com.galvano.browser;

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
     * The arguments of one event, in the order its callback gave them. Nothing takes an event
     * over, so nothing reads them.
     */
    public static class EventData {
        public EventData(Object... args) {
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
