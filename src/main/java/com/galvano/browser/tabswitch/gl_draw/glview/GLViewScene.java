/*
 * Connects a GLView tree to the scene callbacks of a GL surface. onSurfaceCreated initializes the
 * alpha and matrix managers. onSurfaceChanged fits the matrix manager, the clip rect and the root
 * view to the surface size. onDrawFrame asks the matrix manager to clear, then draws the root.
 * Touch events go straight to the root view.
 */
package com.galvano.browser.tabswitch.gl_draw.glview;

import android.graphics.RectF;

import com.galvano.browser.tabswitch.gl_draw.gl_base.GLAlphaManager;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLClipManager;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLMatrixManager;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLNode;
import com.galvano.browser.tabswitch.gl_draw.igl_draw.IScene;
import com.galvano.browser.tabswitch.gl_draw.igl_draw.ITouchEvent;

import javax.microedition.khronos.opengles.GL10;

/**
 * GL编程基于View的场景
 *
 */
public class GLViewScene extends GLNode implements IScene
{
	/**
	 * 内嵌view
	 */
	private GLView rootView;
	
	/**
	 * 构造器
	 */
	public GLViewScene()
	{
		rootView = new GLView();
	}

	@Override
	public void onSurfaceCreated(GL10 gl)
	{
		// 初始化Alpha
		GLAlphaManager.getInstance().init(gl);
		
		// 初始化矩阵
		GLMatrixManager.getInstance().init(gl);
		
		// The root starts hidden, so nothing draws or takes touches until setVisible(true) is
		// called on the scene.
		rootView.setVisible(false);	
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		beginGLCall();
		
		// These fields are static, so every GLView reads the latest surface size.
		GLView.viewportWidth = width;
		GLView.viewportHeight = height;
		
		GLMatrixManager.getInstance().resize(gl, width, height);
		
		// 设置裁切区
		GLClipManager.getInstance().setClipRect(gl, false, 0, 0, width, height);
		
		// 设置root大小
		rootView.setBounds(new RectF(0, 0, width, height));
		
		endGLCall();
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		beginGLCall();
		
		// 矩阵管理
		GLMatrixManager.getInstance().clear(gl);
		
		// 进行绘图
		rootView.draw(gl);	
		
		endGLCall();
	}

	@Override
	public void update()
	{
		// Destroys the root's subtree and renderer; the views stay attached and the root is not
		// replaced.
		rootView.destroy();
	}

	@Override
	public ITouchEvent getTouchEvents()
	{
		return rootView;
	}
	
	/**
	 * 设置是否可视, true表示可显示, 并且产生Touch事件
	 */
	@Override
	public void setVisible(boolean visible)
	{
		rootView.setVisible(visible);
	}
	

	/**
	 * @return scene中顶级布局
	 */
	public GLView getRootView()
	{
		return rootView;
	}
	
	@Override
	public void releaseThread() {
		super.releaseThread();
		rootView.releaseThread();
	}
}
