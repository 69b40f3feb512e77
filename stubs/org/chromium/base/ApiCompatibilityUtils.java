// Stand-in for Chromium's base library org.chromium.base.ApiCompatibilityUtils (not served here),
// with the two WebSettings helpers this program calls. Only the members this program calls.
package org.chromium.base;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;

import java.lang.reflect.Method;

public class ApiCompatibilityUtils {

    public static Notification getNotification(Notification.Builder builder) {
        return builder.build();
    }

    public static void removeOnGlobalLayoutListener(View view,
            ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    public static void setBackgroundForView(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * Sets the back/forward page cache size where the WebView's settings have the hidden
     * setPageCacheCapacity(int) (the classic WebView): one page on a low-memory device, more
     * otherwise. Other WebViews have no such setting and are left as they are.
     */
    public static void setPageCacheCapacity(WebSettings settings, Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int capacity = (am == null || am.isLowRamDevice()) ? 1 : 5;
        invokeHidden(settings, "setPageCacheCapacity", new Class<?>[] {int.class}, capacity);
    }

    /**
     * Sets a named WebView property where the settings have the hidden setProperty(String,
     * String); other WebViews are left as they are.
     */
    public static void setProperty(WebSettings settings, String key, String value) {
        invokeHidden(settings, "setProperty", new Class<?>[] {String.class, String.class}, key,
                value);
    }

    private static void invokeHidden(Object target, String name, Class<?>[] types,
            Object... args) {
        Method method;
        try {
            method = target.getClass().getMethod(name, types);
        } catch (NoSuchMethodException e) {
            return;
        }
        try {
            method.invoke(target, args);
        } catch (ReflectiveOperationException | RuntimeException e) {
            android.util.Log.w("ApiCompatibilityUtils", name + " failed", e);
        }
    }
}
