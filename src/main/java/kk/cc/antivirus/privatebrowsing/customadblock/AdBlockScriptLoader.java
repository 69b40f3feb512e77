/*
 * Reads two JavaScript assets once, when the singleton is first requested, and keeps their text in
 * public fields for callers to use. Construction depends on BrowserActivity already having an
 * instance.
 */
package kk.cc.antivirus.privatebrowsing.customadblock;

import android.content.Context;

import com.galvano.browser.screen.BrowserActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AdBlockScriptLoader {

    private static AdBlockScriptLoader sInstance;
    private Context mContext;
 
    /**
     * Either field is null if its asset could not be opened or read.
     */
    public String hideScript;
    public String addScript;
 
    private AdBlockScriptLoader() {
    	mContext = BrowserActivity.getInstance().getController().getContext2(); 
    	addScript = readAsset("add_custom_ad.js");
    	hideScript = readAsset("hide_custom_ad.js");
    }
    
    /**
     * Synchronized so concurrent first calls load the assets only once.
     */
    public static synchronized AdBlockScriptLoader getInstance() {
        if (sInstance == null) {
            sInstance = new AdBlockScriptLoader();
        }
        return sInstance;
    }
    
    /**
     * Returns null on any exception instead of throwing.
     */
    private String readAsset(String name) {
        String script = null;
        try {
            InputStream inputStream = mContext.getAssets().open(name);
            script = readStream(inputStream);
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception ignored) {}
        return script;
    }
 
    /**
     * Rejoins lines with "\n" and adds no trailing newline, so "a\nb\n" becomes "a\nb" and an
     * empty asset becomes "". It decodes with the default charset.
     */
    private String readStream(InputStream input) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        StringBuilder sb = new StringBuilder();
        String line;
        Boolean firstLine = true;
        while ((line = reader.readLine()) != null) {
            if (firstLine) {
                sb.append(line);
                firstLine = false;
            } else {
                sb.append("\n").append(line);
            }
        }
        reader.close();
        return sb.toString();
    }
    
}
