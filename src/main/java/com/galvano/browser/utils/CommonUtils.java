/*
 * Static helpers for the file system, device quirks, colour parsing, process identity and text
 * parsing, with no shared state between them. readJsonFile builds on readFileToString.
 * extractWebUrl splits free text into ASCII words and hands them to findUniqueUrl, which accepts a
 * URL only when it is the sole match. The rest are independent one-step conversions or reads.
 */
package com.galvano.browser.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {
    private static int cachedFlag = -1;

    public static String getAppDataDir(Context context) {
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
        } catch (Exception exception) {
        }
        // The result always ends with a separator, so callers can append a file name directly. For
        // example, a dataDir of "/data/data/app" gives "/data/data/app/".
        return new StringBuilder(String.valueOf(applicationInfo.dataDir)).append(File.separator).toString();
    }

    /**
     * Deletes depth-first, removing children before their directory, because File.delete refuses a
     * non-empty directory. Returns false only when the path does not exist. Otherwise it returns
     * true, even if some deletes failed. A null listFiles result is treated as an empty directory.
     */
    public static boolean deleteFileOrDir(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            int i = 0;
            int length = listFiles == null ? 0 : listFiles.length;
            while (i < length) {
                deleteFileOrDir(listFiles[i].getAbsolutePath());
                i++;
            }
            file.delete();
        } else {
            file.delete();
        }
        return true;
    }

    public static String readFileToString(String path) {
        String content = null;
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        InputStream fileInputStream = null;
        BufferedInputStream bufferedInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            bufferedInputStream = new BufferedInputStream(fileInputStream);
            // Sizes the buffer from available() and does a single read. The bytes are decoded with
            // the platform default charset. An empty file gives "", while a read failure leaves
            // content null.
            byte[] buffer = new byte[bufferedInputStream.available()];
            bufferedInputStream.read(buffer);
            content = new String(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return content;
    }

    public static JSONObject readJsonFile(String path) {
        JSONObject jsonObject = null;
        String content = readFileToString(path);
        // Returns null when the file is missing, empty or not valid JSON.
        if (!TextUtils.isEmpty(content)) {
            try {
                jsonObject = new JSONObject(content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    public static void applyMeizuStatusBarFix(View view) {
        String manufacturer = Build.MANUFACTURER;
        String hardware = Build.HARDWARE;
        // Matching is case-insensitive: the manufacturer must equal "meizu" and the hardware
        // string must contain "mx2" or "mx3".
        if (manufacturer != null && manufacturer.toLowerCase().equals("meizu") && hardware != null && (hardware.toLowerCase().contains("mx2") || hardware.toLowerCase().contains("mx3"))) {
            // Value 2 is View.SYSTEM_UI_FLAG_HIDE_NAVIGATION.
            view.setSystemUiVisibility(2);
        }
    }

    /**
     * Any parse failure, including an unknown name or a null string, yields defaultColor. For
     * example, "#ff0000" parses, while "bogus" returns the default.
     */
    public static int parseColorOrDefault(String colorString, int defaultColor) {
        int color;
        try {
            color = Color.parseColor(colorString);
        } catch (Exception e) {
            color = defaultColor;
        }
        return color;
    }

    public static String getProcessName() {
        File file = new File("/proc/self/cmdline");
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            // cmdline holds NUL-separated arguments. Only the first 256 bytes are read, so longer
            // content is cut. trim() strips trailing NUL padding because it removes every char at
            // or below the space character.
            byte[] buffer = new byte[256];
            int read = inputStream.read(buffer);
            if (read > 0) {
                return new String(buffer, 0, read).trim();
            }
            return "";
        } catch (FileNotFoundException e) {
            BrowserLogger.error("CommonUtils", "proc/self/cmdline not found");
            return "";
        } catch (IOException e) {
            BrowserLogger.error("CommonUtils", "read cmdline error");
            return "";
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns a URL only when exactly one ASCII word in the text matches Patterns.WEB_URL, and
     * null otherwise.
     */
    public static String extractWebUrl(String text) {
        char[] chars = text.toCharArray();
        List<String> words = new ArrayList<>();
        StringBuilder builder = null;
        boolean inWord = false;
        for (int i = 0; i < chars.length; i++) {
            // only single-byte characters other than space and newline form a word
            if (chars[i] == ((char) ((byte) chars[i])) && chars[i] != ' ' && chars[i] != '\n') {
                // A new builder starts at the first word char, or when a word char follows a
                // separator. The finished word is saved first.
                if (builder == null || (!inWord && builder.length() > 0)) {
                    if (builder != null) {
                        words.add(builder.toString());
                    }
                    builder = new StringBuilder();
                }
                builder.append(chars[i]);
                inWord = true;
            } else {
                inWord = false;
            }
        }
        // Flushes the last word, which has no trailing separator to trigger the save.
        if (builder != null && builder.length() > 0) {
            words.add(builder.toString());
        }
        return findUniqueUrl(words);
    }

    /**
     * Counts matches and stops at the second one, so a count other than 1 returns null. ["hi",
     * "a.com"] gives "a.com", while ["a.com", "b.com"] gives null.
     */
    private static String findUniqueUrl(List<String> list) {
        int matchCount = 0;
        String url = null;
        int found = 0;
        for (String candidate : list) {
            int nextFound;
            if (Patterns.WEB_URL.matcher(candidate).matches()) {
                matchCount += 1;
                if (found != 0) {
                    break;
                } else {
                    url = candidate;
                    nextFound = 1;
                }
            } else {
                nextFound = found;
            }
            found = nextFound;
        }
        if (matchCount != 1) {
            return null;
        }
        return url;
    }

    public static String extractDomain(String url) {
        String domain = "";
        if (url == null || url.length() == 0) {
            return domain;
        }
        Matcher matcher = Pattern.compile("(?<=//|)((\\w)+\\.)+\\w+", 2).matcher(url);
        if (matcher.find()) {
            return matcher.group();
        }
        return domain;
    }

    public static int getEpochHours() {
        // Whole hours since the epoch, truncated: 7,200,000 ms gives 2.
        return (int) ((System.currentTimeMillis() / 1000) / 3600);
    }
}
