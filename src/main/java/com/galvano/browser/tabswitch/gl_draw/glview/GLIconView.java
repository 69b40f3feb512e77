package com.galvano.browser.tabswitch.gl_draw.glview;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.galvano.browser.tabswitch.gl_draw.data.BackgroundData;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLMatrixManager;
import com.galvano.browser.tabswitch.gl_draw.util.GLBufferUtils;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A label that stretches its bitmap over its bounds like a nine-patch: the border bands of the
 * bitmap keep their place at the edges of the bounds and only the middle stretches. A frame
 * (such as the card shadow) keeps its edges whatever the card size.
 */
public class GLIconView extends GLLabelView {

	/**
	 * Border widths {left, top, right, bottom}: in bitmap pixels, and on screen.
	 */
	private float[] sourceBorders = new float[4];
	private float[] borders = new float[4];

	private final FloatBuffer vertexBuffer = GLBufferUtils.createFloatBuffer(32);
	private final FloatBuffer texBuffer = GLBufferUtils.createFloatBuffer(32);
	private final FloatBuffer colorBuffer = GLBufferUtils.createFloatBuffer(64);
	private final ByteBuffer indexBuffer = ByteBuffer.allocateDirect(54);

	public GLIconView() {
		// Two triangles for each of the 3 x 3 cells of a 4 x 4 vertex grid (index = row * 4 + col).
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				int i = row * 4 + col;
				indexBuffer.put((byte) i).put((byte) (i + 4)).put((byte) (i + 1));
				indexBuffer.put((byte) (i + 1)).put((byte) (i + 4)).put((byte) (i + 5));
			}
		}
		indexBuffer.position(0);
	}

	/**
	 * @param sourceBorders {left, top, right, bottom} border widths in the bitmap
	 * @param borders {left, top, right, bottom} widths they are drawn at inside the bounds
	 */
	public void setIcon(BackgroundData data, float[] sourceBorders, float[] borders,
			boolean force) {
		this.sourceBorders = copyOfFour(sourceBorders);
		this.borders = copyOfFour(borders);
		setBackground(data, force);
	}

	@Override
	protected void drawBitmap(GL10 gl, Bitmap bitmap, float drawAlpha) {
		RectF b = getBounds();
		float[] xs = edges(b.left, b.right, borders[0], borders[2]);
		float[] ys = edges(b.top, b.bottom, borders[1], borders[3]);
		float[] us = edges(0.0f, 1.0f, sourceBorders[0] / bitmap.getWidth(),
				sourceBorders[2] / bitmap.getWidth());
		float[] vs = edges(0.0f, 1.0f, sourceBorders[1] / bitmap.getHeight(),
				sourceBorders[3] / bitmap.getHeight());
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				int i = row * 4 + col;
				vertexBuffer.put(i * 2, xs[col]).put(i * 2 + 1, ys[row]);
				texBuffer.put(i * 2, us[col]).put(i * 2 + 1, vs[row]);
			}
		}
		for (int i = 0; i < 64; i++) {
			colorBuffer.put(i, drawAlpha);
		}
		GLMatrixManager.getInstance().drawMesh(gl, texBuffer, colorBuffer, vertexBuffer,
				indexBuffer);
	}

	/**
	 * The four grid lines between from and to with bands of near and far at the ends; bands
	 * wider than the span together shrink in proportion.
	 */
	private static float[] edges(float from, float to, float near, float far) {
		float span = to - from;
		float total = Math.max(0.0f, near) + Math.max(0.0f, far);
		float scale = total > span && total > 0 ? span / total : 1.0f;
		return new float[] { from, from + Math.max(0.0f, near) * scale,
				to - Math.max(0.0f, far) * scale, to };
	}

	private static float[] copyOfFour(float[] values) {
		float[] result = new float[4];
		if (values != null) {
			System.arraycopy(values, 0, result, 0, Math.min(4, values.length));
		}
		return result;
	}
}
