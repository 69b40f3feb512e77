package com.galvano.browser.tabswitch.gl_draw.gl_base;

import android.opengl.GLES20;

import javax.microedition.khronos.opengles.GL10;

/**
 * Blend state of the switcher, plus two switches: debugging (thread checks, GL errors, animation
 * figures) and whether a card that became fully transparent gives back its textures.
 */
public class GLAlphaManager {

	private static GLAlphaManager instance;

	private boolean debugEnabled = false;

	/**
	 * Released textures are uploaded again the next time the card is drawn.
	 */
	private boolean releaseHidden = true;

	public static synchronized GLAlphaManager getInstance() {
		if (instance == null) {
			instance = new GLAlphaManager();
		}
		return instance;
	}

	/**
	 * Colours are premultiplied by alpha, hence ONE and ONE_MINUS_SRC_ALPHA.
	 */
	public void init(GL10 gl) {
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}

	public boolean isDebugEnabled() {
		return debugEnabled;
	}

	public boolean shouldReleaseHidden() {
		return releaseHidden;
	}
}
