package com.galvano.browser.base;

import android.os.Message;

/**
 * Where BrowserSettingsModel hands its messages for observers. No part of this program registers
 * as one, so a message goes no further.
 */
public class ObserverHub {
    private static ObserverHub instance;

    public static synchronized ObserverHub getInstance() {
        if (instance == null) {
            instance = new ObserverHub();
        }
        return instance;
    }

    public void notifyObservers(Object sender, Message message, int directType) {
    }
}
