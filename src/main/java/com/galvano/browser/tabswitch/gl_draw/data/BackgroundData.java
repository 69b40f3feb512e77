package com.galvano.browser.tabswitch.gl_draw.data;

import android.graphics.Bitmap;

/**
 * What a GL label shows: a bitmap, or a text drawn into a bitmap. A text bitmap is drawn when
 * first asked for and drawn again after GLResourceManager.releaseAll recycled it.
 */
public class BackgroundData {

	private Bitmap bitmap;

	private String text;
	private int textColor;
	private float maxWidth;
	private float fontSize;
	/**
	 * true for one ellipsized line cut to the ink bounds, false for a centred text layout.
	 */
	private boolean singleLine;

	public BackgroundData() {
	}

	public BackgroundData(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * One line, ellipsized at maxWidth when maxWidth is positive.
	 */
	public void setText(String text, int color, float maxWidth, float fontSize) {
		setText(text, color, maxWidth, fontSize, true);
	}

	/**
	 * A centred line at its natural width.
	 */
	public void setText(String text, int color, float fontSize) {
		setText(text, color, 0.0f, fontSize, false);
	}

	private void setText(String text, int color, float maxWidth, float fontSize, boolean singleLine) {
		this.text = text == null ? "" : text;
		this.textColor = color;
		this.maxWidth = maxWidth;
		this.fontSize = fontSize;
		this.singleLine = singleLine;
		// The previous text bitmap stays registered and is recycled by the next releaseAll.
		this.bitmap = null;
	}

	/**
	 * The bitmap to show; null when there is nothing to show.
	 */
	public Bitmap getBitmap() {
		if (text != null && (bitmap == null || bitmap.isRecycled())) {
			TabBitmapCache cache = TabBitmapCache.getInstance();
			bitmap = singleLine ? cache.createTextBitmap(text, textColor, maxWidth, fontSize)
					: cache.createLayoutBitmap(text, textColor, maxWidth, fontSize);
			GLResourceManager.getInstance().register(bitmap);
		}
		return bitmap;
	}
}
