package com.galvano.browser.tabswitch.gl_draw.gl_base;

import android.graphics.RectF;
import android.opengl.GLES20;

import com.galvano.browser.tabswitch.gl_draw.glview.GLView;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Scissor clipping for the view tree. Rectangles are in surface pixels with y growing downward,
 * as the views use them; GL's scissor counts y from the bottom, so y is flipped against
 * GLView.viewportHeight. Nested clips intersect with the enclosing one.
 */
public class GLClipManager {

	private static GLClipManager instance;

	/**
	 * The surface-wide clip set by setClipRect, and whether scissoring applies to it.
	 */
	private final RectF baseRect = new RectF();
	private boolean baseEnabled = false;

	/**
	 * Open clips, innermost last.
	 */
	private final ArrayList<RectF> clipStack = new ArrayList<RectF>();

	public static synchronized GLClipManager getInstance() {
		if (instance == null) {
			instance = new GLClipManager();
		}
		return instance;
	}

	/**
	 * Sets the outermost clip (normally the whole surface) and drops any open clips.
	 */
	public void setClipRect(GL10 gl, boolean enable, float x, float y, float width, float height) {
		baseRect.set(x, y, x + width, y + height);
		baseEnabled = enable;
		clipStack.clear();
		apply(gl);
	}

	/**
	 * Opens a clip; what is drawn until the matching endClip stays inside rect and inside every
	 * enclosing clip.
	 */
	public void beginClip(GL10 gl, RectF rect) {
		RectF clip = new RectF(rect);
		RectF outer = clipStack.isEmpty() ? null : clipStack.get(clipStack.size() - 1);
		if (outer != null && !clip.intersect(outer)) {
			clip.setEmpty();
		}
		clipStack.add(clip);
		apply(gl);
	}

	public void endClip(GL10 gl) {
		if (!clipStack.isEmpty()) {
			clipStack.remove(clipStack.size() - 1);
		}
		apply(gl);
	}

	/**
	 * Draws after this ignore the open clips until resumeClip.
	 */
	public void suspendClip(GL10 gl) {
		GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
	}

	public void resumeClip(GL10 gl) {
		apply(gl);
	}

	private void apply(GL10 gl) {
		RectF clip;
		if (!clipStack.isEmpty()) {
			clip = clipStack.get(clipStack.size() - 1);
		} else if (baseEnabled) {
			clip = baseRect;
		} else {
			GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
			return;
		}
		GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
		int left = (int) Math.floor(clip.left);
		int bottom = (int) Math.floor(GLView.viewportHeight - clip.bottom);
		int width = Math.max(0, (int) Math.ceil(clip.right) - left);
		int height = Math.max(0, (int) Math.ceil(GLView.viewportHeight - clip.top) - bottom);
		GLES20.glScissor(left, bottom, width, height);
	}
}
