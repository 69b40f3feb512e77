package com.galvano.browser.local;

/**
 * Tells URLs the browser shows without going to the network from the rest.
 */
public class LocalUrlChecker {

    private static final String[] LOCAL_PREFIXES = new String[]{
            "file:",
            "content:",
            "about:",
            "data:",
            "javascript:"
    };

    /**
     * A file, content, about, data or javascript URL (case-insensitive). Null is not local.
     */
    public static boolean isLocalUrl(String url) {
        if (url == null) {
            return false;
        }
        String text = url.trim();
        for (String prefix : LOCAL_PREFIXES) {
            if (text.regionMatches(true, 0, prefix, 0, prefix.length())) {
                return true;
            }
        }
        return false;
    }
}
