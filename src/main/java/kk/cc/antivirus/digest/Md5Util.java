/*
 * Computes MD5 digests of strings or byte arrays and returns them as lowercase hex, two characters
 * per byte, with null in place of any failure.
 */
package kk.cc.antivirus.digest;

import java.security.MessageDigest;

public class Md5Util {
    public static String md5(String pText) {
        MessageDigest lDigest;
        String lResult;
        try {
            lDigest = MessageDigest.getInstance("MD5");
            // Calling getBytes() with no argument encodes with the platform default charset.
            lDigest.update(pText.getBytes());
            lResult = toHex(lDigest.digest());
        } catch (Exception pEx) {
            // Any exception, including a NullPointerException from a null pText, yields null, and
            // so does NoSuchMethodError.
            lResult = null;
        } catch (java.lang.NoSuchMethodError e) {
            lResult = null;
        }
        return lResult;
    }

    /**
     * The same digest over the bytes themselves; null on any failure, including a null pBytes.
     */
    public static String md5(byte[] pBytes) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(pBytes));
        } catch (Exception pEx) {
            return null;
        }
    }

    private static final char[] hexDigestsCache = {'0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static String toHex(byte[] pBytes) {
        if (pBytes == null)
            return null;

        int l = pBytes.length;
        StringBuilder sb = new StringBuilder(2 * l);
        for (int i = 0; i < l; i++) {
            // The high nibble is written first: byte 0xA7 masks to 0xA0, which shifts to 10 ('a'),
            // and its low nibble is 7, giving "a7".
            sb.append(hexDigestsCache[(pBytes[i] & 0xf0) >>> 4]);
            sb.append(hexDigestsCache[pBytes[i] & 0x0f]);
        }
        return sb.toString();
    }
}
