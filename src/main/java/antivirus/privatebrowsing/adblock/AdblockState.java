package antivirus.privatebrowsing.adblock;

import java.util.ArrayList;
import java.util.List;

/**
 * Ad-block state of one web view's current page: the page URL, the number of ads blocked on it and
 * the blocked request URLs not yet accounted for. reset() starts a new page.
 */
public class AdblockState {
    public String url = "";
    public boolean active;
    public int count;
    public final List<String> selectors = new ArrayList<String>();
    public boolean pageLoading;

    public AdblockState() {
        reset();
    }

    public void reset() {
        active = true;
        count = 0;
        selectors.clear();
    }
}
