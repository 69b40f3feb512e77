package net.obvivik.privatebrowsing.adblocker.filter;

import android.support.v4.util.ArrayMap;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads the binary rule list. It starts with a 16-byte header: the magic number (int) and the
 * version (12 ASCII bytes, NUL-padded). Then each rule is a type byte followed by the fields its
 * filter class reads in constructor order. All numbers are big-endian. A text is an int byte count
 * and UTF-8 bytes; a string is the same with count -1 for null; a list or map is an int count (-1
 * for null) and its items, a map item being a string and a boolean. A boolean is one byte: 0
 * false, 1 true, anything else null.
 */
public final class BinaryRuleReader {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static final int VERSION_LENGTH = 12;

    private BinaryRuleReader() {
    }

    public static int readMagic(ByteBuffer buffer) {
        return buffer.getInt();
    }

    public static String readVersion(ByteBuffer buffer) {
        byte[] bytes = new byte[VERSION_LENGTH];
        buffer.get(bytes);
        int length = 0;
        while (length < bytes.length && bytes[length] != 0) {
            length++;
        }
        return new String(bytes, 0, length, UTF_8);
    }

    public static int readType(ByteBuffer buffer) {
        return buffer.get() & 0xff;
    }

    public static String readText(ByteBuffer buffer) {
        return readBytes(buffer, buffer.getInt(), null);
    }

    /**
     * The rule text only names the rule in the error a corrupt record raises.
     */
    public static String readString(ByteBuffer buffer, String ruleText) {
        int length = buffer.getInt();
        if (length == -1) {
            return null;
        }
        return readBytes(buffer, length, ruleText);
    }

    public static List<String> readStringList(ByteBuffer buffer, String ruleText) {
        int count = readCount(buffer, ruleText);
        if (count == -1) {
            return null;
        }
        List<String> list = new ArrayList<String>(count);
        for (int i = 0; i < count; i++) {
            list.add(readBytes(buffer, buffer.getInt(), ruleText));
        }
        return list;
    }

    public static Map<String, Boolean> readBooleanMap(ByteBuffer buffer, String ruleText) {
        int count = readCount(buffer, ruleText);
        if (count == -1) {
            return null;
        }
        Map<String, Boolean> map = new ArrayMap<String, Boolean>(count);
        for (int i = 0; i < count; i++) {
            String key = readBytes(buffer, buffer.getInt(), ruleText);
            map.put(key, buffer.get() != 0);
        }
        return map;
    }

    public static int readInt(ByteBuffer buffer) {
        return buffer.getInt();
    }

    public static Boolean readBoolean(ByteBuffer buffer) {
        byte value = buffer.get();
        if (value == 0) {
            return Boolean.FALSE;
        } else if (value == 1) {
            return Boolean.TRUE;
        }
        return null;
    }

    private static int readCount(ByteBuffer buffer, String ruleText) {
        int count = buffer.getInt();
        if (count < -1 || count > buffer.remaining()) {
            throw new IllegalArgumentException("Corrupt rule record: " + ruleText);
        }
        return count;
    }

    private static String readBytes(ByteBuffer buffer, int length, String ruleText) {
        if (length < 0 || length > buffer.remaining()) {
            throw new IllegalArgumentException("Corrupt rule record: " + ruleText);
        }
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return new String(bytes, UTF_8);
    }
}
