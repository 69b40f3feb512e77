package com.galvano.browser.tabswitch.gl_draw.data;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Bitmaps the switcher drew itself (texts). releaseAll recycles them when the switcher closes;
 * their BackgroundData draws them again when next shown.
 */
public class GLResourceManager {

	private static GLResourceManager instance;

	private final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

	public static synchronized GLResourceManager getInstance() {
		if (instance == null) {
			instance = new GLResourceManager();
		}
		return instance;
	}

	synchronized void register(Bitmap bitmap) {
		if (bitmap != null) {
			bitmaps.add(bitmap);
		}
	}

	public synchronized void releaseAll() {
		for (Bitmap bitmap : bitmaps) {
			bitmap.recycle();
		}
		bitmaps.clear();
	}
}
