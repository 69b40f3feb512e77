package net.obvivik.privatebrowsing.adblocker.matcher;

import net.obvivik.privatebrowsing.adblocker.filter.Filter;
import net.obvivik.privatebrowsing.adblocker.filter.WhitelistFilter;

/**
 * Keeps exception rules and blocking rules in two keyword matchers. An exception rule that matches
 * wins; the blocking rules are the fallback.
 */
public class FallbackMatcher implements IMatcher {

  private final KeywordMatcher whitelist = new KeywordMatcher();
  private final KeywordMatcher blocking = new KeywordMatcher();

  @Override
  public void add(Filter filter) {
    if (filter instanceof WhitelistFilter) {
      whitelist.add(filter);
    } else {
      blocking.add(filter);
    }
  }

  @Override
  public void clear() {
    whitelist.clear();
    blocking.clear();
  }

  @Override
  public Filter match(String url, String contentType, String host, Boolean thirdParty, String sitekey) {
    Filter filter = whitelist.match(url, contentType, host, thirdParty, sitekey);
    if (filter != null) {
      return filter;
    }
    return blocking.match(url, contentType, host, thirdParty, sitekey);
  }
}
