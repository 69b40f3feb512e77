package com.galvano.browser.tabswitch.gl_draw.gl_base;

import android.content.res.Resources;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Entry point to the matrices and mesh drawing of the switcher. It holds one IGLMatrix (the
 * shader renderer) and forwards to it. loadShaderSources must run before init.
 */
public class GLMatrixManager {

	/**
	 * Matrix stack, projection and mesh drawing of one GL program.
	 */
	public interface IGLMatrix {
		void loadShaderSources(Resources r);

		void createProgram(GL10 gl);

		void resize(GL10 gl, int width, int height);

		void clear(GL10 gl);

		void getMatrix(GL10 gl, float[] modelMatrix);

		void setUseSecondSlot(GL10 gl, boolean use);

		void resetMatrix(GL10 gl);

		void setViewport(GL10 gl, int x, int y, int width, int height);

		void setOrtho(GL10 gl, float left, float right, float bottom, float top, float near,
				float far);

		void translate(GL10 gl, float tx, float ty, float tz);

		void rotate(GL10 gl, float a, float x, float y, float z);

		void pushMatrix(GL10 gl, boolean force);

		void popMatrix(GL10 gl, boolean force);

		void saveMatrix(GL10 gl);

		void restoreMatrix(GL10 gl);

		void drawMesh(GL10 gl, FloatBuffer texBuffer, FloatBuffer colorBuffer,
				FloatBuffer vertexBuffer, ByteBuffer indexBuffer);
	}

	private static GLMatrixManager instance;

	private final IGLMatrix matrix = new ShaderRenderer();

	public static synchronized GLMatrixManager getInstance() {
		if (instance == null) {
			instance = new GLMatrixManager();
		}
		return instance;
	}

	/**
	 * Reads the shader texts; makes no GL call.
	 */
	public void loadShaderSources(Resources r) {
		matrix.loadShaderSources(r);
	}

	/**
	 * Builds the program; runs on the GL thread each time a context is created.
	 */
	public void init(GL10 gl) {
		matrix.createProgram(gl);
	}

	public void resize(GL10 gl, int width, int height) {
		matrix.resize(gl, width, height);
	}

	public void clear(GL10 gl) {
		matrix.clear(gl);
	}

	public void saveMatrix(GL10 gl) {
		matrix.saveMatrix(gl);
	}

	public void restoreMatrix(GL10 gl) {
		matrix.restoreMatrix(gl);
	}

	public void translate(GL10 gl, float x, float y, float z) {
		matrix.translate(gl, x, y, z);
	}

	/**
	 * Rotates by degrees around the axis (x, y, z).
	 */
	public void rotate(GL10 gl, float degrees, float x, float y, float z) {
		matrix.rotate(gl, degrees, x, y, z);
	}

	public void drawMesh(GL10 gl, FloatBuffer texBuffer, FloatBuffer colorBuffer,
			FloatBuffer vertexBuffer, ByteBuffer indexBuffer) {
		matrix.drawMesh(gl, texBuffer, colorBuffer, vertexBuffer, indexBuffer);
	}
}
