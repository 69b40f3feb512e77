/*
 * Keeps one MatcherFactory per rule type, each with its own FallbackMatcher, and holds the token
 * patterns used for keyword extraction. getInstance returns the factory for the default type,
 * which starts as TYPE_FULL and changes through setDefaultType. Both calls synchronize on the FULL
 * instance.
 */
package net.obvivik.privatebrowsing.adblocker.matcher;

import java.security.InvalidParameterException;
import java.util.regex.Pattern;

import antivirus.privatebrowsing.adblocker.AdBlockerHelper.RuleType;

/**
 * pattern find utility class.
 */
public class MatcherFactory {

  /**
   * Matches a delimiter that is not a token character or '*', then three or more token characters,
   * with a lookahead requiring a closing delimiter. Example: "/banner/" matches "/banner".
   */
  public static final Pattern delimitedTokenPattern = Pattern.compile("[^a-z0-9%*][a-z0-9%]{3,}(?=[^a-z0-9%*])");
  public static final Pattern tokenPattern = Pattern.compile("[a-z0-9%]{3,}");

  private final IMatcher matcher = new FallbackMatcher();

  private static class InstanceHolder {
    private static final MatcherFactory FAKE = new MatcherFactory();
    private static final MatcherFactory LOCAL = new MatcherFactory();
    private static final MatcherFactory FULL = new MatcherFactory();
    private static volatile RuleType defaultType = RuleType.TYPE_FULL;
  }

  public static void setDefaultType(RuleType ruleType) {
    synchronized (InstanceHolder.FULL) {
      InstanceHolder.defaultType = ruleType;
    }
  }

  public static MatcherFactory getInstance() {
    return getInstanceFor(InstanceHolder.defaultType);
  }

  public static MatcherFactory getInstanceFor(RuleType ruleType) {
    synchronized (InstanceHolder.FULL) {
      if (RuleType.TYPE_FAKE == ruleType) {
        return InstanceHolder.FAKE;
      } else if (RuleType.TYPE_LOCAL == ruleType) {
        return InstanceHolder.LOCAL;
      } else if (RuleType.TYPE_FULL == ruleType) {
        return InstanceHolder.FULL;
      } else {
        // Any rule type other than the three held here throws.
        throw new InvalidParameterException("No instance for rule type:" + ruleType);
      }
    }
  }

  public IMatcher getMatcher() {
    return matcher;
  }
}
