package com.galvano.browser.eventbus;

import com.galvano.browser.event.AdblockCheckEvent;

import antivirus.privatebrowsing.adblock.PBAdBlocker;
import kk.cc.antivirus.privatebrowsing.event.BlockCountEvent;
import kk.cc.antivirus.privatebrowsing.event.BlockToastEvent;
import kk.cc.antivirus.privatebrowsing.event.PageHideEvent;

/**
 * The ad blocker's event bus subscriber: receives its events on the main thread and hands each
 * to the blocker.
 */
public class EventSubscriber {
    private final PBAdBlocker blocker;

    public EventSubscriber(PBAdBlocker blocker) {
        this.blocker = blocker;
    }

    public void onEventMainThread(BlockCountEvent event) {
        blocker.onEventMainThread(event);
    }

    public void onEventMainThread(PageHideEvent event) {
        blocker.onEventMainThread(event);
    }

    public void onEventMainThread(BlockToastEvent event) {
        blocker.onEventMainThread(event);
    }

    /**
     * A finished page without custom rules gets the filter list's element hiding.
     */
    public void onEventMainThread(AdblockCheckEvent event) {
        blocker.postPageEvent(event.getUrl(), 0, event.getView(), event.getState());
    }
}
