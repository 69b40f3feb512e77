/*
 * Loads bundled asset files, either as text decoded in a caller-given charset or as a decoded
 * Bitmap. Text reads report failures through BrowserLogger and return null, while bitmap loading
 * lets open failures propagate as IOException.
 */
package com.galvano.browser.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class AssetsUtil {
    /**
     * Returns the whole asset as one string, or null when the encoding name is unsupported or the
     * asset cannot be opened or read.
     */
    public static String readAssetText(Context context, String fileName, String encoding) {
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        try {
            StringBuilder stringBuilder = new StringBuilder();
            char[] buffer = new char[512];
            inputStream = context.getResources().getAssets().open(fileName);
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, encoding));
            while (true) {
                // read returns -1 at end of stream, so with the 512-char buffer a 1200-char asset
                // takes reads of 512, 512 and 176 before the loop ends.
                int read = bufferedReader.read(buffer);
                if (read <= 0) {
                    break;
                }
                stringBuilder.append(buffer, 0, read);
            }
            String content = stringBuilder.toString();
            return content;
        } catch (UnsupportedEncodingException e) {
            BrowserLogger.error("AssetsUtil", "Unsupported encoding: " + encoding);
            return null;
        } catch (IOException e) {
            BrowserLogger.error("AssetsUtil", "Fail to read assets file: " + fileName);
            return null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                BrowserLogger.error("AssetsUtil", "Fail to close IO stream, " + e.getMessage());
            }
        }
    }

    /**
     * Returns null without opening anything when context is null or the name is empty, and also
     * when BitmapFactory cannot decode the data.
     */
    public static Bitmap loadAssetBitmap(Context context, String str) throws IOException {
        Bitmap bitmap = null;
        if (context != null && !TextUtils.isEmpty(str)) {
            InputStream inputStream = null;
            try {
                inputStream = context.getAssets().open(str);
                bitmap = BitmapFactory.decodeStream(inputStream);
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }
        return bitmap;
    }
}
