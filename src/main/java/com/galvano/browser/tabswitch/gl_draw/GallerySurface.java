package com.galvano.browser.tabswitch.gl_draw;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.galvano.browser.tabswitch.gl_draw.data.BackgroundData;
import com.galvano.browser.tabswitch.gl_draw.data.TabBitmapCache;
import com.galvano.browser.tabswitch.gl_draw.glview.GLLabelView;
import com.galvano.browser.tabswitch.gl_draw.glview.GLView;

import javax.microedition.khronos.opengles.GL10;

/**
 * The hint shown while the cards are folded by a long press: the arrow that points up, where a
 * fling closes all tabs. Hidden until shown; placed by its top-left corner at the arrow's size.
 */
public class GallerySurface extends GLView {

	private final GLLabelView arrow = new GLLabelView();
	private boolean initialized = false;

	public GallerySurface() {
		setVisible(false);
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Loads the arrow and sizes the view to it.
	 */
	public void initialize() {
		Bitmap bitmap = TabBitmapCache.getInstance().getTipArrowBitmap();
		arrow.setBackground(bitmap == null ? null : new BackgroundData(bitmap), false);
		int[] size = arrow.getSize();
		setBoundsFromArray(0.0f, 0.0f, size[0], size[1]);
		initialized = true;
	}

	public void setPosition(float x, float y) {
		setBoundsFromArray(x, y, getWidth(), getHeight());
	}

	/**
	 * Fully shown when active, transparent when not.
	 */
	public void setActive(boolean active) {
		setAlpha(active ? 1.0f : 0.0f);
		requestRender();
	}

	public void onHide() {
		setActive(false);
	}

	@Override
	public void setBounds(RectF bounds) {
		super.setBounds(bounds);
		arrow.setBounds(getBounds());
	}

	@Override
	public void onDraw(GL10 gl) {
		arrow.draw(gl);
	}

	@Override
	public void destroy() {
		super.destroy();
		arrow.destroy();
	}
}
