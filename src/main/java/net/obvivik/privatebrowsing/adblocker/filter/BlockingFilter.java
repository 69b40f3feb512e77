package net.obvivik.privatebrowsing.adblocker.filter;

import java.nio.ByteBuffer;

/**
 * A URL rule whose match blocks the request.
 */
public class BlockingFilter extends UrlFilter {

    /**
     * Whether the element that loaded a blocked request should be collapsed; null leaves it to
     * the default.
     */
    protected Boolean collapse;

    public BlockingFilter(String text, String pattern, Integer typeMask, Boolean matchCase,
                          String domain, Boolean thirdParty, String sitekey, Boolean collapse) {
        super(text, pattern, typeMask, matchCase, domain, thirdParty, sitekey);
        this.collapse = collapse;
    }

    /**
     * Reads the UrlFilter fields, then collapse.
     */
    public BlockingFilter(ByteBuffer buffer) {
        super(buffer);
        this.collapse = BinaryRuleReader.readBoolean(buffer);
    }

    @Override
    public int getType() {
        return 1;
    }
}
