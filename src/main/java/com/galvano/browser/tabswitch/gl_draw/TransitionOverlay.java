package com.galvano.browser.tabswitch.gl_draw;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.galvano.browser.tabswitch.MultiWindowStateManager;
import com.galvano.browser.tabswitch.gl_draw.data.BackgroundData;
import com.galvano.browser.tabswitch.gl_draw.glview.GLLabelView;
import com.galvano.browser.tabswitch.gl_draw.glview.GLView;

import javax.microedition.khronos.opengles.GL10;

/**
 * The captured address bar across the top of the switcher, so the page's bar seems to leave and
 * come back. It follows the state manager: while entering or leaving (Init) and while switching
 * mode, the bar sits in place at 0 and has slid up and faded out at 1. Otherwise it stays out.
 */
public class TransitionOverlay extends GLView implements MultiWindowStateManager.OnAnimatListener {

	private final GLLabelView bar = new GLLabelView();
	private final GLLabelView label = new GLLabelView();
	private MultiWindowStateManager stateManager;

	/**
	 * 0: the bar in place; 1: gone.
	 */
	private float progress = 1.0f;

	public TransitionOverlay() {
		bar.setScaleType(GLLabelView.ScaleType.FitXY);
		label.setScaleType(GLLabelView.ScaleType.FitXY);
	}

	/**
	 * The address bar capture, and the capture drawn over it; either may be null.
	 */
	public void setBitmaps(Bitmap addressBar, Bitmap labelBitmap) {
		bar.setBackground(addressBar == null ? null : new BackgroundData(addressBar), true);
		label.setBackground(labelBitmap == null ? null : new BackgroundData(labelBitmap), true);
		layoutBar();
	}

	public void setStateManager(MultiWindowStateManager manager) {
		stateManager = manager;
		manager.addAnimatListener(this);
	}

	@Override
	public void setBounds(RectF bounds) {
		super.setBounds(bounds);
		layoutBar();
	}

	@Override
	public void onAnimationStart(float start) {
		follow(start);
	}

	@Override
	public void onAnimationUpdate(float start, float end) {
		follow(end);
	}

	@Override
	public void onAnimationEnd(float end) {
		follow(end);
	}

	@Override
	public void onDraw(GL10 gl) {
		bar.draw(gl);
		label.draw(gl);
	}

	@Override
	public void destroy() {
		super.destroy();
		bar.destroy();
		label.destroy();
	}

	private void follow(float value) {
		MultiWindowStateManager.ManagerState state = stateManager.getState();
		if (state == MultiWindowStateManager.ManagerState.Init) {
			progress = value;
		} else if (state == MultiWindowStateManager.ManagerState.IncognitoModeSwitch) {
			// In the middle step of a mode switch the bar stays out.
			progress = stateManager.getAction() == MultiWindowStateManager.AnimationAction.ModeSwitching
					? 1.0f : value;
		} else {
			return;
		}
		layoutBar();
		requestRender();
	}

	/**
	 * The bar spans the width at its captured aspect ratio and moves up by its height as progress
	 * goes to 1, fading out.
	 */
	private void layoutBar() {
		RectF b = getBounds();
		int[] size = bar.getSize();
		float height = size[0] > 0 ? b.width() * size[1] / size[0] : 0.0f;
		float top = b.top - height * progress;
		RectF rect = new RectF(b.left, top, b.right, top + height);
		bar.setBounds(rect);
		label.setBounds(rect);
		bar.setAlpha(1.0f - progress);
		label.setAlpha(1.0f - progress);
	}
}
