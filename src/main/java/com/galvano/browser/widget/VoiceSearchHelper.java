package com.galvano.browser.widget;

import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;

/**
 * Whether speech input can be offered.
 */
public class VoiceSearchHelper {

    /**
     * True when an installed activity handles RecognizerIntent.ACTION_RECOGNIZE_SPEECH.
     */
    public static boolean isVoiceSearchAvailable(Context context) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
