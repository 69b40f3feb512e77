/*
 * Abstract base for all ad-block filters. Each filter keeps its original rule text, which is its
 * toString and the key for de-duplication in the engine and the parser cache. Subclasses report an
 * integer type code and implement matchesRule. The static toRegex turns rule-list URL patterns
 * into Java regular expressions.
 */
package net.obvivik.privatebrowsing.adblocker.filter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Filter {

    private static final String SEPARATOR_REPLACEMENT = Matcher.quoteReplacement("(?:[\\x00-\\x24\\x26-\\x2C\\x2F\\x3A-\\x40\\x5B-\\x5E\\x60\\x7B-\\x7F]|$)");

    private static final String DOMAIN_PREFIX_REPLACEMENT = Matcher.quoteReplacement("^[\\w\\-]+:\\/+(?!\\/)(?:[^\\/]+\\.)?");

    private static final String END_REPLACEMENT = Matcher.quoteReplacement("$");

    private static final Pattern WILDCARD_PATTERN = Pattern.compile("\\*+");

    private static final Pattern SEPARATOR_PIPE_END_PATTERN = Pattern.compile("\\^\\|$");

    private static final Pattern NON_WORD_PATTERN = Pattern.compile("\\W");

    private static final Pattern ESCAPED_WILDCARD_PATTERN = Pattern.compile("\\\\\\*");

    private static final Pattern ESCAPED_SEPARATOR_PATTERN = Pattern.compile("\\\\\\^");

    private static final Pattern DOUBLE_PIPE_START_PATTERN = Pattern.compile("^\\\\\\|\\\\\\|");

    private static final Pattern PIPE_START_PATTERN = Pattern.compile("^\\\\\\|");

    private static final Pattern PIPE_END_PATTERN = Pattern.compile("\\\\\\|$");

    private static final Pattern LEADING_WILDCARD_PATTERN = Pattern.compile("^(\\.\\*)");

    private static final Pattern TRAILING_WILDCARD_PATTERN = Pattern.compile("(\\.\\*)$");

    /**
     * Converts a filter pattern with wildcards, separators and anchors into a regular expression.
     */
    public static String toRegex(String input) {
        Matcher matcher;
        StringBuffer sb;

        // Runs of asterisks collapse to one, and a trailing "^|" becomes "^", because the
        // separator replacement already matches at end of input.
        String original = WILDCARD_PATTERN.matcher(input).replaceAll("*");
        original = SEPARATOR_PIPE_END_PATTERN.matcher(original).replaceFirst("^");

        // Every non-word character is backslash-escaped first, so dots and other regex
        // metacharacters become literal. The next steps turn the escaped *, ^ and | back into
        // their rule meanings. Reordering them would escape the inserted regex or leave markers
        // unconverted.
        matcher = NON_WORD_PATTERN.matcher(original);
        sb = new StringBuffer(original.length());
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement("\\" + matcher.group()));
        }
        matcher.appendTail(sb);
        original = sb.toString();

        original = ESCAPED_WILDCARD_PATTERN.matcher(original).replaceAll(".*");
        original = ESCAPED_SEPARATOR_PATTERN.matcher(original).replaceAll(SEPARATOR_REPLACEMENT);
        // A leading double pipe anchors to a domain, allowing any scheme, slashes and subdomain
        // prefix. Example: "||ads.example.com^" becomes that prefix, then ads\.example\.com, then
        // the separator class.
        original = DOUBLE_PIPE_START_PATTERN.matcher(original).replaceFirst(DOMAIN_PREFIX_REPLACEMENT);
        original = PIPE_START_PATTERN.matcher(original).replaceFirst("^");
        original = PIPE_END_PATTERN.matcher(original).replaceFirst(END_REPLACEMENT);

        // A leading and a trailing .* are dropped, so "*banner*" becomes ".*banner.*" and then
        // just "banner".
        original = LEADING_WILDCARD_PATTERN.matcher(original).replaceFirst("");
        original = TRAILING_WILDCARD_PATTERN.matcher(original).replaceFirst("");
        return original;
    }

    private final String text;

    /**
     * Optional payload carried with the rule and serialized right after the text.
     */
    protected String extraData = null;

    public Filter(String text) {
        this.text = text;
    }

    /**
     * Reads the text, then the extra-data string. Subclass constructors read their own fields
     * afterwards, so the serialized layout follows the class chain downward from Filter.
     */
    public Filter(ByteBuffer buffer) {
        this.text = BinaryRuleReader.readText(buffer);
        this.extraData = BinaryRuleReader.readString(buffer, this.text);
    }

    public String getText() {
        return text;
    }

    public abstract boolean matchesRule(String url, String host,
                                        String elementType, Boolean isThirdParty, String docDomain);
    
    @Retention(RetentionPolicy.SOURCE)
    public @interface FilterType {}
    public abstract @FilterType int getType();

    public String getExtraData() {
        return this.extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    @Override
    public String toString() {
        return getText();
    }
}
