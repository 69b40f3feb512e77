/*
 * Looks up ad-block filters in FilterStore while walking a chain of referrers, so that a
 * whitelisted referrer page can exempt the request. findFilter checks each referrer as a DOCUMENT
 * against the one before it, then matches the URL keyed by the last referrer. findException
 * instead tries the URL and then each referrer in turn against the next referrer, keeping only
 * whitelist results. The document and element-hide checks log and report every exception they
 * find.
 */
package kk.cc.antivirus.privatebrowsing.matcher;

import java.util.ArrayList;
import java.util.List;

import com.galvano.browser.log.DebugLog;
import com.galvano.browser.stats.AdStatsReporter;
import kk.cc.antivirus.digest.Md5Util;
import net.obvivik.privatebrowsing.adblocker.filter.Filter;
import net.obvivik.privatebrowsing.adblocker.filter.WhitelistFilter;

public final class FilterMatcher {
	private static final String LOG_TAG = "d";

	public Filter findFilterWithReferer(String url, String contentType,
			String referer) {
		List<String> referrers = new ArrayList<String>();
		if (referer != null) {
			referrers.add(referer);
		}
		return findFilter(url, contentType, referrers);
	}

	public Filter findFilter(String url, String type, List<String> referrers) {
		// With no referrers, the URL is matched under an empty key.
		if (referrers.isEmpty()) {
			return this.lookupFilter(url, type, "");
		}

		String key = referrers.get(0);

		// For referrers [A, B] the lookups are (A, DOCUMENT, A) and then (B, DOCUMENT, A); if
		// neither returns a WhitelistFilter, the last lookup is (url, type, B).
		for (String referrer : referrers) {
			/* check whether the referrer is whitelisted */
			Filter filter = lookupFilter(referrer, "DOCUMENT", key);
			if (filter != null && filter instanceof WhitelistFilter) {
				return filter;
			}

			key = referrer;
		}

		return this.lookupFilter(url, type, key);
	}

	public boolean matchesDocumentException(String url, List<String> referrers) {
		Filter filter = this.findException(url, "DOCUMENT", referrers);
		boolean DocumentWhitelisted = (filter != null);
		if (filter != null) {
			String md5 = Md5Util.md5(filter.getText());
			String caller = "";
			if (referrers != null && !referrers.isEmpty()) {
				caller = (String) referrers.get(0);
			}

			DebugLog.logShow(LOG_TAG, "adblock matched filter= " + filter
					+ " MD5=" + md5 + " referer=" + caller + " url= " + url);
			// Code 4 is reported, the same code AdBlocker uses for a whitelist match.
			AdStatsReporter.reportFilterMatch(md5, 4, url, caller);
		}
		return DocumentWhitelisted;
	}

	public boolean matchesElemHideException(String url, List<String> referrers) {
		Filter filter = this.findException(url, "ELEMHIDE", referrers);
		boolean ElemHideWhitelisted = (filter != null);
		if (filter != null) {
			String md5 = Md5Util.md5(filter.getText());
			String caller = "";
			if (referrers != null && !referrers.isEmpty()) {
				caller = (String) referrers.get(0);
			}

			DebugLog.logShow(LOG_TAG, "adblock matched filter= " + filter
					+ " MD5=" + md5 + " referer=" + caller + " url= " + url);
			AdStatsReporter.reportFilterMatch(md5, 4, url, caller);
		}
		return ElemHideWhitelisted;
	}

	public Filter findExceptionWithReferer(String url, String contentType,
			String referer) {
		Filter filter = this.findFilterWithReferer(url, contentType, referer);
		if (filter != null && filter instanceof WhitelistFilter) {
			return filter;
		} else {
			return null;
		}
	}

	public Filter findException(String url, String contentType,
			List<String> referrers) {
		// The empty referrer string is not null, so it becomes a one-element referrer list rather
		// than taking findFilter's empty-key path.
		if (referrers.isEmpty()) {
			return this.findExceptionWithReferer(url, contentType, "");
		}

		// url moves to the current referrer after each step, so for [A, B] the pairs tried are
		// (url, A) and then (A, B); if none of them gives a whitelist filter, the result is null.
		for (String referrer : referrers) {
			Filter filter = findExceptionWithReferer(url, contentType, referrer);
			if (filter != null) {
				return filter;
			}
			url = referrer;
		}

		return null;
	}

	public Filter lookupFilter(String url, String type, String key) {
		return FilterStore.matchFilter(url, type, key);
	}

	public List<String> getElemHideSelectors(String urlStr) {
		return FilterStore.getElemHideSelectors(urlStr);
	}
}
