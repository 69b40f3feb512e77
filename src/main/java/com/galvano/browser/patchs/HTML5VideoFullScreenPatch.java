/*
 * Decides whether to install a replacement surface callback on the platform WebView's full-screen
 * HTML5 video view, installs it by reflection, and records the result in the browser settings.
 * isDeviceCompatible filters on API level and build strings, reads a stored
 * "display|release|sdk|surface|mediaPrep|layout" record, and sets three static flags. apply swaps
 * the surface holder's callback, and reportStatus writes the current flags back in the same record
 * format with version 2. The flags are shared with the v1 callback and listener classes, which
 * clear them when their reflective steps fail, so a later reportStatus records that the fix did
 * not hold.
 */
package com.galvano.browser.patchs;

import android.content.Context;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.patchs.v1.SamsungSurfaceHolderCallback;
import com.galvano.browser.patchs.v1.SurfaceHolderCallback;
import com.galvano.browser.utils.BrowserLogger;

import java.lang.reflect.Field;

public class HTML5VideoFullScreenPatch implements Patch {
    /**
     * Static and shared by every instance and by the v1 classes; with checkPatchFlag true,
     * SurfaceHolderCallback runs its own surfaceCreated steps only while this is true.
     */
    private static boolean useSurfaceFix;
    /**
     * With checkPatchFlag true, SurfaceHolderCallback runs its own surfaceDestroyed steps only
     * while this is true.
     */
    private static boolean useMediaPrepFix;
    /**
     * Read by SurfaceHolderCallback to decide whether to install MediaPreparedListener on release
     * 4.1.2; MediaPreparedListener clears it when its steps fail.
     */
    private static boolean useLayoutFix;

    /**
     * set surface fix flag
     */
    public static void setUseSurfaceFix(boolean value) {
        useSurfaceFix = value;
    }
    
    /**
     * get surface fix flag
     */
    public static boolean getUseSurfaceFix() {
        return useSurfaceFix;
    }

    /**
     * get media prepared fix
     */
    public static boolean getUseMediaPrepFix() {
        return useMediaPrepFix;
    }

    /**
     * set media prepared fix
     */
    public static void setUseMediaPrepFix(boolean value) {
        useMediaPrepFix = value;
    }

    /**
     * get layout fix
     */
    public static boolean getUseLayoutFix() {
        return useLayoutFix;
    }

    /**
     * set layout fix
     */
    public static void setUseLayoutFix(boolean value) {
        useLayoutFix = value;
    }

    /* (non-Javadoc)
     * @see com.galvano.browser.patchs.Patch#isDeviceCompatible(android.content.Context)
     */
    @Override
    public boolean isDeviceCompatible(Context activity) {
        // Later steps call startsWith and equals on these build strings, so a null here would
        // throw.
        if  (Build.MODEL == null|| Build.DISPLAY == null ||Build.VERSION.RELEASE == null){
            return false;
        }
        //if version is greater than android 4.3, don't use the patch.
        if (Build.VERSION.SDK_INT>18){
            return false;
        }

        //only patch the device which API >= 14 (ICE_CREAM_SANDWICH)
        if (Build.VERSION.SDK_INT < 14) {
            return false;
        }

        // A release string beginning with 4.3 is rejected even when its SDK_INT passed the range
        // checks above.
        if (Build.VERSION.RELEASE.startsWith("4.3")) {
            return false;
        } 


        BrowserSettingsModel settings = BrowserSettingsModel.getInstance();

        String surfaceFixThisPhone = null;
        String mediaPrepFixThisPhone  = null;
        String layoutFixThisPhone = null;

        if (settings != null) {
            String patch = settings.getHtml5Patch();
            int patchVerion = settings.getHtml5PatchVersion();
            //only the high patch version (cureently 2) can be adtopted.
            if ((patch != null) && (patch.length() > 1)
                    && (patchVerion != 0) && (patchVerion == 2)) {
                // The character class makes the pipe literal rather than regex alternation; for
                // example "D|4.1.2|16|0|1|1" splits into display, release, SDK, then the surface,
                // media-prep and layout flags.
                String[] checks = patch.split("[|]");

                if (checks != null) {
                    // Records with fewer than five fields are ignored. A five-field record leaves
                    // layoutFixThisPhone null, which later enables the layout fix.
                    if (checks.length >= 5) {
                        int size = checks.length;
                        surfaceFixThisPhone = checks[3];
                        mediaPrepFixThisPhone = checks[4];
                        if (size > 5) {
                            layoutFixThisPhone = checks[5];
                        }
                        //if the phone has been patched 
                        //ant surface fix or mediaprep fix doesn't need to patch again
                        if (Build.DISPLAY.equals(checks[0]) &&
                                Build.VERSION.RELEASE.equals(checks[1]) &&
                                String.valueOf(Build.VERSION.SDK_INT).equals(checks[2])) {
                            if ("0".equals(surfaceFixThisPhone) &&
                                    "0".equals(mediaPrepFixThisPhone)) {
                                return false;
                            }
                        }
                    }
                }
            }
        }

        // Model strings containing SM-N900 are excluded whatever the stored record says.
        if (Build.MODEL.contains("SM-N900")) {
            return false;
        }


        // Each flag is false only when its field is exactly "0"; no record, a missing field, or
        // any other value enables it. For example "D|4.1.2|16|0|1" gives surface false, media prep
        // true, layout true.
        if ((surfaceFixThisPhone != null) && surfaceFixThisPhone.equals("0")) {
            useSurfaceFix = false;
        } else {
            useSurfaceFix = true;
        }
        if ((mediaPrepFixThisPhone != null) && mediaPrepFixThisPhone.equals("0")) {
            useMediaPrepFix = false;
        } else {
            useMediaPrepFix = true;
        }
        if ((layoutFixThisPhone != null) && layoutFixThisPhone.equals("0")) {
            useLayoutFix = false;
        } else {
            useLayoutFix = true;
        }

        return true;
    }

    /* (non-Javadoc)
     * @see com.galvano.browser.patchs.Patch#apply(android.content.Context, java.lang.Object[])
     */
    @Override
    public void apply(Context activity, Object[] params) {
        BrowserLogger.info("patchdebug","[HTML5VideoFullScreen::patch] threadid="+Thread.currentThread().getId()+" thread name="+Thread.currentThread().getName());
        try{
            // The current video object is read from VideoPlayer's mHTML5VideoView field and then
            // used as an HTML5VideoFullScreen instance to reach its original callback and surface
            // view.
            Class<?> clsVPOuter = Class.forName("android.webkit.HTML5VideoViewProxy$VideoPlayer");
            Field fiVideoView = ReflectionHelper.getField(clsVPOuter, "mHTML5VideoView");
            Object videoView = fiVideoView.get(clsVPOuter);

            Class<?> clsFullScreen = Class.forName("android.webkit.HTML5VideoFullScreen");

            Field fiOriginSHCallback = ReflectionHelper.getField(clsFullScreen, "mSHCallback");
            SurfaceHolder.Callback originCallback = (SurfaceHolder.Callback) fiOriginSHCallback.get(videoView);

            Field fiSurfaceView = ReflectionHelper.getField(clsFullScreen, "mVideoSurfaceView");
            SurfaceView surfaceView = (SurfaceView) fiSurfaceView.get(videoView);

            // Samsung GT- models on 4.1.2 get the subclass, which always runs the original
            // surfaceCreated and then installs MediaPreparedListener. The original is removed
            // first so the holder reaches it only through the wrapper, and checkPatchFlag true
            // makes the static flags decide what the wrapper does.
            if ((Build.VERSION.RELEASE.startsWith("4.1.2"))
                    && (Build.MODEL.startsWith("GT-")) && (Build.BRAND.startsWith("samsung"))) {
                surfaceView.getHolder().removeCallback(originCallback);
                surfaceView.getHolder().addCallback(new SamsungSurfaceHolderCallback(videoView, originCallback, true));
            } else {
                surfaceView.getHolder().removeCallback(originCallback);   
                surfaceView.getHolder().addCallback(new SurfaceHolderCallback(videoView, originCallback, true));
            }
        }catch(Exception e){
        	 // Any reflective failure, such as a missing class or field, a failed cast or a null
        	 // surface view, turns all three flags off and unregisters this patch, so reportStatus
        	 // then records zeros.
        	 useSurfaceFix = false;
        	 useMediaPrepFix = false;
        	 useLayoutFix = false;
            
            ReflectionHelper.removePatch(this);
        }
    }

    /* (non-Javadoc)
     * @see com.galvano.browser.patchs.Patch#getPriority()
     */
    @Override
    public int getPriority() {
        return 0;
    }

    /* (non-Javadoc)
     * @see com.galvano.browser.patchs.Patch#reportStatus(android.content.Context)
     */
    @Override
    public boolean reportStatus(Context activity) {
        try{
            String displayVersion = Build.DISPLAY;
            String androidVersion = Build.VERSION.RELEASE;
            int androidSDKVersion = Build.VERSION.SDK_INT;

            int  useSurfaceFixThisPhone,useMediaPrepFixThisPhone,useLayoutFixThisPhone;
            useSurfaceFixThisPhone = useSurfaceFix?1:0;
            useMediaPrepFixThisPhone = useMediaPrepFix?1:0;
            useLayoutFixThisPhone = useLayoutFix?1:0;
            // Builds the same record format that isDeviceCompatible parses, for example
            // "D|4.1.2|16|1|0|1".
            String fixType = displayVersion + "|" + androidVersion + "|"
            + androidSDKVersion + "|" + useSurfaceFixThisPhone + "|" + useMediaPrepFixThisPhone + "|" + useLayoutFixThisPhone;
            
            // getInstance is not null-checked here; any exception falls to the catch, which clears
            // every flag.
            BrowserSettingsModel.getInstance().setHtml5Patch(fixType);
            // Version 2 is the only value isDeviceCompatible accepts when it reads the record
            // back.
            BrowserSettingsModel.getInstance().setHtml5PatchVersion(2);
        }catch(Exception e){
            useSurfaceFix = false;
            useMediaPrepFix = false;
            useLayoutFix = false;
        }
        // Returns true only when both the surface and media-prep flags are off; the layout flag
        // does not affect the result.
        return (useSurfaceFix == true || useMediaPrepFix == true) ? false : true;
    }
    
}
