package com.galvano.browser.screen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.BrowserTab;
import com.galvano.browser.home.HomeTaskDispatcher;
import com.galvano.browser.model.impl.manager.DatabaseManager;
import com.galvano.browser.task.TaskExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import kk.cc.antivirus.privatebrowsing.adblocker.task.AdblockFileDownloader;
import kk.cc.antivirus.privatebrowsing.adblocker.task.LoadAdFilterTask;

/**
 * The host's part of a run: starts the program from its launcher activity, draws frames (the
 * display's part; Robolectric draws none, and the main screen waits for its root view's first
 * draws), waits for the program's background queues, points its settings at test servers, types
 * into the address bar, and tells what the screen shows.
 */
public final class Screen {
    private Screen() {
    }

    /** The last start's activity, to take it through its lifecycle. */
    public static ActivityController<BrowserActivity> lifecycle;

    /**
     * SplashActivity, then the intent it sends, started as the system would; returns once the
     * screen is drawn and the ad-block rules its start loads are in place (the loader hands the
     * bundled file to the downloader, which copies it and queues a reload).
     */
    public static BrowserActivity start() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        lifecycle = Robolectric.buildActivity(BrowserActivity.class, next).setup();
        BrowserActivity activity = lifecycle.get();
        frames(activity);
        await(LoadAdFilterTask.getInstance().handler::post);
        await(AdblockFileDownloader.getInstance().handler::post);
        await(LoadAdFilterTask.getInstance().handler::post);
        idle();
        return activity;
    }

    /**
     * Lets the work run that the screen waits for: the program's queues, then the posted work and
     * animations of the main thread, and a few draw passes.
     */
    public static void frames(BrowserActivity activity) {
        for (int i = 0; i < 4; i++) {
            drain();
            draw(activity);
            idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
    }

    /** Waits for the program's queues and what they post back, a few rounds for chained work. */
    public static void settle() {
        for (int i = 0; i < 4; i++) {
            drain();
            idle();
        }
    }

    /** TaskExecutor's background queues run till idle; the home tasks and the database get a marker. */
    private static void drain() {
        for (int queue = 1; queue < 4; queue++) {
            shadowOf(TaskExecutor.getExecutor(queue).getLooper()).idle();
        }
        await(task -> HomeTaskDispatcher.post("marker", task, false));
        await(DatabaseManager.serialExecutor);
    }

    private static void await(Executor queue) {
        CountDownLatch done = new CountDownLatch(1);
        queue.execute(done::countDown);
        try {
            if (!done.await(20, TimeUnit.SECONDS)) {
                throw new AssertionError("queue did not drain");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a manifest meta-data value as the program reads it (a server's URL, for one). */
    public static void setMetaData(String name, String value) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString(name, value);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Bitmap draw(BrowserActivity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Opens the input page the way a tap on the address bar does, types text and presses Go. */
    public static void submit(BrowserActivity activity, String text) {
        activity.getController().getAddressBar().showContextMenu(0);
        frames(activity);
        EditText edit = (EditText) activity.findViewById(R.id.address_bar_edit_text);
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_GO);
        frames(activity);
    }

    /** A full press of the back key, the way the window hands it to the activity. */
    public static void back(BrowserActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        frames(activity);
    }

    /** Opens the more menu from the address bar, or from the home page's own button on home. */
    public static View more(BrowserActivity activity) {
        boolean home = activity.getController().isHomePage();
        activity.findViewById(home ? R.id.home_more : R.id.address_bar_more).performClick();
        frames(activity);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Taps the more menu's row that shows the string, as a finger would. */
    public static void menu(BrowserActivity activity, int stringId) {
        ListView list = (ListView) more(activity).findViewById(R.id.dialog_choice_list);
        String label = activity.getString(stringId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof TextView && label.contentEquals(((TextView) row).getText())) {
                list.performItemClick(row, list.getPositionForView(row), 0);
                frames(activity);
                return;
            }
        }
        throw new AssertionError("no menu row " + label);
    }

    public static void png(BrowserActivity activity, File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            draw(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The visible views, one a line, indented by depth, with their texts. */
    public static String dump(BrowserActivity activity) {
        StringBuilder out = new StringBuilder();
        dump(activity.getWindow().getDecorView(), "", out);
        BrowserTab tab = activity.getController().getCurrentTab();
        out.append("tabs: ").append(activity.getController().getTabController().getTabCount());
        if (tab != null && tab.isHomePage()) {
            out.append("; current tab: home page");
        } else if (tab != null) {
            out.append("; current tab: ").append(tab.getUrl()).append(" \"").append(tab.getTitle()).append('"');
        }
        return out.append('\n').toString();
    }

    private static void dump(View v, String indent, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE || v.getWidth() == 0 || v.getHeight() == 0) {
            return;
        }
        out.append(indent).append(v.getClass().getSimpleName());
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(" \"").append(((TextView) v).getText()).append('"');
        } else if (v.getContentDescription() != null) {
            out.append(" [").append(v.getContentDescription()).append(']');
        }
        out.append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ", out);
            }
        }
    }
}
