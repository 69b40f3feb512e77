package com.galvano.browser.entity;

import java.util.regex.Pattern;

/**
 * Patterns for URLs that are not plain web addresses.
 */
public class UrlPatterns {

    /**
     * URLs the browser opens itself: http, https and file URLs with "//", and inline, data, about
     * and javascript URLs.
     */
    public static final Pattern ACCEPTED_URI_SCHEMA = Pattern.compile(
            "(?i)((?:http|https|file):\\/\\/|(?:inline|data|about|javascript):)(.*)");

    /**
     * A URL the quick-access editors accept besides a web address: one with such a scheme.
     */
    public static final Pattern URL_PATTERN = ACCEPTED_URI_SCHEMA;

    public static final Pattern URI_PATTERN = ACCEPTED_URI_SCHEMA;
}
