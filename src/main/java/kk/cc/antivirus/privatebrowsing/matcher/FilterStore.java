package kk.cc.antivirus.privatebrowsing.matcher;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import kk.cc.antivirus.privatebrowsing.adblocker.engine.FilterEngine;
import net.obvivik.privatebrowsing.adblocker.filter.Filter;
import net.obvivik.privatebrowsing.adblocker.matcher.MatcherFactory;

/**
 * Looks requests up in the loaded rules of the active rule type: URL rules in the matcher,
 * element-hiding rules in the filter engine.
 */
final class FilterStore {

	/**
	 * key is the URL of the page making the request; its host is the document domain the rules'
	 * domain options are checked against. The request is third-party when its top private domain
	 * differs from the page's; with no page that is unknown.
	 */
	static Filter matchFilter(String url, String type, String key) {
		String host = hostOf(key);
		return MatcherFactory.getInstance().getMatcher().match(url, type, host, isThirdParty(hostOf(url), host), null);
	}

	/**
	 * Selectors of the hiding rules for the URL's host, minus those with an exception there.
	 */
	static List<String> getElemHideSelectors(String url) {
		String host = hostOf(url);
		List<String> selectors = null;
		if (host != null) {
			selectors = FilterEngine.getInstance().findMatchingRules(host, false);
		}
		return selectors != null ? selectors : new ArrayList<String>();
	}

	private static String hostOf(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		String host = Uri.parse(url).getHost();
		return TextUtils.isEmpty(host) ? null : host.toLowerCase();
	}

	private static Boolean isThirdParty(String requestHost, String documentHost) {
		if (requestHost == null || documentHost == null) {
			return null;
		}
		return !domainOf(requestHost).equals(domainOf(documentHost));
	}

	/**
	 * IP addresses and hosts outside the public suffix list have no top private domain; they stand
	 * for themselves.
	 */
	private static String domainOf(String host) {
		try {
			return DomainCache.getTopPrivateDomain(host);
		} catch (RuntimeException e) {
			return host;
		}
	}
}
