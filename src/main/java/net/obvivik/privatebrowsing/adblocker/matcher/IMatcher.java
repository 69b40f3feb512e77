package net.obvivik.privatebrowsing.adblocker.matcher;

import net.obvivik.privatebrowsing.adblocker.filter.Filter;

/**
 * A pool of URL rules that finds the rule matching a request.
 */
public interface IMatcher {

  void add(Filter filter);

  void clear();

  /**
   * @param url The URL to match.
   * @param contentType The content type key of the request.
   * @param host Host of the page making the request.
   * @param thirdParty Whether the request is third-party; null if unknown.
   * @param sitekey The page's sitekey, or null.
   * @return The matching filter, or null.
   */
  Filter match(String url, String contentType, String host, Boolean thirdParty, String sitekey);
}
