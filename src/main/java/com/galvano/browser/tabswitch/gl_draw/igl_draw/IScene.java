package com.galvano.browser.tabswitch.gl_draw.igl_draw;

import javax.microedition.khronos.opengles.GL10;

/**
 * What a GL surface shows: surface callbacks, the drawing of a frame and the touch input.
 */
public interface IScene {
	void onSurfaceCreated(GL10 gl);

	void onSurfaceChanged(GL10 gl, int width, int height);

	void onDrawFrame(GL10 gl);

	/**
	 * Releases what the scene's views hold on the GL side.
	 */
	void update();

	ITouchEvent getTouchEvents();

	void setVisible(boolean visible);

	/**
	 * Lets the next GL call bind the thread again (a new GL thread after a restart).
	 */
	void releaseThread();
}
