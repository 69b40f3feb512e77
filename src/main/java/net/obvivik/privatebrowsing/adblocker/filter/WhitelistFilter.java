/*
 * Exception URL rule of type 2. Both constructors defer wholly to UrlFilter, so its binary record
 * holds exactly the UrlFilter fields.
 */
package net.obvivik.privatebrowsing.adblocker.filter;

import java.nio.ByteBuffer;

/**
 * An exception rule ("@@"): its match lets the request through.
 */
public class WhitelistFilter extends UrlFilter {

    public WhitelistFilter(String text, String pattern, Integer typeMask, Boolean matchCase,
                           String domain, Boolean thirdParty, String sitekey) {
        super(text, pattern, typeMask, matchCase, domain, thirdParty, sitekey);
    }

    public WhitelistFilter(ByteBuffer buffer) {
        super(buffer);
    }

    /**
     * FallbackMatcher sorts these rules by class, not by this type, and checks them first.
     */
    @Override
    public int getType() {
        return 2;
    }
}
