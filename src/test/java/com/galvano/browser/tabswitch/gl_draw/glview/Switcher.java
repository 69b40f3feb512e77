package com.galvano.browser.tabswitch.gl_draw.glview;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.screen.Screen;
import com.galvano.browser.tabswitch.gl_draw.GLTabGallery;
import com.galvano.browser.tabswitch.gl_draw.GLUIView;
import com.galvano.browser.tabswitch.gl_draw.NewTabView;
import com.galvano.browser.tabswitch.gl_draw.TabCardView;

import java.util.ArrayList;
import java.util.List;

/** The tab switcher as a finger and an eye meet it: its surface, its cards, taps and flings. */
public final class Switcher {
    private Switcher() {
    }

    /** Taps the tab button (the address bar's or the home page's) and lets the opening run. */
    public static GLUIView open(BrowserActivity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        Screen.frames(activity);
        return surface(activity.getWindow().getDecorView());
    }

    private static GLUIView surface(View v) {
        if (v instanceof GLUIView) {
            return (GLUIView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                GLUIView found = surface(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T> T layer(GLUIView surface, Class<T> type) {
        for (GLView child : surface.getScene().getRootView().children) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The cards of the list on show (the other list's cards stay in the gallery, transparent). */
    public static List<TabCardView> cards(GLUIView surface) {
        List<TabCardView> cards = new ArrayList<TabCardView>();
        for (GLView child : layer(surface, GLTabGallery.class).children) {
            if (child instanceof TabCardView && ((TabCardView) child).getAlpha() > 0.0f) {
                cards.add((TabCardView) child);
            }
        }
        return cards;
    }

    public static NewTabView newTabTile(GLUIView surface) {
        return layer(surface, NewTabView.class);
    }

    /** A point in the strip below the cards, beside the new-tab tile. */
    public static float[] strip(GLUIView surface) {
        RectF tile = newTabTile(surface).getClippedBounds();
        return new float[]{(tile.right + surface.getWidth()) / 2.0f, tile.centerY()};
    }

    /** Where a view shows on the surface: the middle of its drawn box. */
    public static float[] centre(GLView view) {
        RectF box = view.getClippedBounds();
        return new float[]{box.centerX(), box.centerY()};
    }

    public static void tap(BrowserActivity activity, GLUIView surface, float[] at) {
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
        Screen.frames(activity);
    }

    /** A finger held down until the long-press fires, then lifted. */
    public static void longPress(BrowserActivity activity, GLUIView surface, float[] at) {
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        Screen.frames(activity);
        long up = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, up, MotionEvent.ACTION_UP, at[0], at[1], 0));
        Screen.frames(activity);
    }

    /** A quick upward swipe of 160 px starting at the point. */
    public static void flingUp(BrowserActivity activity, GLUIView surface, float[] at) {
        swipe(activity, surface, at, 0, -40, 10);
    }

    /** A quick swipe of 160 px to the left starting at the point. */
    public static void flingLeft(BrowserActivity activity, GLUIView surface, float[] at) {
        swipe(activity, surface, at, -40, 0, 10);
    }

    /** A slow upward drag of 40 px, too slow to fling. */
    public static void dragUp(BrowserActivity activity, GLUIView surface, float[] at) {
        swipe(activity, surface, at, 0, -10, 250);
    }

    private static void swipe(BrowserActivity activity, GLUIView surface, float[] at, int dx, int dy, int ms) {
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        for (int i = 1; i <= 4; i++) {
            surface.dispatchTouchEvent(MotionEvent.obtain(t, t + ms * i, MotionEvent.ACTION_MOVE, at[0] + dx * i, at[1] + dy * i, 0));
        }
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + ms * 5, MotionEvent.ACTION_UP, at[0] + dx * 4, at[1] + dy * 4, 0));
        Screen.frames(activity);
    }
}
