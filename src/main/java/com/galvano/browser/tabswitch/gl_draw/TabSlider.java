package com.galvano.browser.tabswitch.gl_draw;

import android.graphics.RectF;

import com.galvano.browser.tabswitch.MultiWindowStateManager;
import com.galvano.browser.tabswitch.gl_draw.data.BackgroundData;
import com.galvano.browser.tabswitch.gl_draw.glview.GLLabelView;
import com.galvano.browser.tabswitch.gl_draw.glview.GLView;

import javax.microedition.khronos.opengles.GL10;

/**
 * A page that moves between two rectangles (screen coordinates) with the state manager's value:
 * the new-tab page growing from the new-tab tile to the screen while a tab is created
 * (Createing), and the current page's thumbnail shrinking and growing back while the mode is
 * switched (IncognitoModeSwitch). It is drawn inside its bounds only.
 */
public class TabSlider extends GLView implements MultiWindowStateManager.OnAnimatListener {

	private static final int PAGE_COLOR = 0xFFFFFFFF;
	private static final int INCOGNITO_PAGE_COLOR = 0xFF3C3C3C;

	private final GLLabelView page = new GLLabelView();
	private final RectF fromRect = new RectF();
	private final RectF toRect = new RectF();
	private MultiWindowStateManager stateManager;
	private boolean incognito = false;

	/**
	 * 0: at the first rectangle; 1: at the second.
	 */
	private float progress = 0.0f;

	public TabSlider() {
		page.setScaleType(GLLabelView.ScaleType.FitXY);
		page.setBackgroundColor(PAGE_COLOR);
	}

	public void setStateManager(MultiWindowStateManager manager) {
		stateManager = manager;
		manager.addAnimatListener(this);
	}

	/**
	 * The area the slider may draw in.
	 */
	public void setBackgroundRect(RectF rect) {
		setBounds(new RectF(rect));
	}

	public void setTransitionRects(RectF from, RectF to) {
		fromRect.set(from);
		toRect.set(to);
		layoutPage();
	}

	public void setThumbnail(BackgroundData data) {
		page.setBackground(data, true);
		requestRender();
	}

	/**
	 * The colour of the blank page is that of the mode.
	 */
	public void setIncognito(boolean incognito) {
		this.incognito = incognito;
		page.setBackgroundColor(incognito ? INCOGNITO_PAGE_COLOR : PAGE_COLOR);
	}

	/**
	 * Starts a blank page at the first rectangle; the state manager's animation moves it.
	 */
	public void startAnimation() {
		page.setBackground(null, false);
		page.setBackgroundColor(incognito ? INCOGNITO_PAGE_COLOR : PAGE_COLOR);
		RectF area = new RectF(fromRect);
		area.union(toRect);
		setBounds(area);
		progress = 0.0f;
		layoutPage();
		requestRender();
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
		page.draw(gl);
	}

	@Override
	public void destroy() {
		super.destroy();
		page.destroy();
	}

	private void follow(float value) {
		MultiWindowStateManager.ManagerState state = stateManager.getState();
		if (state == MultiWindowStateManager.ManagerState.Createing) {
			progress = value;
		} else if (state == MultiWindowStateManager.ManagerState.IncognitoModeSwitch) {
			// The thumbnail stays small in the middle step of a mode switch.
			progress = stateManager.getAction() == MultiWindowStateManager.AnimationAction.ModeSwitching
					? 1.0f : value;
		} else {
			return;
		}
		layoutPage();
		requestRender();
	}

	private void layoutPage() {
		float p = progress;
		page.setBounds(new RectF(fromRect.left + (toRect.left - fromRect.left) * p,
				fromRect.top + (toRect.top - fromRect.top) * p,
				fromRect.right + (toRect.right - fromRect.right) * p,
				fromRect.bottom + (toRect.bottom - fromRect.bottom) * p));
	}
}
