package com.galvano.browser.tabswitch.gl_draw.util;

import android.content.res.Resources;
import android.opengl.GLES20;

import com.galvano.browser.utils.BrowserLogger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import kk.cc.antivirus.util.io.FileUtils;

/**
 * Loading, compiling and linking of GLSL shaders. Failures are logged and give 0, which GL
 * treats as no shader or program.
 */
public class ShaderUtils {

	private static final String TAG = "ShaderUtils";

	/**
	 * The text of a raw resource in UTF-8, or an empty string if it cannot be read.
	 */
	public static String readRawText(Resources resources, int resId) {
		InputStream in = null;
		try {
			in = resources.openRawResource(resId);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} catch (Exception e) {
			BrowserLogger.error(TAG, "cannot read shader " + resId + ": " + e);
			return "";
		} finally {
			FileUtils.closeQuietly(in);
		}
	}

	/**
	 * @param type GLES20.GL_VERTEX_SHADER or GLES20.GL_FRAGMENT_SHADER
	 */
	public static int compileShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		if (shader == 0) {
			return 0;
		}
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			BrowserLogger.error(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}

	/**
	 * Links the two shaders, binding attributes[i] to location i.
	 */
	public static int linkProgram(int vertexShader, int fragmentShader, String[] attributes) {
		int program = GLES20.glCreateProgram();
		if (program == 0) {
			return 0;
		}
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		if (attributes != null) {
			for (int i = 0; i < attributes.length; i++) {
				GLES20.glBindAttribLocation(program, i, attributes[i]);
			}
		}
		GLES20.glLinkProgram(program);
		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] == 0) {
			BrowserLogger.error(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
			GLES20.glDeleteProgram(program);
			return 0;
		}
		return program;
	}
}
