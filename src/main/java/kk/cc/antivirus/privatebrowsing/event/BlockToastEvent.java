package kk.cc.antivirus.privatebrowsing.event;

import antivirus.privatebrowsing.adblock.AdblockState;

/**
 * Posted when the page reports how many elements the injected hiding rules matched.
 */
public class BlockToastEvent {
    private final String url;
    private final int count;
    private final AdblockState state;

    public BlockToastEvent(String url, int count, AdblockState state) {
        this.url = url;
        this.count = count;
        this.state = state;
    }

    public String getUrl() {
        return url;
    }

    public int getCount() {
        return count;
    }

    public AdblockState getState() {
        return state;
    }
}
