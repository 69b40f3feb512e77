package com.galvano.browser.tabswitch.gl_draw;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.galvano.browser.tabswitch.gl_draw.data.GLBitmapCache;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLMatrixManager;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLRender;
import com.galvano.browser.tabswitch.gl_draw.glview.GLViewScene;
import com.galvano.browser.tabswitch.gl_draw.igl_draw.ITouchEvent;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * The surface the tab switcher is drawn on. It owns a GLViewScene, renders it on request through
 * GLRender, and turns touches and gestures into the scene's ITouchEvent calls on the GL thread.
 * The init task runs once, on the GL thread, when the surface first has its size.
 *
 * Where the device offers no EGL display there is no GL thread: GL tasks then run at once on the
 * calling thread, the view's own size stands for the surface size, and frames are run on the UI
 * thread every 16 ms while rendering is requested.
 */
public class GLUIView extends GLSurfaceView {

	private static final long FRAME_MS = 16L;

	/**
	 * The view GL tasks go to, and the thread it renders on (null until a surface exists).
	 */
	private static GLUIView current;
	private static volatile Thread glThread;

	private final GLViewScene scene = new GLViewScene();
	private final boolean hasGL;
	private final GestureDetector gestureDetector;

	private Runnable initTask;
	private volatile boolean sized = false;
	private volatile boolean initialized = false;
	private volatile boolean paused = false;
	private volatile boolean sceneVisible = false;
	private volatile boolean touchCancelled = false;

	private boolean surfaceCreated = false;
	private boolean framePending = false;
	private final Runnable frameTask = new Runnable() {
		@Override
		public void run() {
			framePending = false;
			if (surfaceCreated) {
				GLRender.drawFrame(null);
			}
		}
	};

	public GLUIView(Context context, AttributeSet attrs) {
		super(context, attrs);
		current = this;
		GLMatrixManager.getInstance().loadShaderSources(context.getResources());
		GLRender.attach(this, scene);
		hasGL = isGLAvailable();
		if (hasGL) {
			setEGLContextClientVersion(2);
			setPreserveEGLContextOnPause(true);
			setRenderer(new SceneRenderer());
			setRenderMode(RENDERMODE_WHEN_DIRTY);
		}
		gestureDetector = new GestureDetector(context, new GestureListener());
	}

	public GLViewScene getScene() {
		return scene;
	}

	/**
	 * Runs task on the GL thread, or at once when no GL thread is alive or the caller is on it.
	 */
	public static void runOnGLThread(Runnable task) {
		Thread thread = glThread;
		GLUIView view = current;
		if (view == null || thread == null || !thread.isAlive()
				|| thread == Thread.currentThread()) {
			task.run();
		} else {
			view.queueEvent(task);
		}
	}

	/**
	 * Runs once on the GL thread when the surface first has its size (at once if it has).
	 */
	public void setInitTask(Runnable task) {
		initTask = task;
		if (sized) {
			runOnGLThread(new Runnable() {
				@Override
				public void run() {
					runInitTask();
				}
			});
		}
	}

	/**
	 * Runs task on the UI thread after the current event.
	 */
	public void postTask(Runnable task) {
		post(task);
	}

	/**
	 * Whether the init task has run and rendering is not paused.
	 */
	public boolean isReady() {
		return initialized && !paused;
	}

	/**
	 * Shows the scene for a new appearance of the switcher; a gesture still running is dropped.
	 * Runs on the GL thread.
	 */
	public void prepare() {
		sceneVisible = true;
		scene.setVisible(true);
		touchCancelled = true;
	}

	/**
	 * Drops the rest of the current gesture; touches count again from the next finger down.
	 */
	public void cancelTouch() {
		touchCancelled = true;
	}

	@Override
	public void onPause() {
		paused = true;
		if (hasGL) {
			super.onPause();
		}
	}

	@Override
	public void onResume() {
		paused = false;
		if (hasGL) {
			super.onResume();
		}
		GLRender.requestRender();
	}

	@Override
	public void requestRender() {
		if (hasGL) {
			super.requestRender();
		} else if (!framePending) {
			framePending = true;
			postDelayed(frameTask, FRAME_MS);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (!hasGL && w > 0 && h > 0) {
			GLRender.setGLThread(Thread.currentThread());
			if (!surfaceCreated) {
				surfaceCreated = true;
				onSceneCreated(null);
			}
			onSceneChanged(null, w, h);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled switcher still takes the touches so they do not reach the page below.
		if (!isEnabled()) {
			return true;
		}
		final int action = event.getActionMasked();
		final float x = event.getX();
		final float y = event.getY();
		if (action == MotionEvent.ACTION_DOWN) {
			touchCancelled = false;
			dispatch(new TouchCall() {
				@Override
				void call(ITouchEvent touch) {
					touch.onTouchBegin(x, y);
				}
			});
		}
		if (touchCancelled) {
			return true;
		}
		// Taps and flings are reported while the detector sees the event, before the finger-up
		// below clears the touched view.
		gestureDetector.onTouchEvent(event);
		if (action == MotionEvent.ACTION_MOVE) {
			dispatch(new TouchCall() {
				@Override
				void call(ITouchEvent touch) {
					touch.onTouchMove(x, y);
				}
			});
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			dispatch(new TouchCall() {
				@Override
				void call(ITouchEvent touch) {
					touch.onTouchUp(x, y);
				}
			});
		}
		return true;
	}

	private void dispatch(final TouchCall call) {
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				// A gesture cancelled meanwhile drops what is still queued of it.
				if (!touchCancelled) {
					call.call(scene.getTouchEvents());
				}
			}
		});
	}

	private void runInitTask() {
		if (initialized || initTask == null) {
			return;
		}
		initialized = true;
		initTask.run();
	}

	private void onSceneCreated(GL10 gl) {
		// A new context has none of the old textures.
		GLBitmapCache.getInstance().clear();
		scene.releaseThread();
		scene.onSurfaceCreated(gl);
		scene.setVisible(sceneVisible);
	}

	private void onSceneChanged(GL10 gl, int width, int height) {
		scene.onSurfaceChanged(gl, width, height);
		sized = true;
		runInitTask();
		GLRender.requestRender();
	}

	private static boolean isGLAvailable() {
		try {
			EGL10 egl = (EGL10) EGLContext.getEGL();
			EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			return display != null && display != EGL10.EGL_NO_DISPLAY;
		} catch (Throwable e) {
			return false;
		}
	}

	private abstract static class TouchCall {
		abstract void call(ITouchEvent touch);
	}

	private class SceneRenderer implements GLSurfaceView.Renderer {
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			glThread = Thread.currentThread();
			GLRender.setGLThread(glThread);
			onSceneCreated(gl);
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			onSceneChanged(gl, width, height);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			GLRender.drawFrame(gl);
		}
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			final float x = e.getX();
			final float y = e.getY();
			dispatch(new TouchCall() {
				@Override
				void call(ITouchEvent touch) {
					touch.onTouchDown(x, y);
				}
			});
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, final float distanceX,
				final float distanceY) {
			final float x = e2.getX();
			final float y = e2.getY();
			final float startX = e1 == null ? x : e1.getX();
			final float startY = e1 == null ? y : e1.getY();
			dispatch(new TouchCall() {
				@Override
				void call(ITouchEvent touch) {
					touch.onFling(x, y, startX, startY, distanceX, distanceY);
				}
			});
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX,
				final float velocityY) {
			final float x = e2.getX();
			final float y = e2.getY();
			final float startX = e1 == null ? x : e1.getX();
			final float startY = e1 == null ? y : e1.getY();
			dispatch(new TouchCall() {
				@Override
				void call(ITouchEvent touch) {
					touch.onScale(startX, startY, x, y, velocityX, velocityY);
				}
			});
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			final float x = e.getX();
			final float y = e.getY();
			dispatch(new TouchCall() {
				@Override
				void call(ITouchEvent touch) {
					touch.onHover(GLUIView.this, x, y);
				}
			});
		}
	}
}
