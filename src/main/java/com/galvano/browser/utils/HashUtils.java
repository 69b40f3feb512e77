package com.galvano.browser.utils;

import kk.cc.antivirus.digest.Md5Util;

/**
 * Md5Util under other names: lowercase hex MD5, null on failure.
 */
public class HashUtils extends Md5Util {
    public static String hash(String text) {
        return md5(text);
    }

    public static String hashString(String text) {
        return md5(text);
    }

    public static String hashBytes(byte[] bytes) {
        return md5(bytes);
    }
}
