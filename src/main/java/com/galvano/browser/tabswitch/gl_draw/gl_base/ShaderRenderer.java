/*
 * Draws 2D meshes through an OpenGL ES 2.0 shader program while keeping a model-view and a
 * projection matrix on the CPU. Calls must come in order: loadShaderSources reads both shader
 * texts and fills the white color buffer, createProgram compiles and links them and caches the
 * uniform and attribute locations, and resize sets a pixel-space orthographic projection. The
 * matrix methods edit one half of a shared 32-float array, chosen by setUseSecondSlot. drawMesh
 * uploads the model-view matrix and the projection × model-view product as uniforms just before
 * each draw call.
 */
package com.galvano.browser.tabswitch.gl_draw.gl_base;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.tabswitch.gl_draw.util.GLBufferUtils;
import com.galvano.browser.tabswitch.gl_draw.util.ShaderUtils;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Stack;

import javax.microedition.khronos.opengles.GL10;

/**
 * 基于着色器语言的渲染器<br/>
 * 
 * 不使用OpenGL固定渲染管线接口，而是通过着色器语言来实现
 */
public class ShaderRenderer extends GLNode implements GLMatrixManager.IGLMatrix {

	private String vertexShaderSource; // 顶点着色器
	private String fragmentShaderSource; // 片段着色器

	/**
	 * Zero until createProgram links the program; every location below is looked up against it.
	 */
	private int programId; // GL程序句柄

	private int modelViewProjectionMatrixLocation; // GL中MVP矩阵属性（保持模型、视角、投影矩阵乘积）对应着色器中的属性位置
	private int modelViewMatrixLocation; // GL中MV矩阵属性（保持模型、视角矩阵）对应着色器中的属性位置
	private int textureLocation; // 纹理ID对应着色器中的属性位置
	private int useTextureLocation; // 是否使用纹理对应着色器中的属性位置
	private int positionLocation; // 顶点位置对应着色器中的属性位置
	private int colorLocation; // 顶点颜色对应着色器中的属性位置
	private int texCoordLocation; // 纹理坐标对应着色器中的属性位置

	// true时矩阵操作作用于模型视图矩阵(偏移0)，false时作用于投影矩阵(偏移16)
	private boolean useSecondSlot = false;

	/**
	 * Model-view occupies floats 0-15 and projection floats 16-31; both stay zero-filled until
	 * resetMatrix or setOrtho writes them.
	 */
	private float[] matrices = new float[32]; // mv和p矩阵数组，共32个float，对应两个矩阵的数据
	private float[] mvpMatrix = new float[16]; // mvp矩阵数组，float数组，对应MVP的数据
	/**
	 * Each entry is a full copy of both matrices, so a pop restores the projection as well as the
	 * model-view.
	 */
	private Stack<float[]> matrixStack = new Stack<float[]>(); // 矩阵栈

	/**
	 * 36 floats hold 9 vertices of RGBA; drawMesh binds it when no color buffer is passed.
	 */
	private FloatBuffer whiteColorBuffer = GLBufferUtils.createFloatBuffer(36);

	/**
	 * 上传矩阵数据
	 */
	private void uploadMatrices(GL10 gl) {
		// 将modelViewMatrix数据传入着色器中modelViewMatrix变量中
		GLES20.glUniformMatrix4fv(modelViewMatrixLocation, 1, false,
				matrices, 0);

		// 设置mvpMatrix数据，mvpMatrix为(ProjectionMatrix*ModelViewMatrix)矩阵
		Matrix.multiplyMM(mvpMatrix, 0, matrices, 16, matrices, 0);

		// 将mvpMatrix数据传入着色器中modelViewProjectionMatrix变量中
		GLES20.glUniformMatrix4fv(modelViewProjectionMatrixLocation, 1, false,
				mvpMatrix, 0);
	}

	@Override
	public void loadShaderSources(Resources r) {
		// 从raw中读取顶点着色脚本
		vertexShaderSource = ShaderUtils.readRawText(r,
				R.raw.per_pixel_vertex_shader);
		// 从raw中读取片元着色脚本
		fragmentShaderSource = ShaderUtils.readRawText(r,
				R.raw.per_pixel_fragment_shader);

		// Absolute put leaves the buffer position at zero, which is where glVertexAttribPointer
		// starts reading.
		for (int i = 0; i < whiteColorBuffer.capacity(); ++i) {
			whiteColorBuffer.put(i, 1.0f);
		}
	}

	@Override
	public void createProgram(GL10 gl) {
		beginGLCall();

		// 编译着色器程序
		int vertexShader = ShaderUtils.compileShader(GLES20.GL_VERTEX_SHADER,
				vertexShaderSource);
		int fragmentShader = ShaderUtils.compileShader(GLES20.GL_FRAGMENT_SHADER,
				fragmentShaderSource);
		// These names must match the attribute declarations in the vertex shader; otherwise
		// glGetAttribLocation below returns -1.
		String[] attributes = new String[] { "a_Position", "a_Color",
				"a_TexCoordinate" };
		//attributes依照逐像素着色器程序脚本引用顺序
		programId = ShaderUtils.linkProgram(vertexShader, fragmentShader,
				attributes);
		
		// 告诉OpenGL要使用这个程序
		GLES20.glUseProgram(programId);

		// 这些句柄都是用于传递数据给着色器程序用，以正确的类型以绑定到正确的属性
		modelViewProjectionMatrixLocation = GLES20.glGetUniformLocation(
				programId, "u_MVPMatrix");
		modelViewMatrixLocation = GLES20.glGetUniformLocation(programId,
				"u_MVMatrix");
		textureLocation = GLES20.glGetUniformLocation(programId, "u_Texture");
		useTextureLocation = GLES20.glGetUniformLocation(programId,
				"u_use_texture");
		positionLocation = GLES20.glGetAttribLocation(programId, "a_Position");
		colorLocation = GLES20.glGetAttribLocation(programId, "a_Color");
		texCoordLocation = GLES20.glGetAttribLocation(programId,
				"a_TexCoordinate");

		// 开启混合模式
		GLES20.glEnable(GLES20.GL_BLEND);
		// 设置混合模式
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		
		endGLCall();
	}

	@Override
	public void resize(GL10 gl, int width, int height) {
		beginGLCall();
		// 设置OpenGL窗口大小
		setViewport(gl, 0, 0, width, height);
		
		// 设置投影矩阵
		setUseSecondSlot(gl, false);
		// With the flag false, resetMatrix and setOrtho act on the projection half at offset 16.
		resetMatrix(gl);
		// bottom = height and top = 0 put the origin at the top-left with y growing downward; on
		// 1080x1920, (0,0) maps to clip (-1,1) and (1080,1920) to (1,-1).
		setOrtho(gl, 0.0f, width, height, 0.0f, -1.0f, 1.0f);

		// 设置模型视图矩阵
		setUseSecondSlot(gl, true);
		
		// The flag is left true, so later translate, rotate and clear calls edit the model-view
		// matrix.
		endGLCall();
	}

	@Override
	public void clear(GL10 gl) {
		// Resets only the half the flag selects, normally model-view after resize, so each frame
		// starts from identity with the projection untouched.
		resetMatrix(gl);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	}

	@Override
	public void getMatrix(GL10 gl, float[] modelMatrix) {
		// Arrays shorter than 16 are ignored; otherwise only the model-view half is copied.
		if (modelMatrix.length < 16) {
			return;
		}

		for (int i = 0; i < 16; ++i) {
			modelMatrix[i] = matrices[i];
		}
	}

	@Override
	public void setUseSecondSlot(GL10 gl, boolean use) {
		useSecondSlot = use;
	}

	@Override
	public void resetMatrix(GL10 gl) {
		// true picks offset 0 (model-view), false offset 16 (projection); setOrtho, translate and
		// rotate make the same choice.
		int c = useSecondSlot ? 0 : 16;
		Matrix.setIdentityM(matrices, c);
	}

	@Override
	public void setViewport(GL10 gl, int x, int y, int width, int height) {
		// 设置OpenGL窗口大小
		GLES20.glViewport(x, y, width, height);
	}

	@Override
	public void setOrtho(GL10 gl, float left, float right, float bottom,
			float top, float near, float far) {
		int c = useSecondSlot ? 0 : 16;
		Matrix.orthoM(matrices, c, left, right, bottom, top, near, far);
	}

	@Override
	public void translate(GL10 gl, float tx, float ty, float tz) {
		int c = useSecondSlot ? 0 : 16;
		// translateM post-multiplies, so the shift happens in the current local frame, after
		// earlier transforms.
		Matrix.translateM(matrices, c, tx, ty, tz);
	}

	@Override
	public void rotate(GL10 gl, float a, float x, float y, float z) {
		int c = useSecondSlot ? 0 : 16;
		// Angle a is in degrees, as Matrix.rotateM expects.
		Matrix.rotateM(matrices, c, a, x, y, z);
	}

	@Override
	public void pushMatrix(GL10 gl, boolean force) {
		// The clone is required: pushing the array itself would let later edits change the saved
		// state.
		matrixStack.push(matrices.clone());
	}

	@Override
	public void popMatrix(GL10 gl, boolean force) {
		// A pop with no matching push throws EmptyStackException from Stack.
		matrices = (float[]) matrixStack.pop().clone();
	}

	@Override
	public void saveMatrix(GL10 gl) {
		pushMatrix(gl, false);
	}

	@Override
	public void restoreMatrix(GL10 gl) {
		popMatrix(gl, false);
	}

	@Override
	public void drawMesh(GL10 gl, FloatBuffer texBuffer,
			FloatBuffer colorBuffer, FloatBuffer vertexBuffer,
			ByteBuffer indexBuffer) {
		// A null texture buffer turns texturing off through u_use_texture; a null vertex buffer
		// returns before any GL call.
		boolean hasTexture = texBuffer != null;
		boolean hasColor = colorBuffer != null;
		if (vertexBuffer == null) {
			return;
		}

		beginGLCall();

		// 告知着色器程序是否需要使用纹理
		GLES20.glUniform1f(useTextureLocation, hasTexture ? 1.0f : 0.0f);

		// 处理纹理坐标
		if (hasTexture) {
			// 绑定纹理到着色器中
			GLES20.glUniform1i(textureLocation, 0);

			// 传递纹理坐标
			GLES20.glEnableVertexAttribArray(texCoordLocation); // 使用顶点属性之前要先使能
			// Two floats (s, t) per vertex, tightly packed; the sampler was set to unit 0, so the
			// texture has to be bound there.
			GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT,
					false, 0, texBuffer);
		} else {
			// Disabling keeps the attribute from being read as an array in untextured draws.
			GLES20.glDisableVertexAttribArray(texCoordLocation);
		}

		// 处理顶点颜色
		FloatBuffer bufferColor = colorBuffer;
		// Colors are RGBA, four floats per vertex; white is substituted when none is given.
		if (!hasColor) {
			// 传递白色
			bufferColor = whiteColorBuffer;
		}
		GLES20.glEnableVertexAttribArray(colorLocation);
		GLES20.glVertexAttribPointer(colorLocation, 4, GLES20.GL_FLOAT, false,
				0, bufferColor);

		// 处理顶点坐标
		GLES20.glEnableVertexAttribArray(positionLocation);
		// Positions are two floats per vertex, in the pixel space set by resize.
		GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT,
				false, 0, vertexBuffer);

		// Matrices are uploaded on every draw because translate and rotate change them on the CPU
		// between meshes.
		uploadMatrices(gl);

		// Without indices, exactly four vertices are drawn as a strip, which is one quad. With
		// indices, the count is the buffer's capacity, not its remaining bytes, and each byte is
		// an unsigned index in 0-255.
		if (indexBuffer == null) {
			// 绘制三角形带
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		} else {
			// 使用索引方式绘制三角形
			GLES20
					.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer
							.capacity(), GLES20.GL_UNSIGNED_BYTE, indexBuffer);
		}

		endGLCall();
	}
}
