/*
 * Immutable event pairing a URL with an AdblockState, both fixed at construction; getState is its
 * only accessor.
 */
package kk.cc.antivirus.privatebrowsing.event;

import antivirus.privatebrowsing.adblock.AdblockState;

/**
 * Posted for each blocked request of a page.
 */
public class BlockCountEvent {
    private final String url;
    private final AdblockState state;

    public BlockCountEvent(String url, AdblockState state) {
        this.url = url;
        this.state = state;
    }

    public AdblockState getState() {
        return state;
    }
}
