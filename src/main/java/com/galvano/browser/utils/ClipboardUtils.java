package com.galvano.browser.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.galvano.browser.view.draggrid.DragGridView;

import java.io.File;
import java.util.List;

/**
 * Clipboard access and the paste hint, storage folders, package and platform checks, and app
 * state.
 */
public class ClipboardUtils {
    /**
     * Extra MIME type on the clips the browser makes itself, so the clip listener can tell them.
     */
    public static final String OWN_CLIP_MIME = "text/xp.copy";

    /**
     * Read with mode 4 (MODE_MULTI_PROCESS): the quick-open bar marks clips from the service
     * process.
     */
    private static final String HINT_PREFS = "clipboard_hint";
    private static final String KEY_HANDLED_CLIP = "handled_clip";

    private static ClipboardManager clipboard;

    /**
     * Gets the clipboard service on the calling (main) thread: before API 28 its first creation
     * needs a Looper, so the clipboard members can later run on any thread.
     */
    public static void init(Context context) {
        clipboard = (ClipboardManager) context.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private static ClipboardManager getClipboard(Context context) {
        return clipboard != null ? clipboard : (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public static void copyToClipboard(Context context, String text) {
        ClipDescription description = new ClipDescription(text,
                new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN, OWN_CLIP_MIME});
        getClipboard(context).setPrimaryClip(new ClipData(description, new ClipData.Item(text)));
    }

    /**
     * The text of the first item of the primary clip, or null when there is none.
     */
    public static String getClipboardText(Context context) {
        ClipData clip = getClipboard(context).getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        CharSequence text = clip.getItemAt(0).getText();
        return text == null ? null : text.toString();
    }

    public static boolean isClipboardEmpty(Context context) {
        return TextUtils.isEmpty(getClipboardText(context));
    }

    /**
     * Replaces the primary clip with empty text.
     */
    public static void clearClipboard(Context context) {
        getClipboard(context).setPrimaryClip(ClipData.newPlainText("", ""));
    }

    public static boolean containsUrl(Context context, String url) {
        String text = getClipboardText(context);
        return !TextUtils.isEmpty(url) && text != null && text.contains(url);
    }

    /**
     * Run when the primary clip changes: a clip carrying mimeType (the browser's own copy) is
     * marked as handled, so the paste hint does not offer it back. clip null means the primary
     * clip.
     */
    public static void checkClip(Context context, ClipData clip, String mimeType) {
        if (clip == null) {
            clip = getClipboard(context).getPrimaryClip();
        }
        if (clip != null && clip.getDescription().hasMimeType(mimeType)) {
            setClipboardHintShown(context);
        }
    }

    /**
     * Copy or paste in the address input: the clip is the user's own text or already used.
     */
    public static void notifyClipboardChanged(Context context) {
        setClipboardHintShown(context);
    }

    /**
     * The clip's URL was opened from the quick-open bar.
     */
    public static void onUrlOpened(Context context) {
        setClipboardHintShown(context);
    }

    /**
     * True when the current clip is the one last marked as handled; each new clip gets one hint.
     */
    public static boolean isClipboardHintShown(Context context) {
        String text = getClipboardText(context);
        return text != null && getHintPrefs(context).getInt(KEY_HANDLED_CLIP, 0) == text.hashCode();
    }

    public static void setClipboardHintShown(Context context) {
        String text = getClipboardText(context);
        if (text != null) {
            getHintPrefs(context).edit().putInt(KEY_HANDLED_CLIP, text.hashCode()).apply();
        }
    }

    private static SharedPreferences getHintPrefs(Context context) {
        return context.getSharedPreferences(HINT_PREFS, 4);
    }

    public static int getScreenWidth() {
        return DensityUtils.getScreenWidth();
    }

    public static int getScreenHeight() {
        return DensityUtils.getScreenHeight();
    }

    public static int getStatusBarHeight(Activity activity) {
        return DragGridView.getStatusBarHeight(activity);
    }

    public static File getDataDir(Context context) {
        return new File(CommonUtils.getAppDataDir(context));
    }

    public static File getFilesDir(Context context) {
        return context.getFilesDir();
    }

    /**
     * The app's folder on external storage, or "" while that storage is unavailable.
     */
    public static String getStoragePath(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir == null ? "" : dir.getAbsolutePath();
    }

    public static String getFallbackStoragePath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * True while the browser's main process (named as the package) runs; the service asks from
     * its own process.
     */
    public static boolean isAppActive(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (context.getPackageName().equals(process.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads, off the main thread, the system settings the UI reads later (the screen
     * brightness), so that the first read on the UI thread comes from Settings' process cache.
     */
    public static void initSystemSettings(Context context) {
        BrightnessUtils.getSystemBrightness(context);
    }

    /**
     * API 17 and lower do not redraw the tab view after an animated home edit-mode change (the
     * same platforms QuickSiteSelfDefineView relays out by hand), so it is rebuilt there.
     */
    public static boolean isTabRefreshNeeded() {
        return getSdkVersion() <= 17;
    }

    /**
     * Started with a link (an intent carrying data) rather than from the launcher.
     */
    public static boolean isExternalLaunch(Activity activity) {
        Intent intent = activity.getIntent();
        return intent != null && intent.getData() != null;
    }
}
