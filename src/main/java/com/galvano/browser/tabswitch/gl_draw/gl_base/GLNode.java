package com.galvano.browser.tabswitch.gl_draw.gl_base;

import android.opengl.GLES20;

import com.galvano.browser.utils.BrowserLogger;

/**
 * Base of every GL object (views, the scene, the renderer). beginGLCall and endGLCall bracket a
 * run of GL calls and may nest. With debugging on, the first call binds the thread, later calls
 * from another thread throw, and the outermost end logs any pending GL error.
 */
public abstract class GLNode extends ThreadGuard {

	/**
	 * How deep the current beginGLCall nesting is.
	 */
	private int callDepth = 0;

	public void beginGLCall() {
		checkThread();
		callDepth++;
	}

	public void endGLCall() {
		if (callDepth > 0) {
			callDepth--;
		}
		if (callDepth == 0 && isThreadCheckEnabled()) {
			int error = GLES20.glGetError();
			if (error != GLES20.GL_NO_ERROR) {
				BrowserLogger.error("GLNode", getClass().getSimpleName() + " GL error " + error);
			}
		}
	}

	/**
	 * Thread checks follow the debug switch of GLAlphaManager.
	 */
	@Override
	public boolean isThreadCheckEnabled() {
		return GLAlphaManager.getInstance().isDebugEnabled();
	}
}
