package com.galvano.browser.tabswitch.gl_draw.gl_base;

import android.animation.TimeInterpolator;
import android.os.SystemClock;

/**
 * A value animated from start to end over a duration, advanced once per rendered frame by
 * GLRender from SystemClock.uptimeMillis. Without an interpolator the value moves linearly.
 * Every frame reports an update; the last update carries exactly the end value and is followed by
 * onTimerEnd. cancel stops the timer without an end report.
 */
public class GLTimer {

	public interface OnAnimatListener {
		void onTimerStart(float start);

		void onTimerUpdate(float from, float to);

		void onTimerEnd(float end);
	}

	private final float startValue;
	private final float endValue;
	private final long duration;
	private final OnAnimatListener listener;
	private TimeInterpolator interpolator;

	private long startTime;
	private boolean running = false;
	private float fraction = 0.0f;
	private float currentValue;

	private GLTimer(float start, float end, long duration, OnAnimatListener listener) {
		this.startValue = start;
		this.endValue = end;
		this.duration = Math.max(0, duration);
		this.listener = listener;
		this.currentValue = start;
	}

	public static GLTimer create(float start, float end, long duration, OnAnimatListener listener) {
		return new GLTimer(start, end, duration, listener);
	}

	public void setInterpolator(TimeInterpolator interpolator) {
		this.interpolator = interpolator;
	}

	/**
	 * Time counts from this call; the first update comes with the next frame.
	 */
	public void start() {
		startTime = SystemClock.uptimeMillis();
		fraction = 0.0f;
		currentValue = startValue;
		running = true;
		GLRender.addTimer(this);
		listener.onTimerStart(startValue);
	}

	public void cancel() {
		running = false;
		GLRender.removeTimer(this);
	}

	public boolean isRunning() {
		return running;
	}

	public float getCurrentValue() {
		return currentValue;
	}

	/**
	 * Progress from 0 at the start to 1 at the end, after the interpolator.
	 */
	public float getTargetValue() {
		return fraction;
	}

	/**
	 * Called by GLRender once a frame.
	 */
	void update(long now) {
		if (!running) {
			return;
		}
		float t = duration == 0 ? 1.0f : Math.min(1.0f, (now - startTime) / (float) duration);
		boolean finished = t >= 1.0f;
		fraction = finished ? 1.0f : (interpolator != null ? interpolator.getInterpolation(t) : t);
		float previous = currentValue;
		currentValue = finished ? endValue : startValue + (endValue - startValue) * fraction;
		if (finished) {
			running = false;
			GLRender.removeTimer(this);
		}
		listener.onTimerUpdate(previous, currentValue);
		if (finished) {
			listener.onTimerEnd(endValue);
		}
	}
}
