package com.galvano.browser.tabswitch.gl_draw.glview;

import android.graphics.RectF;

import com.galvano.browser.tabswitch.gl_draw.data.BackgroundData;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLMatrixManager;

import javax.microedition.khronos.opengles.GL10;

/**
 * A view that shows an image over its background and can be moved and turned. The offset is
 * added to its own coordinates; the rotation turns it around the pivot, which is in the parent's
 * coordinates. Drawing, clipping and hit testing all apply the same transform.
 */
public class GLImageView extends GLView {

	private final GLLabelView image = new GLLabelView();

	private float pivotX = 0.0f;
	private float pivotY = 0.0f;
	private float offsetX = 0.0f;
	private float offsetY = 0.0f;
	private float rotation = 0.0f;

	public void setScaleType(GLLabelView.ScaleType type) {
		image.setScaleType(type);
	}

	public void setImage(BackgroundData data, boolean force) {
		image.setBackground(data, force);
		requestRender();
	}

	/**
	 * The drawing object of the image (the view's own renderer draws its background).
	 */
	public GLLabelView getImage() {
		return image;
	}

	/**
	 * The point the view turns around, in the parent's coordinates.
	 */
	public void setPivot(float x, float y) {
		pivotX = x;
		pivotY = y;
		requestRender();
	}

	/**
	 * {x, y} added to the view's coordinates before it is turned.
	 */
	public void setOffset(float[] offset) {
		offsetX = offset[0];
		offsetY = offset[1];
		requestRender();
	}

	public float[] getOffset() {
		return new float[] { offsetX, offsetY };
	}

	/**
	 * Clockwise on screen, in degrees.
	 */
	public void setRotation(float degrees) {
		rotation = degrees;
		requestRender();
	}

	public float getRotation() {
		return rotation;
	}

	/**
	 * Saves the matrix and turns it around the pivot; popTransform restores it.
	 */
	public void pushTransform(GL10 gl) {
		GLMatrixManager manager = GLMatrixManager.getInstance();
		manager.saveMatrix(gl);
		if (rotation != 0.0f) {
			manager.translate(gl, pivotX, pivotY, 0.0f);
			manager.rotate(gl, rotation, 0.0f, 0.0f, 1.0f);
			manager.translate(gl, -pivotX, -pivotY, 0.0f);
		}
	}

	public void popTransform(GL10 gl) {
		GLMatrixManager.getInstance().restoreMatrix(gl);
	}

	/**
	 * Whether the point (x, y), in the parent's coordinates, falls on rect, given in the view's
	 * own coordinates.
	 */
	public boolean hitTest(float x, float y, RectF rect) {
		float[] p = { x, y };
		rotate(p, -rotation);
		return rect.contains(p[0] - offsetX, p[1] - offsetY);
	}

	/**
	 * The image's own size when it has one, else the bounds' size.
	 */
	@Override
	public float[] getSize() {
		int[] size = image.getSize();
		if (size[0] > 0 && size[1] > 0) {
			return new float[] { size[0], size[1] };
		}
		return super.getSize();
	}

	/**
	 * The on-screen box around the moved and turned bounds, cut to the parent's clip.
	 */
	@Override
	public RectF getClippedBounds() {
		RectF b = getBounds();
		float[] corners = { b.left, b.top, b.right, b.top, b.left, b.bottom, b.right, b.bottom };
		RectF box = null;
		for (int i = 0; i < corners.length; i += 2) {
			float[] p = { corners[i] + offsetX, corners[i + 1] + offsetY };
			rotate(p, rotation);
			if (box == null) {
				box = new RectF(p[0], p[1], p[0], p[1]);
			} else {
				box.union(p[0], p[1]);
			}
		}
		float[] parentOffset = { 0.0f, 0.0f };
		accumulateOffset(parentOffset);
		box.offset(parentOffset[0], parentOffset[1]);
		GLView parent = getParent();
		if (parent != null && !box.intersect(parent.getClippedBounds())) {
			box.setEmpty();
		}
		return box;
	}

	@Override
	public void draw(GL10 gl) {
		if (!isVisible()) {
			return;
		}
		pushTransform(gl);
		GLMatrixManager.getInstance().translate(gl, offsetX, offsetY, 0.0f);
		super.draw(gl);
		popTransform(gl);
	}

	@Override
	public void drawSelf(GL10 gl) {
		super.drawSelf(gl);
		image.draw(gl);
	}

	@Override
	public void setBounds(RectF bounds) {
		super.setBounds(bounds);
		image.setBounds(getBounds());
	}

	@Override
	public void setAlpha(float alpha) {
		super.setAlpha(alpha);
		image.setAlpha(alpha);
	}

	@Override
	public void onVisibilityChanged(GLView source, boolean visible) {
		super.onVisibilityChanged(source, visible);
		image.setVisible(source.isVisible());
	}

	@Override
	public void destroy() {
		super.destroy();
		image.destroy();
	}

	@Override
	public void releaseThread() {
		super.releaseThread();
		image.releaseThread();
	}

	/**
	 * Turns p (parent coordinates) around the pivot by degrees, clockwise on screen.
	 */
	private void rotate(float[] p, float degrees) {
		if (degrees == 0.0f) {
			return;
		}
		double r = Math.toRadians(degrees);
		float cos = (float) Math.cos(r);
		float sin = (float) Math.sin(r);
		float dx = p[0] - pivotX;
		float dy = p[1] - pivotY;
		p[0] = pivotX + dx * cos - dy * sin;
		p[1] = pivotY + dx * sin + dy * cos;
	}
}
