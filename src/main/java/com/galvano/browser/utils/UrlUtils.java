/*
 * Classifies URLs by case-insensitive prefix: isAboutUrl checks about: only, isSchemeUrl checks
 * the non-web schemes in SCHEME_PREFIXES, and a null URL matches neither. isAboutBlank needs an
 * exact, case-sensitive match instead, so ABOUT:blank passes isAboutUrl but fails isAboutBlank.
 */
package com.galvano.browser.utils;

public class UrlUtils {
    private static final String[] ABOUT_PREFIXES = new String[]{"about:"};
    public static final String[] SCHEME_PREFIXES = new String[]{
            "file:",
            "ftp:",
            "market:",
            "about:",
            "wtai:",
            "data:"
    };

    public static boolean isAboutUrl(String url) {
        return matchesAnyPrefix(url, ABOUT_PREFIXES);
    }

    public static boolean isSchemeUrl(String url) {
        return matchesAnyPrefix(url, SCHEME_PREFIXES);
    }

    private static boolean matchesAnyPrefix(String url, String[] prefixes) {
        if (url != null) {
            for (String prefix : prefixes) {
                if (url.regionMatches(true, 0, prefix, 0, prefix.length())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isAboutBlank(String url) {
        return "about:blank".equals(url);
    }
}
