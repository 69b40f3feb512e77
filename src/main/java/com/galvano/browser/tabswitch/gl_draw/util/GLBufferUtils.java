package com.galvano.browser.tabswitch.gl_draw.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Buffers GL can read vertex data from.
 */
public class GLBufferUtils {

	/**
	 * A direct float buffer in native byte order with room for count floats.
	 */
	public static FloatBuffer createFloatBuffer(int count) {
		return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}
}
