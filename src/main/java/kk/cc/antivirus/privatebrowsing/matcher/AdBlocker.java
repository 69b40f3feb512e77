/*
 * Turns the filter a FilterMatcher finds for a request into a block decision, and gives the
 * element-hiding selectors for a page. A WhitelistFilter match means allow and any other match
 * means block. Each decision made from a match is logged and reported together with the MD5 of the
 * filter text.
 */
package kk.cc.antivirus.privatebrowsing.matcher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import com.galvano.browser.log.DebugLog;
import com.galvano.browser.stats.AdStatsReporter;
import kk.cc.antivirus.digest.Md5Util;
import net.obvivik.privatebrowsing.adblocker.filter.Filter;
import net.obvivik.privatebrowsing.adblocker.filter.WhitelistFilter;

public final class AdBlocker {
    private static final String LOG_TAG = "a";
    private final FilterMatcher matcher;
    public static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public AdBlocker() {
        this.matcher = new FilterMatcher();
    }

    public boolean shouldBlock(String url, String contentType,
                               List<String> referrers) {
        Filter filter = this.matcher.findFilter(url, contentType, referrers);
        if (filter == null) {
            return false;
        } else if (referrers.isEmpty() && filter.getText().contains("||")) {
            return false;
        } else {
            boolean shouldBlock = !(filter instanceof WhitelistFilter);
            String md5 = Md5Util.md5(filter.getText());
            String caller = "";
            if (referrers != null && !referrers.isEmpty()) {
                caller = (String) referrers.get(0);
            }

            DebugLog.logShow(LOG_TAG, "adblock matched filter= " + filter + " MD5=" + md5 + " referer=" + caller + " url= " + url);
            // Code 3 is reported for a block and 4 for a whitelist match, the same code
            // FilterMatcher reports for exceptions.
            AdStatsReporter.reportFilterMatch(md5, shouldBlock ? 3 : 4, url, caller);
            return shouldBlock;
        }
    }

    public boolean isDocumentWhitelisted(String url, List<String> referrers) {
        return matcher.matchesDocumentException(url, referrers);
    }

    public boolean isElemHideWhitelisted(String url, List<String> referrers) {
        return matcher.matchesElemHideException(url, referrers);
    }

    public List<String> getElementHideSelectors(String documentUrl,
                                                List<String> referrers) {
        // Selectors are returned only when the page has neither a document exception nor an
        // element-hide exception; in every other case the empty list hides nothing.
        if (!isDocumentWhitelisted(documentUrl, referrers)
                && !isElemHideWhitelisted(documentUrl, referrers)) {
            return matcher.getElemHideSelectors(documentUrl);
        }

        return new ArrayList<String>();
    }
}
