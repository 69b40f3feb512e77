package com.galvano.browser.setup;

/**
 * Hook run at start while the first URL of a new install is still pending; nothing more is set up
 * for it, so it does nothing.
 */
public class FirstRunSetup {

    public static void run() {
    }
}
