/*
 * Maps file extensions to a MIME type and a broad category through one fixed table.
 * getFileCategory lowercases the suffix from the last dot and scans the table for the first row
 * with that extension, falling back to "other". getMimeMainType works on a MIME string alone and
 * returns the part before the slash, without touching the table.
 */
package com.galvano.browser.utils;

public class MimeTypes {
    /**
     * Each row is {extension with a leading dot, MIME type, category}. The category is one of
     * video, audio, apk, pic, doc, zip, offline_pages or other. Lookups scan in order and the
     * first match wins, so for the two ".xml" rows the earlier one is used, and both give "doc".
     * The empty-extension row is never reached by getFileCategory, because the suffix it compares
     * always starts with a dot.
     */
    private static final String[][] mimeTable = new String[][]{
            {".3gp", "video/3gpp", "video"},
            {".aiff", "audio/x-aiff", "audio"},
            {".apk", "application/vnd.android.package-archive", "apk"},
            {".apk.1", "application/vnd.android.package-archive", "apk"},
            {".asf", "video/x-ms-asf", "video"},
            {".au", "audio/basic", "audio"},
            {".avi", "video/x-msvideo", "video"},
            {".bin", "application/octet-stream", "other"},
            {".bmp", "image/bmp", "pic"},
            {".c", "text/plain", "doc"},
            {".class", "application/octet-stream", "other"},
            {".conf", "text/plain", "doc"},
            {".cpp", "text/plain", "doc"},
            {".doc", "application/msword", "doc"},
            {".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "doc"},
            {".dot", "application/msword", "doc"},
            {".dotx", "application/vnd.openxmlformats-officedocument.wordprocessingml.template", "doc"},
            {".exe", "application/octet-stream", "other"},
            {".flv", "video/x-flv", "video"},
            {".gif", "image/gif", "pic"},
            {".psd", "image/psd", "pic"},
            {".raf", "image/x-fuji-raf", "pic"},
            {".nef", "image/x-nikon-nef", "pic"},
            {".kdc", "image/kdc", "pic"},
            {".orf", "image/x-olympus-orf", "pic"},
            {".dng", "image/dng", "pic"},
            {".arw", "image/arw", "pic"},
            {".webp", "image/webp", "pic"},
            {".gtar", "application/x-gtar", "zip"},
            {".gz", "application/x-gzip", "zip"},
            {".h", "text/plain", "doc"},
            {".htm", "text/html", "doc"},
            {".html", "text/html", "doc"},
            {".mht", "text/html", "offline_pages"}, // MHT offline pages
    {".jar", "application/java-archive", "zip"},
            {".java", "text/plain", "doc"},
            {".jpeg", "image/jpeg", "pic"},
            {".jpg", "image/jpeg", "pic"},
            {".js", "application/x-javascript", "doc"},
            {".log", "text/plain", "doc"},
            {".m3u", "audio/x-mpegurl", "audio"},
            {".m4a", "audio/mp4a-latm", "audio"},
            {".m4b", "audio/mp4a-latm", "audio"},
            {".m4p", "audio/mp4a-latm", "audio"},
            {".m4u", "video/vnd.mpegurl", "video"},
            {".m4v", "video/x-m4v", "video"},
            {".mid", "audio/midi", "audio"},
            {".midi", "audio/midi", "audio"},
            {".mp1", "audio/mp1", "audio"},
            {".ra", "audio/x-realaudio", "audio"},
            {".ram", "audio/x-pn-realaudio", "audio"},
            {".ape", "audio/ape", "audio"},
            {".aac", "audio/aac", "audio"},
            {".aif", "audio/aiff", "audio"},
            {".cda", "audio/cda", "audio"},
            {".flac", "audio/flac", "audio"},
            {".mov", "video/quicktime", "video"},
            {".mp2", "audio/x-mpeg", "audio"},
            {".mp3", "audio/x-mpeg", "audio"},
            {".mp4", "video/mp4", "video"},
            {".webm", "video/webm", "video"},
            {".ts", "video/MP2T", "video"},
            {".rm", "video/rm", "video"},
            {".f4v", "video/f4v", "video"},
            {".3g2", "video/3gpp2", "video"},
            {".navi", "video/navi", "video"},
            {".mkv", "video/mkv", "video"},
            {".mpc", "application/vnd.mpohun.certificate", "other"},
            {".mpe", "video/mpeg", "video"},
            {".mpeg", "video/mpeg", "video"},
            {".mpg", "video/mpeg", "video"},
            {".mpg4", "video/mp4", "video"},
            {".mpga", "audio/mpeg", "audio"},
            {".msg", "application/vnd.ms-outlook", "other"},
            {".ogg", "audio/ogg", "audio"},
            {".pdf", "application/pdf", "doc"},
            {".png", "image/png", "pic"},
            {".pps", "application/vnd.ms-powerpoint", "doc"},
            {".ppt", "application/vnd.ms-powerpoint", "doc"},
            {".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation", "doc"},
            {".prop", "text/plain", "doc"},
            {".rar", "application/rar", "zip"},
            {".rc", "text/plain", "doc"},
            {".rmvb", "application/vnd.rn-realmedia-vbr", "video"},
            {".rtf", "application/rtf", "doc"},
            {".sh", "text/plain", "doc"},
            {".tar", "application/x-tar", "zip"},
            {".tif", "image/tiff", "pic"},
            {".tiff", "image/tiff", "pic"},
            {".tgz", "application/x-compressed", "zip"},
            {".txt", "text/plain", "doc"},
            {".v", "video/*", "video"},
            {".wmv", "video/x-ms-wmv", "video"},
            {".wav", "audio/x-wav", "audio"},
            {".wma", "audio/x-ms-wma", "audio"},
            {".wps", "application/vnd.ms-works", "doc"},
            {".xls", "application/vnd.ms-excel", "doc"},
            {".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "doc"},
            {".xml", "text/xml", "doc"},
            {".xml", "text/plain", "doc"},
            {".z", "application/x-compress", "zip"},
            {".zip", "application/zip", "zip"},
            {".7z", "application/x-7z-compressed", "zip"},
            {".cab", "application/vnd.ms-cab-compressed", "zip"},
            {".vob", "video/x-ms-vob", "video"},
            {"", "*/*", "other"}
    };

    /**
     * "text/html" gives "text". A string without a slash is returned whole, and null gives "".
     */
    public static String getMimeMainType(String mime) {
        if (mime == null) {
            return "";
        } else {
            int pos = mime.indexOf("/");
            return pos == -1 ? mime : mime.substring(0, pos);
        }
    }

    /**
     * Traces like this: "Movie.MKV" gives the suffix ".MKV", lowercased to ".mkv", which finds
     * category "video". "archive.tar.gz" uses only ".gz" and gives "zip". A name with no dot, or
     * with an unknown extension such as ".xyz", stays "other".
     */
    public static String getFileCategory(String filename) {
        String type = "other";
        if (filename == null) {
            return type;
        } else {
            int pos = filename.lastIndexOf(".");
            if (pos < 0) {
                return type;
            } else {
                filename = filename.substring(pos, filename.length());
                filename = filename.toLowerCase();
                if (filename.equals("")) {
                    return type;
                } else {
                    // Reuses pos as the table index for a linear scan.
                    for (pos = 0; pos < mimeTable.length; ++pos) {
                        if (filename.equals(mimeTable[pos][0])) {
                            type = mimeTable[pos][2];
                            break;
                        }
                    }

                    return type;
                }
            }
        }
    }
}
