package com.galvano.browser.tabswitch.gl_draw.igl_draw;

import android.view.View;

/**
 * Touch input of the GL view tree, in the coordinates of the receiver's parent. GLUIView turns
 * MotionEvents and gestures into these calls. Each returns true when the receiver takes the
 * event.
 */
public interface ITouchEvent {
	/**
	 * A finger went down; picks the view that gets the rest of the gesture.
	 */
	boolean onTouchBegin(float x, float y);

	/**
	 * A tap (finger down and up without moving).
	 */
	boolean onTouchDown(float x, float y);

	boolean onTouchMove(float x, float y);

	/**
	 * The finger went up or the gesture was cancelled.
	 */
	boolean onTouchUp(float x, float y);

	/**
	 * A drag step: current point, start point, and the distance moved since the last step
	 * (positive when moving left or up).
	 */
	boolean onFling(float x1, float y1, float x2, float y2, float velocityX, float velocityY);

	/**
	 * A fling at release: start point, release point and velocity in pixels per second.
	 */
	boolean onScale(float x1, float y1, float x2, float y2, float velocityX, float velocityY);

	/**
	 * A long press; view is the surface that received it.
	 */
	boolean onHover(View view, float x, float y);
}
