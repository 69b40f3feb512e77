/*
 * Builds a stacked screenshot of the home view and writes it as a PNG into app-private storage on
 * a dedicated background thread. It can also hand a held screenshot out once as a view background.
 * saveScreenshot merges the view's capture with the held middle and bottom bitmaps, enqueueSave
 * passes the result to BackgroundHandler, and saveScreenshotImage writes a .bak file and then
 * renames it. The saving flag, guarded by the instance monitor, lets reset block until a running
 * write ends.
 */
package com.galvano.browser.home;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.galvano.browser.core.glue.NavigationThrottle;
import com.galvano.browser.env.TabEnvironment;
import com.galvano.browser.home.view.HomeViewBase;
import com.galvano.browser.launch.LaunchTracker;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.utils.BrowserLogger;
import com.galvano.browser.utils.ClipboardUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.chromium.base.ApiCompatibilityUtils;

public class HomeScreenShotLoadManager {
    private static final String TAG = "HomeScreenShotLoadManager";
    private Bitmap topBitmap;
    private Bitmap middleBitmap;
    private Bitmap bottomBitmap;
    private Bitmap scrennshot;
    private Bitmap recommendedHomeBitmap;
    private Context context;
    private BackgroundHandler backgroundHandler;
    private HandlerThread handlerThread;
    private static HomeScreenShotLoadManager instance;
    /**
     * Set to true while saveScreenshotImage runs and changed only under the instance lock; each
     * reset to false is followed by notifyAll.
     */
    private boolean saving = false;


    private HomeScreenShotLoadManager() {

    }

    public static HomeScreenShotLoadManager getInstance() {
        synchronized (HomeScreenShotLoadManager.class) {
            if (instance == null) {
                instance = new HomeScreenShotLoadManager();
            }
            return instance;
        }
    }

    public synchronized Bitmap getScreenshot() {
        BrowserLogger.info(TAG, "getScreenshotImage");
        return scrennshot;
    }


    public synchronized Bitmap getBaseHomeBitmap() {
        return recommendedHomeBitmap;
    }

    public void setMiddleBitmap(Bitmap bitmap) {
        middleBitmap = bitmap;
    }

    /**
     * Only drops the reference and does not call Bitmap.recycle. Does nothing before the first
     * getInstance.
     */
    public static void recycle() {
        if (instance != null) {
            instance.scrennshot = null;
            BrowserLogger.info(TAG, "recycle");
        }
    }

    public static void recycleBaseHome() {
        if (instance != null) {
            instance.recommendedHomeBitmap = null;
            BrowserLogger.info(TAG, "recyleBaseHome");
        }
    }

    /**
     * Runs on the background thread. It writes to filename plus .bak and renames the file to
     * filename only after the stream has closed. Because PNG is lossless, the quality argument 0
     * has no effect.
     */
    private void saveScreenshotImage(Bitmap bitmap, String filename) {
        // Returning before saving is set keeps reset from waiting on a save that never started.
        if (context.getFilesDir() == null)
            return;
        synchronized (this) {
            saving = true;
        }
        String tmpFilename = filename + ".bak";
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(tmpFilename, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos);
            // 写入成功后先关闭文件, 关闭失败则不再重命名
            FileOutputStream written = fos;
            // Cleared before closing so that the finally block does not close the stream a second
            // time.
            fos = null;
            try {
                written.close();
            } catch (IOException e) {
                BrowserLogger.error(TAG, "error: close screenshot file output stream");
                return;
            }
            File dir = ClipboardUtils.getFilesDir(context);
            File screenshotFile = new File(dir, tmpFilename);
            File newScreenshotFile = new File(dir, filename);
            if (screenshotFile.renameTo(newScreenshotFile.getAbsoluteFile()) == false)
                BrowserLogger.error(TAG, " error: rename screenshot file name");

            BrowserLogger.info(TAG, "saveScreenshotImage");
        } catch (FileNotFoundException e) {
            BrowserLogger.error(TAG, "save screenshot error");
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            // Runs on every exit path, including the return after a failed close, so a waiting
            // reset is always woken.
            synchronized (this) {
                saving = false;
                notifyAll();
            }
        }

    }

    /**
     * Drops the screenshot, base, top and bottom bitmaps but keeps middleBitmap. It then blocks
     * the caller until any running save finishes; interrupts are swallowed and the wait goes on.
     */
    public void reset() {
        BrowserLogger.info(TAG, "reset");
        recycle();
        recycleBaseHome();
        topBitmap = null;
        bottomBitmap = null;
        synchronized (this) {
            while (saving) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Message code 0 carries a ScreenshotSaveTask in obj; other codes are ignored.
     */
    public class BackgroundHandler extends Handler {

        BackgroundHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    ScreenshotSaveTask task = (ScreenshotSaveTask) msg.obj;
                    saveScreenshotImage(task.bitmap, task.fileName);
                    break;
            }
        }
    }

    class ScreenshotSaveTask {
        Bitmap bitmap;
        String fileName;

        public ScreenshotSaveTask(Bitmap bitmap, String fileName) {
            this.bitmap = bitmap;
            this.fileName = fileName;
        }
    }

    /**
     * The thread, handler and context are created on the first call only, so later calls keep the
     * first context. removeMessages(0) drops a save that is queued but not started, so only the
     * newest screenshot is written.
     */
    private void enqueueSave(Context context, ScreenshotSaveTask task) {
        if (backgroundHandler == null) {
            handlerThread = new HandlerThread(getClass().getSimpleName() +
                    "BackgroundThread");
            handlerThread.start();
            backgroundHandler =
                    new BackgroundHandler(handlerThread.getLooper());

            this.context = context;
        }
        backgroundHandler.removeMessages(0);
        Message msg = backgroundHandler.obtainMessage(0, task);
        msg.sendToTarget();
    }


    /**
     * The canvas is as wide as the wider of web and bottom, and as tall as middle (when given) plus
     * web plus bottom, e.g. 1600 + 200 = 1800 rows without middle. top is not drawn. RGB_565 has
     * no alpha and uses 2 bytes per pixel.
     * Returns null on OutOfMemoryError.
     */
    private Bitmap stackBitmaps(Bitmap top, Bitmap middle,
                                Bitmap webBitmap, Bitmap bottom) {
        int offsetTop = 0;
        // offsetTop is 0, so it never widens the canvas.
        int width = Math.max(Math.max(offsetTop, bottom.getWidth()),
                webBitmap.getWidth());
        int height = webBitmap.getHeight() + bottom.getHeight()
                + (middle != null ? middle.getHeight() : 0);
        Bitmap result = null;
        try {
            result =
                    Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        } catch (OutOfMemoryError e) {
            return null;
        }
        if (result == null) {
            return null;
        }
        Canvas canvas = new Canvas(result);
        if (middle != null) {
            canvas.drawBitmap(middle, 0, 0, null);
            canvas.drawBitmap(webBitmap, 0, middle.getHeight(), null);
            canvas.drawBitmap(bottom, 0, middle.getHeight() + webBitmap.getHeight(), null);
        } else {
            canvas.drawBitmap(webBitmap, 0, 0, null);
            canvas.drawBitmap(bottom, 0, webBitmap.getHeight(), null);
        }
        return result;
    }

    /**
     * Returns null unless both the web capture and bottomBitmap exist. skipContent leaves
     * middleBitmap out.
     */
    private Bitmap mergeBitmap(Bitmap webBitmap,
                               boolean skipContent) {
        if (bottomBitmap == null || webBitmap == null)
            return null;

        BrowserLogger.info(TAG, "mergeBitmap");

        Bitmap result = null;

        if (skipContent) {
            result = stackBitmaps(topBitmap, null,
                    webBitmap, bottomBitmap);
        } else {
            result = stackBitmaps(topBitmap, middleBitmap,
                    webBitmap, bottomBitmap);
        }
        return result;
    }


    /**
     * Saves only views taller than wide, e.g. 1080 x 1920; a square or landscape view, or a failed
     * merge, saves nothing. The fixed file name means each save replaces the last one.
     */
    public void saveScreenshot(Context context, HomeViewBase homeView) {
        BrowserLogger.info(TAG, "savaSceenshot");
        if (homeView == null)
            return;
        int h = homeView.getHeight();
        int w = homeView.getWidth();

        if (h > w) {
            Bitmap bitmap1 = mergeBitmap(homeView.getScreenshotWithoutScroll(), false);
            if (bitmap1 != null) {
                enqueueSave(context, new ScreenshotSaveTask(bitmap1, "home_screenshot_whole"));
            }
        }
    }


    public void applyScreenshotBackground(Activity activity, View view) {
        Bitmap screenshot = getScreenshot();
        if (screenshot == null) {
            return;
        }
        // The LaunchTracker updates happen only when a screenshot is held.
        LaunchTracker.setState(1);
        LaunchTracker.setStage(1);
        Drawable drawable = new BitmapDrawable(activity.getResources(), screenshot);
        ApiCompatibilityUtils.setBackgroundForView(view, drawable);
        BrowserLogger.info(TAG, "use homeScreenshot");
        HomeScreenShotLoadManager.recycle(); // 再次调用时不能再使用截图背景, 本窗口中到此为止.
    }

    /**
     * True only for a multi-tab portrait activity whose screenshots TabEnvironment has not
     * disabled, and only when checkScreenshotConditions is false.
     */
    public boolean canShowScreenshot(Activity activity, boolean background, boolean singleTab) {
        return singleTab == false && checkScreenshotConditions(background) == false
                && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                && TabEnvironment.isScreenshotDisabled() == false;
    }

    /**
     * False when TabEnvironment is not initialized, when the current tab id is not positive, or
     * when the current tab is not throttled. Otherwise it is true if background is set, if the
     * launch type is neither 2 nor 4, or if tabs are restored on start.
     */
    private boolean checkScreenshotConditions(boolean background) {
        if (TabEnvironment.isInitialized() == false) {
            return false;
        }
        int curTabId = TabEnvironment.getCurrentTabId();
        if (curTabId <= 0
                || NavigationThrottle.isThrottled(TabEnvironment.getCurrentTab()) == false) {
            return false;
        }
        int launchType = TabEnvironment.getLaunchType();
        return background || (launchType != 2 && launchType != 4)
                || BrowserSettingsModel.getInstance().isRestoreTabOnStart();
    }
}
