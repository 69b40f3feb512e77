package com.galvano.browser.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.RecognizerIntent;

import com.galvano.browser.utils.BrowserLogger;

import java.util.ArrayList;

/**
 * Voice input through the system's speech recognizer; the words come back as the activity result
 * of the request code given to start.
 */
public class VoiceSearch {

    /**
     * Without a recognizer on the device nothing is started.
     */
    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            BrowserLogger.error("VoiceSearch", "no speech recognizer: " + e);
        }
    }

    /**
     * The best match, or null for a cancelled or empty result.
     */
    public static String getResult(Intent data) {
        if (data == null) {
            return null;
        }
        ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (results == null || results.isEmpty()) {
            return null;
        }
        return results.get(0);
    }
}
