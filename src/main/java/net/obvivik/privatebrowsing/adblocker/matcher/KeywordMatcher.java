package net.obvivik.privatebrowsing.adblocker.matcher;

import android.support.v4.util.ArrayMap;

import com.galvano.browser.log.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

import net.obvivik.privatebrowsing.adblocker.filter.Filter;
import net.obvivik.privatebrowsing.adblocker.filter.FilterParser;

/**
 * Holds the elements of a rule list, indexed by the elements of the rules.
 *
 */
public class KeywordMatcher implements IMatcher {

  private static final String TAG = "b";
  private final Matcher tokenMatcher = MatcherFactory.delimitedTokenPattern.matcher("");
  private final Matcher emptyRuleMatcher = FilterParser.REGEX_RULE_PATTERN.matcher("");
  private final Matcher optionMatcher = FilterParser.OPTIONS_PATTERN.matcher("");

  /**
   * Maps from keywords to filters.
   */
  private final HashMap<String, List<Filter>> filtersByKeyword = new HashMap<>(32768);
  private final ArrayMap<String, String> keywordCache = new ArrayMap<>(32768);

  public KeywordMatcher() {
    long now = System.currentTimeMillis();

    if (DebugLog.debugEnabled) {
      DebugLog.log(TAG, "Compile patterns spent: " + (System.currentTimeMillis() - now) + " ms");
    }
  }

  /**
   * Adds a filter to the pool.
   * @param filter The filter instance to insert
   */
  @Override
  public void add(Filter filter) {

    if (filter == null) {
      return;
    }

    if (keywordCache.containsKey(filter.getText())) {
      return;
    }

    // Insert the filter
    String keyword = getKeyword(filter);
    // The keyword depends on what has already been indexed. Adding the same rules in another order
    // can file them under different keywords.
    List<Filter> filtersWithKeyword = filtersByKeyword.get(keyword);
    if (filtersWithKeyword == null) {
      filtersWithKeyword = new ArrayList<Filter>(4);
    }

    filtersWithKeyword.add(filter);

    filtersByKeyword.put(keyword, filtersWithKeyword);
  }

  /**
   * Clear keyword matcher rule cache.
   */
  @Override
  public void clear() {
    filtersByKeyword.clear();
    keywordCache.clear();
  }

  /**
   * Gets a rule keyword.
   * @param filter The rule to get keyword for.
   * @return The keyword for the given filter.
   */
  public String getKeyword(Filter filter) {

    // extraData doubles as the stored keyword. A non-null value is returned unchanged, otherwise
    // the computed keyword is written back onto the filter.
    if (filter.getExtraData() != null) {
      return filter.getExtraData();
    }

    String k = findKeyword(filter);
    filter.setExtraData(k);
    return k;
  }

  /**
   * Finds a suitable keyword for the filter.
   * @param filter The filter need to find match keyword. {@link Filter}
   * @return A keyword or "" if none could be found.
   */
  public String findKeyword(Filter filter) {
    String bestFound = "";

    // Special case: rules matching this pattern get no keyword
    String rule = filter.getText();
    // Rules matching REGEX_RULE_PATTERN all go to the "" keyword.
    if (emptyRuleMatcher.reset(rule).matches()) {
      return bestFound;
    }

    // Options after '$' and a leading "@@" are cut first so they cannot supply tokens.
    int dindex = rule.indexOf('$');
    if (dindex != -1) {
      rule = rule.substring(0, dindex);
    }
    // Cut away any exception rule indicator
    if (rule.length() >= 2 && rule.substring(0, 2).equals("@@")) {
      rule = rule.substring(2);
    }

    // Extract a list of tokens
    Matcher token = tokenMatcher.reset(rule.toLowerCase());
    int bestFoundCount = Integer.MAX_VALUE;
    int bestLen = 0;
    // Each token includes its leading delimiter, hence substring(1). Example: "/banner/ad.js"
    // yields only "banner". "ad" is too short and "js" has no delimiter after it. The rule text is
    // lower-cased first, so keywords compare against the lower-cased URL tokens.
    while (token.find()) {
      String k = token.group().substring(1);
      int count;
      if (filtersByKeyword.containsKey(k)) {
        count = filtersByKeyword.get(k).size();
      } else {
        count = 0;
      }

      // Let the least used, then the longest keyword win
      if ((count < bestFoundCount) ||
          (count == bestFoundCount && k.length() > bestLen)) {
        bestFoundCount = count;
        bestLen = k.length();
        bestFound = k;
      }
    }
    return bestFound;
  }

  /**
   * Looks up the ad filter in a list of ad filter objects.
   * If more than one filter matches, the first one is returned.
   * @param keyword The keyword associated with the filter.
   * @param url The URL to match.
   * @param contentType The content type to match.
   * @param host Source page host name.
   * @param endAnchor Whether the request is third-party.
   * @param sitekey Should this rule match only specific sitekey.
   * @return The filter instance or <code>null</code> on failure.
   */
  public Filter findMatch(String keyword, String url, String contentType, String host, Boolean endAnchor, String sitekey) {
    List<Filter> filters = filtersByKeyword.get(keyword);
    if (filters == null) {
      return null;
    }

    // Filters are tried in insertion order and the first match wins.
    for (Filter filter : filters) {
      if (filter.matchesRule(url, contentType, host, endAnchor, sitekey)) {
        return filter;
      }
    }

    return null;
  }

  /**
   * Looks up the ad filter in the filter pool.
   * If more than one filter matches, the first one is returned.
   *
   * @param url The URL to match.
   * @param contentType The content type to match.
   * @param host Source page host name.
   * @param endAnchor Whether the request is third-party.
   * @param sitekey Should this rule match only specific sitekey.
   * @return The filter instance or <code>null</code> on failure.
   */
  @Override
  public Filter match(String url, String contentType, String host, Boolean endAnchor, String sitekey) {
    // Try every token of the lowercased URL as a keyword.

    Matcher token = MatcherFactory.tokenPattern.matcher(url.toLowerCase());
    // Tokens come from the lower-cased URL, but matchesRule gets the original URL. Tokens are
    // tried left to right and the first hit ends the search.
    while (token.find()) {
      String keyword = token.group();
      // Is there a filter with that keyword?
      if (filtersByKeyword.containsKey(keyword)) {
        Filter filter = findMatch(keyword, url, contentType, host, endAnchor, sitekey);
        if (filter != null) {
          return filter;
        }
      }
    }

    // Filters without a usable keyword are filed under "".
    return findMatch("", url, contentType, host, endAnchor, sitekey);
  }

}
