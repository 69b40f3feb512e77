package com.galvano.browser.patchs;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the platform patches and gives them reflective access to hidden fields and methods.
 */
public class ReflectionHelper {
    private static final List<Patch> patches = new ArrayList<Patch>();
    private static Context appContext;

    /**
     * Applies each known patch that suits this device; the others are dropped.
     */
    public static synchronized void apply(Context context) {
        appContext = context != null ? context.getApplicationContext() : null;
        patches.clear();
        patches.add(new HTML5VideoFullScreenPatch());
        for (Patch patch : new ArrayList<Patch>(patches)) {
            if (patch.isDeviceCompatible(context)) {
                patch.apply(context, null);
            } else {
                patches.remove(patch);
            }
        }
    }

    public static synchronized void removePatch(Patch patch) {
        patches.remove(patch);
    }

    /**
     * 0 means a patch part failed at run time: every patch stores its remaining parts, and a patch
     * with nothing left is dropped.
     */
    public static synchronized void setPatchState(int state) {
        if (state == 0 && appContext != null) {
            for (Patch patch : new ArrayList<Patch>(patches)) {
                if (patch.reportStatus(appContext)) {
                    patches.remove(patch);
                }
            }
        }
    }

    /**
     * A field the class itself declares, of any visibility, made accessible.
     */
    public static Field getField(Class<?> cls, String name) throws NoSuchFieldException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public static Method getMethod(Class<?> cls, String name, Class<?>[] parameterTypes)
            throws NoSuchMethodException {
        Method method = cls.getDeclaredMethod(name, parameterTypes);
        method.setAccessible(true);
        return method;
    }

    public static Object getStaticFieldValue(Class<?> cls, String name)
            throws NoSuchFieldException, IllegalAccessException {
        return getField(cls, name).get(null);
    }

    public static Object getFieldValue(Class<?> cls, String name, Object target)
            throws NoSuchFieldException, IllegalAccessException {
        return getField(cls, name).get(target);
    }
}
