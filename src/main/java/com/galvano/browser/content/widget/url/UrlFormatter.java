package com.galvano.browser.content.widget.url;

import android.util.Patterns;
import android.webkit.URLUtil;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Turns typed text into URLs and URLs into the forms the address bar, the suggestions and the
 * history and bookmark stores use. format.UrlFormatter, text.UrlFormatter, UrlDisplayUtils and
 * UrlUtils2 are this class under the names their callers use.
 */
public class UrlFormatter {

    /**
     * A scheme name followed by ':'. The text after the colon must not start with a digit, so
     * "host:8080" counts as a host with a port, not as a scheme.
     */
    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:(?![0-9])");

    /**
     * Typed text to a URL. The text is trimmed. Text with whitespace inside is a search and comes
     * back as it is, as does any other text that is not a web address ("hello"). The scheme name
     * is lower-cased, a missing "//" after http: or https: is put back, any other scheme is kept,
     * and a web address without a scheme ("example.com/a") gets "http://". Null stays null.
     */
    public static String fixUrl(String url) {
        if (url == null) {
            return null;
        }
        String text = url.trim();
        if (text.length() == 0 || hasSpaces(text)) {
            return text;
        }
        if (SCHEME.matcher(text).find()) {
            int colon = text.indexOf(':');
            text = text.substring(0, colon).toLowerCase(Locale.ENGLISH) + text.substring(colon);
            if (text.startsWith("http:") || text.startsWith("https:")) {
                int rest = text.indexOf(':') + 1;
                while (rest < text.length() && text.charAt(rest) == '/') {
                    rest++;
                }
                text = text.substring(0, text.indexOf(':') + 1) + "//" + text.substring(rest);
            }
            return text;
        }
        if (Patterns.WEB_URL.matcher(text).matches()) {
            return "http://" + text;
        }
        return text;
    }

    /**
     * The same rules as fixUrl: the text a user typed as the URL to open.
     */
    public static String formatUrl(String url) {
        return fixUrl(url);
    }

    /**
     * The one form of a URL that history and bookmarks store and look up, so the same page is
     * matched whichever way its URL was written: fixUrl's form with the scheme and host in lower
     * case. A URL as the web view reports it comes back unchanged. Null stays null.
     */
    public static String normalizeUrl(String url) {
        String fixed = fixUrl(url);
        if (fixed == null) {
            return null;
        }
        int start = fixed.indexOf("://");
        if (start < 0 || hasSpaces(fixed)) {
            return fixed;
        }
        int end = hostEnd(fixed, start + 3);
        return fixed.substring(0, end).toLowerCase(Locale.ENGLISH) + fixed.substring(end);
    }

    /**
     * Text for the address bar: trimmed, with null as "".
     */
    public static String format(String text) {
        return text == null ? "" : text.trim();
    }

    public static boolean hasSpaces(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (Character.isWhitespace(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Typed text that names a scheme ("http://ex", "about:"): only such text can be a prefix of a
     * stored URL.
     */
    public static boolean looksLikeUrl(String text) {
        return text != null && SCHEME.matcher(text.trim()).find();
    }

    /**
     * A URL with a scheme or a web address without one.
     */
    public static boolean isUrl(String text) {
        if (text == null) {
            return false;
        }
        String trimmed = text.trim();
        return looksLikeUrl(trimmed) || Patterns.WEB_URL.matcher(trimmed).matches();
    }

    /**
     * The host of a URL, in lower case, without a leading "www.", user info or port; null when
     * there is none (null, empty, or a scheme without "//" such as "about:blank").
     */
    public static String getDomain(String url) {
        if (url == null) {
            return null;
        }
        String text = url.trim();
        int start = text.indexOf("://");
        if (start >= 0) {
            start += 3;
        } else if (SCHEME.matcher(text).find()) {
            return null;
        } else {
            start = 0;
        }
        String host = text.substring(start, hostEnd(text, start));
        int at = host.lastIndexOf('@');
        if (at >= 0) {
            host = host.substring(at + 1);
        }
        int port = host.indexOf(':');
        if (port >= 0) {
            host = host.substring(0, port);
        }
        host = host.toLowerCase(Locale.ENGLISH);
        if (host.startsWith("www.")) {
            host = host.substring(4);
        }
        return host.length() == 0 ? null : host;
    }

    /**
     * The inline completion a URL offers: its domain (see getDomain), to which the caller adds a
     * scheme.
     */
    public static String getCompletion(String url) {
        return getDomain(url);
    }

    /**
     * Text for a LIKE pattern. The selections using it have no ESCAPE clause, so a typed '%'
     * becomes '_', which matches one character (the '%' itself included) instead of any run.
     */
    public static String escapeForLike(String text) {
        return text == null ? "" : text.replace('%', '_');
    }

    /**
     * Anything but an http or https URL, which cannot be fetched.
     */
    public static boolean isSpecialUrl(String url) {
        return !URLUtil.isNetworkUrl(url);
    }

    /**
     * The index where the host part starting at start ends: the first '/', '?' or '#', or the end.
     */
    private static int hostEnd(String url, int start) {
        int end = start;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        return end;
    }
}
