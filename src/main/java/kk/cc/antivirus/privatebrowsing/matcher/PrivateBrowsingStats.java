package kk.cc.antivirus.privatebrowsing.matcher;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The browser's entry to the ad-block rules: decides whether a request is blocked and which
 * elements of a page are hidden.
 */
public final class PrivateBrowsingStats {
    private final AdBlocker adBlocker;

    public PrivateBrowsingStats() {
        this.adBlocker = new AdBlocker();
    }

    /**
     * The request's content type comes from its Accept header when that names one, otherwise from
     * the URL's file extension. The referer is the page making the request.
     */
    public boolean shouldBlock(String url, String accept, String referer, String extraHeaders) {
        List<String> referrers = new ArrayList<String>();
        if (!TextUtils.isEmpty(referer)) {
            referrers.add(referer);
        }
        return adBlocker.shouldBlock(url, contentTypeOf(url, accept), referrers);
    }

    /**
     * Selectors to hide on the page; empty when the page or its element hiding is whitelisted.
     */
    public List<String> getSelectors(String host, String pageUrl) {
        String documentUrl = TextUtils.isEmpty(pageUrl) ? "http://" + host + "/" : pageUrl;
        List<String> referrers = new ArrayList<String>();
        referrers.add(documentUrl);
        return adBlocker.getElementHideSelectors(documentUrl, referrers);
    }

    /**
     * Maps a request to one of the content type keys the URL rules know.
     */
    private static String contentTypeOf(String url, String accept) {
        if (accept != null) {
            if (accept.contains("text/css")) {
                return "STYLESHEET";
            } else if (accept.startsWith("image/")) {
                return "IMAGE";
            } else if (accept.contains("javascript")) {
                return "SCRIPT";
            } else if (accept.startsWith("text/html")) {
                return "SUBDOCUMENT";
            }
        }
        String path = Uri.parse(url).getPath();
        int dot = path == null ? -1 : path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return "OTHER";
        }
        String extension = path.substring(dot + 1).toLowerCase(Locale.ENGLISH);
        switch (extension) {
            case "js":
            case "mjs":
                return "SCRIPT";
            case "css":
                return "STYLESHEET";
            case "png":
            case "jpg":
            case "jpeg":
            case "gif":
            case "webp":
            case "svg":
            case "bmp":
            case "ico":
                return "IMAGE";
            case "htm":
            case "html":
                return "SUBDOCUMENT";
            case "woff":
            case "woff2":
            case "ttf":
            case "otf":
            case "eot":
                return "FONT";
            case "mp3":
            case "mp4":
            case "m4a":
            case "webm":
            case "ogg":
                return "MEDIA";
            case "swf":
                return "OBJECT";
            default:
                return "OTHER";
        }
    }
}
