package com.galvano.browser.tabswitch.gl_draw.glview;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.galvano.browser.tabswitch.gl_draw.data.BackgroundData;
import com.galvano.browser.tabswitch.gl_draw.data.GLBitmapCache;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLMatrixManager;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLNode;
import com.galvano.browser.tabswitch.gl_draw.util.GLBufferUtils;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The drawing object inside a view: a colour fill (one colour, a top-to-bottom pair, or four
 * corners) and, over it, a bitmap or text from BackgroundData, as one quad at its bounds in the
 * current matrix space. It is not a view: it has no children and takes no touches.
 */
public class GLLabelView extends GLNode {

	public enum ScaleType {
		/**
		 * Stretched to the bounds.
		 */
		FitXY,
		/**
		 * Scaled to fit inside the bounds keeping its aspect ratio, centred.
		 */
		FitCenter
	}

	private final RectF bounds = new RectF();
	private BackgroundData background;
	private int[] colors;
	private float alpha = 1.0f;
	private boolean visible = true;
	private ScaleType scaleType = ScaleType.FitCenter;

	/**
	 * The bitmap whose texture was last drawn, so its texture can be given back.
	 */
	private Bitmap drawnBitmap;

	private final FloatBuffer vertexBuffer = GLBufferUtils.createFloatBuffer(8);
	private final FloatBuffer texBuffer = GLBufferUtils.createFloatBuffer(8);
	private final FloatBuffer colorBuffer = GLBufferUtils.createFloatBuffer(16);

	/**
	 * @param force true to upload the bitmap again even if it is the one already shown
	 */
	public void setBackground(BackgroundData data, boolean force) {
		if (force || data != background) {
			releaseTexture();
		}
		background = data;
	}

	public BackgroundData getBackground() {
		return background;
	}

	/**
	 * 1 colour fills; 2 colours run from top to bottom; 4 colours are top-left, top-right,
	 * bottom-left, bottom-right.
	 */
	public void setBackgroundColor(int... color) {
		colors = color == null ? null : color.clone();
	}

	public void setAlpha(float alpha) {
		this.alpha = Math.max(0.0f, Math.min(1.0f, alpha));
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setScaleType(ScaleType type) {
		scaleType = type;
	}

	public void setBounds(RectF rect) {
		if (rect == null) {
			return;
		}
		bounds.set(rect);
	}

	/**
	 * [left, top, width, height]
	 */
	public void setBounds(float x, float y, float width, float height) {
		bounds.set(x, y, x + width, y + height);
	}

	public RectF getBounds() {
		return bounds;
	}

	/**
	 * Width and height of the bitmap or text in pixels; {0, 0} when there is none. The array is
	 * the caller's to change.
	 */
	public int[] getSize() {
		Bitmap bitmap = background == null ? null : background.getBitmap();
		if (bitmap == null || bitmap.isRecycled()) {
			return new int[] { 0, 0 };
		}
		return new int[] { bitmap.getWidth(), bitmap.getHeight() };
	}

	/**
	 * Draws unless hidden or fully transparent.
	 */
	public void draw(GL10 gl) {
		if (!visible || alpha == 0.0f) {
			return;
		}
		onDraw(gl);
	}

	public void onDraw(GL10 gl) {
		float drawAlpha = alpha * GLBitmapCache.getInstance().getAlpha();
		if (bounds.isEmpty() || drawAlpha <= 0.0f) {
			return;
		}
		beginGLCall();
		if (colors != null && colors.length > 0) {
			drawColors(gl, drawAlpha);
		}
		Bitmap bitmap = background == null ? null : background.getBitmap();
		if (bitmap != drawnBitmap) {
			releaseTexture();
		}
		int texture = GLBitmapCache.getInstance().getTexture(bitmap);
		if (texture != 0) {
			drawnBitmap = bitmap;
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
			drawBitmap(gl, bitmap, drawAlpha);
		}
		endGLCall();
	}

	/**
	 * Draws the bound texture of bitmap at the bounds, placed by the scale type.
	 */
	protected void drawBitmap(GL10 gl, Bitmap bitmap, float drawAlpha) {
		RectF dst = new RectF(bounds);
		if (scaleType == ScaleType.FitCenter) {
			float scale = Math.min(bounds.width() / bitmap.getWidth(),
					bounds.height() / bitmap.getHeight());
			float w = bitmap.getWidth() * scale;
			float h = bitmap.getHeight() * scale;
			dst.set(bounds.centerX() - w / 2, bounds.centerY() - h / 2, bounds.centerX() + w / 2,
					bounds.centerY() + h / 2);
		}
		putQuad(vertexBuffer, dst.left, dst.top, dst.right, dst.bottom);
		putQuad(texBuffer, 0.0f, 0.0f, 1.0f, 1.0f);
		for (int i = 0; i < 16; i++) {
			colorBuffer.put(i, drawAlpha);
		}
		GLMatrixManager.getInstance().drawMesh(gl, texBuffer, colorBuffer, vertexBuffer, null);
	}

	private void drawColors(GL10 gl, float drawAlpha) {
		// Vertex order of the strip: top-left, bottom-left, top-right, bottom-right.
		int[] corner;
		if (colors.length >= 4) {
			corner = new int[] { colors[0], colors[2], colors[1], colors[3] };
		} else if (colors.length >= 2) {
			corner = new int[] { colors[0], colors[1], colors[0], colors[1] };
		} else {
			corner = new int[] { colors[0], colors[0], colors[0], colors[0] };
		}
		for (int i = 0; i < 4; i++) {
			putPremultiplied(colorBuffer, i * 4, corner[i], drawAlpha);
		}
		putQuad(vertexBuffer, bounds.left, bounds.top, bounds.right, bounds.bottom);
		GLMatrixManager.getInstance().drawMesh(gl, null, colorBuffer, vertexBuffer, null);
	}

	/**
	 * Writes the four corners of a rectangle in strip order.
	 */
	static void putQuad(FloatBuffer buffer, float left, float top, float right, float bottom) {
		buffer.put(0, left).put(1, top);
		buffer.put(2, left).put(3, bottom);
		buffer.put(4, right).put(5, top);
		buffer.put(6, right).put(7, bottom);
	}

	/**
	 * Writes an ARGB colour as RGBA floats premultiplied by its alpha times drawAlpha.
	 */
	static void putPremultiplied(FloatBuffer buffer, int offset, int color, float drawAlpha) {
		float a = ((color >>> 24) / 255.0f) * drawAlpha;
		buffer.put(offset, ((color >> 16) & 0xff) / 255.0f * a);
		buffer.put(offset + 1, ((color >> 8) & 0xff) / 255.0f * a);
		buffer.put(offset + 2, (color & 0xff) / 255.0f * a);
		buffer.put(offset + 3, a);
	}

	/**
	 * Gives back the texture of the drawn bitmap; it is uploaded again when next drawn.
	 */
	public void releaseTexture() {
		if (drawnBitmap != null) {
			GLBitmapCache.getInstance().release(drawnBitmap);
			drawnBitmap = null;
		}
	}

	public void destroy() {
		releaseTexture();
	}
}
