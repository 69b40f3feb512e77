package com.galvano.browser.patchs;

import android.content.Context;

/**
 * A fix for a platform fault, applied through reflection on the devices it suits.
 */
public interface Patch {
    boolean isDeviceCompatible(Context context);

    void apply(Context context, Object[] params);

    /**
     * The order among patches; ReflectionHelper knows one patch, so nothing orders them.
     */
    int getPriority();

    /**
     * Stores which parts of the patch still work on this device. Returns true when the patch
     * has nothing left to do.
     */
    boolean reportStatus(Context context);
}
