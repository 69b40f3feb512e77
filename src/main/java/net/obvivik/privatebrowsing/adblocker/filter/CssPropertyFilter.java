package net.obvivik.privatebrowsing.adblocker.filter;

import java.nio.ByteBuffer;

/**
 * An element-hiding rule with "[-abp-properties='...']": it names elements by their style. The
 * selector text before and after the property part is kept as prefix and suffix.
 */
public class CssPropertyFilter extends HideFilter {

    protected String regexpSource;

    protected String selectorPrefix;

    protected String selectorSuffix;

    public CssPropertyFilter(String text, String domains, String selector, String regexpSource,
                             String selectorPrefix, String selectorSuffix) {
        super(text, domains, selector);
        this.regexpSource = regexpSource;
        this.selectorPrefix = selectorPrefix;
        this.selectorSuffix = selectorSuffix;
    }

    /**
     * Reads the HideFilter fields, then the property source, prefix and suffix.
     */
    public CssPropertyFilter(ByteBuffer buffer) {
        super(buffer);
        this.regexpSource = BinaryRuleReader.readString(buffer, getText());
        this.selectorPrefix = BinaryRuleReader.readString(buffer, getText());
        this.selectorSuffix = BinaryRuleReader.readString(buffer, getText());
    }

    @Override
    public int getType() {
        return 5;
    }
}
