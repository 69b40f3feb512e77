/*
 * Reads and writes hidden Android framework fields by reflection. clearWebViewCallbacks finds the
 * object that holds the WebView's mCallbackProxy field. Before API 16 that is the WebView itself;
 * on API 16–18 it is the WebViewClassic returned by the static fromWebView. When that field is a
 * Handler, the method drops its queued messages and wakes a waiter on it; on any other API level
 * it returns at once. disableAccessibility forces an AccessibilityManager flag off on API 16–18.
 * Both use the two field helpers, which print stack traces on failure instead of throwing.
 */
package com.galvano.browser.base;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebView;

import com.galvano.browser.utils.ReflectionUtils;
import com.galvano.browser.utils.BrowserLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * hook webkit方法的统一入口，禁掉无用的回调方法
 */
public final class ReflectionHooks {

    /**
     * 清除WebView的回调
     */
    public static void clearWebViewCallbacks(WebView webView) {
        Object webViewClassic = null;
        boolean isOlder = false;
        // Before API 16, isOlder makes getFieldValue search the direct superclass of the WebView's
        // runtime class, so mCallbackProxy must be declared exactly there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            isOlder = true;
            webViewClassic = webView;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                Class<?> webViewClassicClazz = ReflectionUtils
                        .findClass("android.webkit.WebViewClassic");
                Method fromWebView = ReflectionUtils.findMethod(webViewClassicClazz,
                        "fromWebView", WebView.class);
                // fromWebView is static, so the receiver is null; any reflection failure leaves
                // webViewClassic null, and the check below then returns.
                webViewClassic = fromWebView.invoke(null, webView);
            } catch (Exception e) {
                BrowserLogger.warn("ReflectionHook", "WebViewClassic.fromWebView exception"
                        + e.getMessage());
                webView = null;
            }
        } else {
            webView = null;
        }

        if (webViewClassic == null)
            return;
        Object obj = getFieldValue(webViewClassic, "mCallbackProxy",
                isOlder);
        if (obj == null) {
            return;
        }
        // Only a Handler has queued work to drop; any other type, a missing field or a null value
        // ends the method without changes.
        if (!(obj instanceof Handler)) {
            return;
        }
        ((Handler) obj).removeCallbacksAndMessages(null);
        // notify must be called while holding the object's monitor, or it throws
        // IllegalMonitorStateException; it wakes one thread waiting on the proxy.
        synchronized (obj) {
            obj.notify();
        }
    }
    
    /**
     * 禁用Accessibility
     */
    public static void disableAccessibility(Context context) {
    	// Covers API 16–18, JELLY_BEAN through JELLY_BEAN_MR2, because KITKAT is excluded.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

	    	android.view.accessibility.AccessibilityManager mAccessibilityManager = android.view.accessibility.AccessibilityManager.getInstance(context);
	    	
	    	BrowserLogger.debug("ReflectionHook", "am isEnabled:" + mAccessibilityManager.isEnabled());

	    	// Overwrites the manager's stored enabled flag in place; the log line above records
	    	// its value before the change.
	    	ReflectionHooks.setFieldValue(mAccessibilityManager, "mIsEnabled", false);

    	}
    }

    /**
     * 更新字段值
     */
    public static void setFieldValue(Object object, String fieldName,
            Object value) {
        // Searches only fields declared on the runtime class, not inherited ones. A null object
        // throws NullPointerException, while a missing field or a wrong value type is printed and
        // leaves the field unchanged.
        Class<?> oriClazz = object.getClass();
        try {
            Field field = oriClazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(object, value);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取字段值
     * 
     * @param auto
     *            是否使用父类class
     */
    public static Object getFieldValue(Object object, String fieldName,
            boolean auto) {
        Class<?> originClass = null;
        // With auto true the search looks exactly one level up, at the direct superclass, and no
        // further; otherwise it uses the runtime class.
        if (auto) {
            originClass = object.getClass().getSuperclass();
        } else {
            originClass = object.getClass();
        }

        try {
            Field field = originClass.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Returned for any lookup or access failure, so callers cannot tell a failure from a field
        // whose value is null.
        return null;
    }
}
