/*
 * Turns rule text or serialized bytes into Filter objects. parse sends element-hiding rules to
 * HideFilter.create and other non-comment lines to UrlFilter.parse. deserialize picks a Filter
 * subclass from a type tag read from the buffer. Each filter built is stored in a per-instance
 * cache keyed by its text. As in FilterEngine, one parser exists per rule type, and instance
 * lookup locks on the full instance.
 */
package net.obvivik.privatebrowsing.adblocker.filter;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import antivirus.privatebrowsing.adblocker.AdBlockerHelper.RuleType;

public class FilterParser {

    public final static Pattern END_A_PATTERN = Pattern.compile("$a");

    public final static Pattern REGEX_RULE_PATTERN = Pattern.compile("^(@@)?\\/.*\\/(?:\\$~?[\\w\\-]+(?:=[^,\\s]+)?(?:,~?[\\w\\-]+(?:=[^,\\s]+)?)*)?$");

    public final static Pattern OPTIONS_PATTERN = Pattern.compile("\\$(~?[\\w\\-]+(?:=[^,\\s]+)?(?:,~?[\\w\\-]+(?:=[^,\\s]+)?)*)$");

    private static final String TAG = "g";

    /**
     * Groups: 1 is the domain list, 2 the @ exception marker, 3 a tag name or *, 4 parenthesised
     * attribute rules, 5 a raw CSS selector after ##. "example.com##.ad" gives group 1 example.com
     * and group 5 .ad; "example.com#div(ad)" gives group 3 div and group 4 (ad).
     */
    private static final Pattern ELEMHIDE_PATTERN = Pattern
            .compile("^([^\\/\\*\\|\\@\"!]*?)#(\\@)?(?:([\\w\\-]+|\\*)((?:\\([\\w\\-]+(?:[$^*]?=[^\\(\\)\"]*)?\\))*)|#([^{}]+))$");

    /**
     * One matcher is shared by every parser instance; parse resets it on each call before reading
     * its groups.
     */
    private static final Matcher elemhideMatcher = ELEMHIDE_PATTERN.matcher("");

    private static class ParserHolder {
        private final static FilterParser FAKE_INSTANCE = new FilterParser();
        private final static FilterParser LOCAL_INSTANCE = new FilterParser();
        private final static FilterParser FULL_INSTANCE = new FilterParser();
        private static RuleType currentType = RuleType.TYPE_FULL;
    }


    public static void setCurrentType(RuleType rt) {
        synchronized (ParserHolder.FULL_INSTANCE) {
            ParserHolder.currentType = rt;
        }
    }

    public static FilterParser getInstanceFor(RuleType rt) {
        synchronized (ParserHolder.FULL_INSTANCE) {
            if (RuleType.TYPE_FAKE == rt) {
                return ParserHolder.FAKE_INSTANCE;
            } else if (RuleType.TYPE_LOCAL == rt) {
                return ParserHolder.LOCAL_INSTANCE;
            } else if (RuleType.TYPE_FULL == rt) {
                return ParserHolder.FULL_INSTANCE;
            }
            throw new InvalidParameterException("No instance for rule type:" + rt);
        }
    }

    /**
     * Keyed by rule text, so a later filter with the same text replaces the earlier one.
     */
    private final ArrayMap<String, Filter> filterCache = new ArrayMap<String, Filter>(32768);

    private FilterParser() {
    }

    public Filter parse(String text) {
        if (TextUtils.isEmpty(text)) return null;
        Filter filter = null;
        elemhideMatcher.reset(text);
        switch (text.charAt(0)) {
            // Lines starting with ! are comments and produce no filter.
            case '!':
                break;
            default:
                // The indexOf check spares URL rules without # the hiding regex; matches() must
                // succeed before any group is read.
                if (text.indexOf('#') >= 0 && elemhideMatcher.matches()) {
                    filter = HideFilter.create(text, elemhideMatcher.group(1),
                            elemhideMatcher.group(2), elemhideMatcher.group(3),
                            elemhideMatcher.group(4), elemhideMatcher.group(5));
                } else {
                    filter = UrlFilter.parse(text);
                }
                break;
        }
        // Null results are not cached.
        if (null != filter) {
            this.filterCache.put(text, filter);
        }
        return filter;
    }

    public Filter deserialize(ByteBuffer buffer) {
        Filter filter = null;
        // serialized type tag selects the filter class
        switch (BinaryRuleReader.readType(buffer)) {
            case 1:
                filter = new BasicFilter(buffer);
                break;
            case 2:
                filter = new UrlFilter(buffer);
                break;
            case 3:
                filter = new HideFilter(buffer);
                break;

            case 4:
                filter = new BlockingFilter(buffer);
                break;
            case 5:
                filter = new WhitelistFilter(buffer);
                break;

            case 6:
                filter = new ElemHideFilter(buffer);
                break;
            case 7:
                filter = new HideExceptionFilter(buffer);
                break;
            case 8:
                filter = new CssPropertyFilter(buffer);
                break;
        }
        if (null != filter) {
            this.filterCache.put(filter.getText(), filter);
        }
        return filter;
    }
}
