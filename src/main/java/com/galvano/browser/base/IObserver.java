package com.galvano.browser.base;

import android.os.Message;

/**
 * Receives the messages senders hand to ObserverHub.
 */
public interface IObserver {
    void onNotify(Object sender, Message message);
}
