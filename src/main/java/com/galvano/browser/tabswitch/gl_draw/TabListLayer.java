package com.galvano.browser.tabswitch.gl_draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.galvano.browser.tabswitch.gl_draw.data.BackgroundData;
import com.galvano.browser.tabswitch.gl_draw.data.TabBitmapCache;
import com.galvano.browser.tabswitch.gl_draw.glview.GLLabelView;
import com.galvano.browser.tabswitch.gl_draw.glview.GLView;

import javax.microedition.khronos.opengles.GL10;

/**
 * The "close all windows" tip: the tip bubble with the arrow in the room left under its text.
 * Hidden until prepared; placed by its top-left corner at its own size.
 */
public class TabListLayer extends GLView {

	/**
	 * Height of the arrow room at the bottom of the tip bitmap, in artwork units at density 2.
	 */
	private static final float ARROW_ROOM = 30.0f;

	private final float density;
	private final GLLabelView tip = new GLLabelView();
	private final GLLabelView arrow = new GLLabelView();

	public TabListLayer(Context context) {
		density = context.getResources().getDisplayMetrics().density;
		setVisible(false);
	}

	/**
	 * Loads the tip and sizes the layer to it, and shows it.
	 */
	public void prepare() {
		TabBitmapCache cache = TabBitmapCache.getInstance();
		Bitmap tipBitmap = cache.getTipBitmap();
		Bitmap arrowBitmap = cache.getTipArrowBitmap();
		tip.setBackground(tipBitmap == null ? null : new BackgroundData(tipBitmap), false);
		arrow.setBackground(arrowBitmap == null ? null : new BackgroundData(arrowBitmap), false);
		int[] size = tip.getSize();
		setPosition(getBounds().left, getBounds().top, size[0], size[1]);
		setVisible(true);
	}

	public void setPosition(float x, float y) {
		setPosition(x, y, getWidth(), getHeight());
	}

	/**
	 * Fully shown when active, transparent when not.
	 */
	public void setActive(boolean active) {
		setAlpha(active ? 1.0f : 0.0f);
		requestRender();
	}

	public void onDismiss() {
		setActive(false);
	}

	@Override
	public void onDraw(GL10 gl) {
		tip.draw(gl);
		arrow.draw(gl);
	}

	@Override
	public void destroy() {
		super.destroy();
		tip.destroy();
		arrow.destroy();
	}

	private void setPosition(float x, float y, float width, float height) {
		setBoundsFromArray(x, y, width, height);
		RectF b = getBounds();
		tip.setBounds(b);
		// The arrow is centred in the room under the text, at most as large as that room.
		int[] arrowSize = arrow.getSize();
		float room = ARROW_ROOM * density / 2.0f;
		float scale = arrowSize[1] > 0 ? Math.min(1.0f, room / arrowSize[1]) : 0.0f;
		float w = arrowSize[0] * scale;
		float h = arrowSize[1] * scale;
		arrow.setBounds(b.centerX() - w / 2, b.bottom - room + (room - h) / 2, w, h);
	}
}
