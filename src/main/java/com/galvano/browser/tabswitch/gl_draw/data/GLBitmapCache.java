package com.galvano.browser.tabswitch.gl_draw.data;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * Textures of the bitmaps drawn by the switcher, one per bitmap, uploaded on first use; and the
 * group alpha that begin and end apply to everything drawn between them. Runs on the GL thread.
 */
public class GLBitmapCache {

	private static GLBitmapCache instance;

	private final IdentityHashMap<Bitmap, Integer> textures = new IdentityHashMap<Bitmap, Integer>();

	/**
	 * Group alphas, outermost first; the effective alpha is their product.
	 */
	private final ArrayList<Float> alphaStack = new ArrayList<Float>();
	private float alpha = 1.0f;

	public static synchronized GLBitmapCache getInstance() {
		if (instance == null) {
			instance = new GLBitmapCache();
		}
		return instance;
	}

	/**
	 * Multiplies the alpha of what is drawn until the matching end by groupAlpha.
	 */
	public void begin(GL10 gl, float groupAlpha) {
		alphaStack.add(alpha);
		alpha *= Math.max(0.0f, Math.min(1.0f, groupAlpha));
	}

	public void end(GL10 gl) {
		if (!alphaStack.isEmpty()) {
			alpha = alphaStack.remove(alphaStack.size() - 1);
		}
	}

	public float getAlpha() {
		return alpha;
	}

	/**
	 * The texture holding bitmap, uploaded now if needed; 0 for a missing or recycled bitmap.
	 */
	public int getTexture(Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled()) {
			return 0;
		}
		Integer texture = textures.get(bitmap);
		if (texture != null) {
			return texture;
		}
		int[] ids = new int[1];
		GLES20.glGenTextures(1, ids, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		textures.put(bitmap, ids[0]);
		return ids[0];
	}

	/**
	 * Deletes the texture of bitmap; it is uploaded again when next drawn.
	 */
	public void release(Bitmap bitmap) {
		Integer texture = textures.remove(bitmap);
		if (texture != null) {
			GLES20.glDeleteTextures(1, new int[] { texture }, 0);
		}
	}

	/**
	 * Deletes every texture and resets the group alpha.
	 */
	public void clear() {
		for (Map.Entry<Bitmap, Integer> entry : textures.entrySet()) {
			GLES20.glDeleteTextures(1, new int[] { entry.getValue() }, 0);
		}
		textures.clear();
		alphaStack.clear();
		alpha = 1.0f;
	}
}
