package net.obvivik.privatebrowsing.adblocker.filter;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.galvano.browser.log.DebugLog;

import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A filter that is applied to a URL
 */
public class UrlFilter extends BasicFilter {

  private static final String TAG = "h";
  protected final int priority = 1;
  protected int typeMask = Integer.MAX_VALUE;
  protected boolean matchCase = false;
  protected Boolean thirdParty = null;
  private String pattern;
  private String sitekey;
  private Pattern compiledPattern;

  public static final Pattern separatorPattern = Pattern.compile("-");

  /**
   * Shared by every call to parse and reset on each use, so parse must not run on two threads at
   * once.
   */
  private static final Matcher optionsMatcher = FilterParser.OPTIONS_PATTERN.matcher("");


  private static final Matcher separatorMatcher = separatorPattern.matcher("");
  private static ArrayMap<String, Integer> typeOptions = new ArrayMap<String, Integer>();

  static {
    typeOptions.put("OTHER", 1);
    typeOptions.put("SCRIPT", 2);
    typeOptions.put("IMAGE", 4);
    typeOptions.put("STYLESHEET", 8);
    typeOptions.put("OBJECT", 16);
    typeOptions.put("SUBDOCUMENT", 32);
    typeOptions.put("DOCUMENT", 64);
    // XBL, PING and DTD share bit 1 with OTHER, so naming any of them selects all four.
    typeOptions.put("XBL", 1);
    typeOptions.put("PING", 1);
    typeOptions.put("XMLHTTPREQUEST", 2048);
    typeOptions.put("OBJECT_SUBREQUEST", 4096);
    typeOptions.put("DTD", 1);
    typeOptions.put("MEDIA", 16384);
    typeOptions.put("FONT", 32768);
    typeOptions.put("BACKGROUND", 4); // Same as image

    typeOptions.put("POPUP", 268435456);
    typeOptions.put("ELEMHIDE", 1073741824);
  }

  /**
   * Mask used when a rule lists only negated types: every bit except DOCUMENT, ELEMHIDE and POPUP,
   * so those three stay off unless named positively. Example: "$~image" gives this mask with bit 4
   * cleared.
   */
  private static final int allowedTypeMask = ~(typeOptions.get("DOCUMENT") |
      typeOptions.get("ELEMHIDE") |
      typeOptions.get("POPUP"));

  /**
   * Initializes the filter.
   * @param text The filter's text representation.
   * @param pattern original rule pattern.
   * @param typeMask Request types the filter should be applied to.
   * @param matchCase Specifies whether URL matching should be case sensitive.
   * @param thirdParty Should this rule match only request from 3rd-party.
   * @param extraData The rule's domain option, passed to the base filter.
   * @param sitekey Should this rule match only specific sitekey.
   */
  public UrlFilter(String text, String pattern, Integer typeMask, Boolean matchCase,
                   String extraData, Boolean thirdParty, String sitekey) {
    super(text, extraData);
    caseSensitive = true;
    separator = "\\|";

    if (typeMask != null) this.typeMask = typeMask;
    if (matchCase != null) this.matchCase = matchCase;
    if (thirdParty != null) this.thirdParty = thirdParty;
    if (sitekey != null) this.sitekey = sitekey;

    int len = pattern.length();
    // Only text wrapped in slashes, e.g. "/ad[0-9]+/", is taken as a raw regex and compiled now.
    // Anything else, including a lone "/", is kept as text and converted on first match by
    // compilePattern.
    if (len < 2 || (pattern.charAt(0) != '/' || pattern.charAt(pattern.length() - 1) != '/')) {
      this.pattern = pattern;
    } else {
      try {
        this.compiledPattern = Pattern.compile(pattern.substring(1, pattern.length() - 1), this.matchCase ? 0 : Pattern.CASE_INSENSITIVE);
      } catch (Exception e) {
        // A bad regex falls back to END_A_PATTERN instead of failing construction, so the rule is
        // still added.
        compiledPattern = FilterParser.END_A_PATTERN;
        if (DebugLog.debugEnabled) {
          DebugLog.log(TAG, "Pattern compile fail, exception= " + e);
        }
      }
    }

    getOptionMap();
  }

  /**
   * Builds the filter from a binary rule.
   */
  public UrlFilter(ByteBuffer rule) {
    // The base class consumes its fields first. The reads below then take the buffer in a fixed
    // sequence: int, two booleans, three strings. Reordering them shifts every later field.
    super(rule);
    caseSensitive = true;
    separator = "\\|";

    // typeMask
    this.typeMask = BinaryRuleReader.readInt(rule);

    // boolean
    this.matchCase = BinaryRuleReader.readBoolean(rule);
    this.thirdParty = BinaryRuleReader.readBoolean(rule);

    // string
    this.pattern = BinaryRuleReader.readString(rule, getText());
    this.sitekey = BinaryRuleReader.readString(rule, getText());

    // Null means no stored regex. The pattern text is converted on the first match instead.
    String compiledPatternString = BinaryRuleReader.readString(rule, getText());
    if (compiledPatternString != null) {
      this.compiledPattern = Pattern.compile(compiledPatternString, this.matchCase ? 0 : Pattern.CASE_INSENSITIVE);
    } else {
      this.compiledPattern = null;
    }
  }

  /**
   * Compiles lazily and caches the result. Regex-form rules already have compiledPattern set, so
   * their null pattern never reaches toRegex.
   */
  private Pattern compilePattern() {

    if (compiledPattern != null) {
      return compiledPattern;
    }

    String s = Filter.toRegex(pattern);
    try {
      compiledPattern = Pattern.compile(s, this.matchCase ? 0 : Pattern.CASE_INSENSITIVE);
    } catch (Exception e) {
      compiledPattern = FilterParser.END_A_PATTERN;

      if (DebugLog.debugEnabled) {
        DebugLog.log(TAG, "Pattern compile fail, exception= " + e);
        throw e;
      }
    }

    return compiledPattern;
  }


  @Override
  public boolean matchesRule(String url, String contentType, String host, Boolean endAnchor, String sitekey) {
    // The type must be a known one with its bit in typeMask. The third-party flag must agree when
    // set, and null accepts both. Then the host and sitekey must pass. Only after that is the regex
    // compiled and searched for in the URL; "||" and "|" rules carry their own start anchor.
    return
        typeOptions.containsKey(contentType) && (typeOptions.get(contentType) & this.typeMask) != 0
            && (this.thirdParty == null || this.thirdParty.equals(endAnchor))
            && matchesHost(host, sitekey)
            && compilePattern().matcher(url).find();
  }

  /**
   * Creates a filter from its text representation.
   * @param text The text representation of the filter
   * @return The filter instance
   */
  public static UrlFilter parse(String text) {
    String pattern = text;
    boolean blocking = true;
    // A leading "@@" marks an exception rule. The stored text keeps it and the pattern drops it.
    if (text.indexOf("@@") == 0) {
      blocking = false;
      pattern = pattern.substring(2);
    }

    Matcher matcher = null;
    if (pattern.contains("$")) {
      matcher = optionsMatcher.reset(pattern);
    }

    Integer typeMask = null;
    Boolean matchCase = null;
    String domain = null;
    String sitekey = null;
    Boolean thirdParty = null;
    Boolean collapse = null;

    if (matcher != null && matcher.find()) {
      String[] options = matcher.group(1).toUpperCase().split(",");
      // Options are upper-cased, so "$Image,Third-Party" is accepted. Values after '=' are taken
      // from the same upper-cased list. The pattern ends where the options match starts.
      pattern = pattern.substring(0, matcher.start(0));
      for (int i = 0; i < options.length; i++) {
        String newOption = options[i];
        int index = newOption.indexOf("=");
        String value = null;
        if (index >= 0) {
          value = options[i].substring(index + 1);
          newOption = newOption.substring(0, index);
        }
        // Only the first '-' is replaced, e.g. "THIRD-PARTY" becomes "THIRD_PARTY".
        newOption = separatorMatcher.reset(newOption).replaceFirst("_");

        if (typeOptions.containsKey(newOption)) {
          // The first positive type starts from 0, so the rule covers only the listed types:
          // "$script,image" gives 2|4 = 6.
          if (typeMask == null)
            typeMask = 0; // Inclusive
          typeMask |= typeOptions.get(newOption);
        } else if (newOption.charAt(0) == '~' && typeOptions.containsKey(newOption.substring(1))) {
          // The first negated type starts from allowedTypeMask. Order matters when mixing:
          // "$script,~image" stays 2, while "$~image,script" keeps every allowed bit but 4.
          if (typeMask == null)
            typeMask = allowedTypeMask; // Exclusive
          typeMask &= ~typeOptions.get(newOption.substring(1));
        } else if (newOption.equals("MATCH_CASE")) {
          matchCase = true;
        } else if (newOption.equals("~MATCH_CASE")) {
          matchCase = false;
        } else if (newOption.equals("DOMAIN") && !TextUtils.isEmpty(value)) {
          domain = value;
        } else if (newOption.equals("THIRD_PARTY")) {
          thirdParty = true;
        } else if (newOption.equals("~THIRD_PARTY")) {
          thirdParty = false;
        } else if (newOption.equals("COLLAPSE")) {
          collapse = true;
        } else if (newOption.equals("~COLLAPSE")) {
          collapse = false;
        } else if (newOption.equals("SITEKEY") && !TextUtils.isEmpty(value)) {
          sitekey = value;

        } else {
          // Unknown option: the rule is rejected
          if (DebugLog.debugEnabled) {
            DebugLog.log(TAG, "Unknown option= " + newOption.toLowerCase());
          }
          // Any unrecognised option rejects the whole rule. This includes domain= or sitekey= with
          // an empty value.
          return null;
        }
      }
    }

    // Only blocking filters receive the collapse option.
    if (blocking)
      return new BlockingFilter(text, pattern, typeMask, matchCase, domain, thirdParty, sitekey, collapse);
    else
      return new WhitelistFilter(text, pattern, typeMask, matchCase, domain, thirdParty, sitekey);
  }
}
