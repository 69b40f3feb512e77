package com.galvano.browser.tabswitch.gl_draw.gl_base;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import com.galvano.browser.tabswitch.gl_draw.igl_draw.IScene;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Frame loop of the switcher's surface. Each frame (drawFrame) runs the frame callbacks, advances
 * the running GLTimers, then draws the scene, and asks for one more frame while anything is still
 * moving. The surface renders only on request; nothing renders while paused, and requests made
 * only "if active" are dropped while the switcher is not active.
 */
public class GLRender {

	/**
	 * Called at the start of every frame on the GL thread until removed.
	 */
	public interface IRenderFrame {
		void onRenderFrame(GL10 gl);
	}

	private static GLSurfaceView surfaceView;
	private static IScene scene;
	private static volatile Thread glThread;

	private static volatile boolean paused = false;
	private static volatile boolean active = false;
	private static volatile boolean dirty = false;

	private static final CopyOnWriteArrayList<IRenderFrame> renderFrames =
			new CopyOnWriteArrayList<IRenderFrame>();
	private static final CopyOnWriteArrayList<GLTimer> timers = new CopyOnWriteArrayList<GLTimer>();

	/**
	 * Binds the loop to the surface that shows the scene.
	 */
	public static void attach(GLSurfaceView view, IScene viewScene) {
		surfaceView = view;
		scene = viewScene;
	}

	/**
	 * The thread frames and GL tasks run on.
	 */
	public static void setGLThread(Thread thread) {
		glThread = thread;
	}

	public static void requestRender() {
		requestRender(false);
	}

	/**
	 * @param ifActive true to ask only while the switcher is active
	 */
	public static void requestRender(boolean ifActive) {
		if (paused || (ifActive && !active)) {
			return;
		}
		dirty = true;
		GLSurfaceView view = surfaceView;
		if (view != null) {
			view.requestRender();
		}
	}

	/**
	 * Marks that the scene changed and needs one more frame.
	 */
	public static void markDirty(boolean isDirty) {
		dirty = isDirty;
		if (isDirty) {
			requestRender();
		}
	}

	public static void setPaused(boolean isPaused) {
		paused = isPaused;
		if (!isPaused) {
			requestRender();
		}
	}

	public static void setActive(boolean isActive) {
		active = isActive;
		if (isActive) {
			requestRender();
		}
	}

	public static void addRenderFrame(IRenderFrame frame) {
		if (frame != null && !renderFrames.contains(frame)) {
			renderFrames.add(frame);
		}
		requestRender();
	}

	public static void removeRenderFrame(IRenderFrame frame) {
		renderFrames.remove(frame);
	}

	static void addTimer(GLTimer timer) {
		if (!timers.contains(timer)) {
			timers.add(timer);
		}
		requestRender();
	}

	static void removeTimer(GLTimer timer) {
		timers.remove(timer);
	}

	/**
	 * With debugging on, throws when called off the GL thread.
	 */
	public static void checkGLThread() {
		Thread thread = glThread;
		if (GLAlphaManager.getInstance().isDebugEnabled() && thread != null
				&& thread != Thread.currentThread()) {
			throw new IllegalStateException("Not on the GL thread");
		}
	}

	/**
	 * One frame: callbacks, timers, then the scene. Runs on the GL thread; where there is no GL
	 * context (gl may be null) the same step runs the layout, touch and animation logic.
	 */
	public static void drawFrame(GL10 gl) {
		if (paused) {
			return;
		}
		dirty = false;
		for (IRenderFrame frame : renderFrames) {
			frame.onRenderFrame(gl);
		}
		long now = SystemClock.uptimeMillis();
		for (GLTimer timer : timers) {
			timer.update(now);
		}
		IScene current = scene;
		if (current != null) {
			current.onDrawFrame(gl);
		}
		if (dirty || !timers.isEmpty() || !renderFrames.isEmpty()) {
			GLSurfaceView view = surfaceView;
			if (view != null) {
				view.requestRender();
			}
		}
	}
}
