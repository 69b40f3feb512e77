/*
 * Forms a tree of drawable, touchable views, each with bounds relative to its parent's top-left
 * corner and a GLLabelView that does the actual drawing. draw clips to the view's absolute bounds
 * and renders the label view and onDraw. drawChildren then translates the shared matrix by this
 * view's left and top, so children draw in parent space. Touch input travels down the same way:
 * onTouchBegin hit-tests children topmost first and records one target. Later move, fling, scale,
 * hover and up events are shifted into local coordinates and forwarded to that target, and
 * onTouchUp ends the gesture.
 */
package com.galvano.browser.tabswitch.gl_draw.glview;

import android.graphics.RectF;
import android.view.View;

import com.galvano.browser.tabswitch.gl_draw.data.BackgroundData;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLClipManager;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLMatrixManager;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLNode;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLRender;
import com.galvano.browser.tabswitch.gl_draw.igl_draw.ITouchEvent;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * GL视图元素
 * 
 * 所有需要在GUI层面绘制的元素，都继承此类，以实现事件触发功能；
 * 子元素的位置相对于父视图左上角
 */
public class GLView extends GLNode implements ITouchEvent {

	/**
	 * 视图宽度，单位：像素
	 */
	public static int viewportWidth;

	/**
	 * 视图高度，单位：像素
	 */
	public static int viewportHeight;

	/**
	 * 视图在父视图中的Bounds
	 */
	private RectF bounds = new RectF();
	
	/**
	 * 触控侦听器
	 */
	private OnTouchListener touchListener = null;
	
	/**
	 * 是否可视;false表示不可显示, 并且不产生Touch事件
	 */
	private boolean visible = true;
	
	/**
	 * 创建标号
	 */
	private int creationIndex = 0;
	
	/**
	 * 所属视图容器
	 */
	private GLView parent = null;

	/**
	 * 子view;对于Layout，子元素即为其内部元素
	 */
	protected CopyOnWriteArrayList<GLView> children = new CopyOnWriteArrayList<GLView>();
	
	/**
	 * 默认真实渲染器
	 */
	private GLLabelView renderer = new GLLabelView();

	/**
	 * 正在被触控的子View，从按下到抬起期间的触控事件都分发给它
	 */
	private GLView touchTarget = null;
	
	/**
	 * 透明值
	 */
	private float alpha = 1.0f;
	
	/**
	 * 构造器
	 */
	public GLView() {
		// creationIndex records how many views were built before this one; the third view built
		// gets 2.
		creationIndex = instanceCount;
		instanceCount += 1;
	}
	
	/**
	 * 创建的实例的总个数
	 */
	public static int instanceCount = 0;

	/**
	 * 检测请求渲染
	 */
	public void requestRender()
	{
		GLRender.requestRender(true);
	}
	
	/**
	 * 获取真实渲染对象
	 * 
	 * @return
	 */
	public GLLabelView getRenderer() {
		return renderer;
	}

	/**
	 * 设置纯色背景
	 * 
	 * @param color
	 *            背景颜色值 
	 */
	public void setBackgroundColor(int... color) {
		// Only 1, 2 or 4 color values are accepted; any other count, including none, throws before
		// the renderer is touched.
		if (color.length != 1 && color.length != 2
				&& color.length != 4) {
			throw new RuntimeException(
					"背景颜色个数设置错误！");
		}

		renderer.setBackgroundColor(color);
		requestRender();
	}

	/**
	 * 设置背景
	 * 
	 * @param background
	 *           新背景
	 * @param force
	 *            true表示强制加载图片
	 */
	public void setBackground(BackgroundData background, boolean force) {
		renderer.setBackground(background, force);
		requestRender();
	}
	
	/**
	 * 设置透明值
	 * @param alpha
	 * 		[0, 1]
	 */
	public void setAlpha(float alpha)
	{
		// Clamped to [0, 1] for draw's skip test, so -0.5 becomes 0 and the view is not drawn.
		this.alpha = Math.max(0.0f, Math.min(1.0f, alpha));
		renderer.setAlpha(alpha);
	}

	/**
	 * 销毁
	 */
	public void destroy() {
		beginGLCall();

		// Destroys the subtree depth-first, children before this view's renderer; the children
		// list itself is left as is.
		for (GLView child : children)
		{
			child.destroy();
		}
		
		renderer.destroy();
		
		endGLCall();
	}
	/**
	 * @return 是否可视, true表示可显示, 并且产生Touch事件
	 */
	public boolean isVisible()
	{
		return visible;
	}

	/**
	 * 设置可视性, true表示可显示, 并且产生Touch事件
	 */
	public void setVisible(boolean visible)
	{
		//重复设置
		if (this.visible == visible)
		{
			return;
		}
		
		this.visible = visible;
		
		/**
		 * 当父视图可视性发生改变时，子元素可视性跟着变
		 */
		for (GLView child : children)
		{
			// Children react only if they are themselves visible, and then follow this view's
			// visibility.
			child.onParentVisibilityChanged(this);
		}
		
		onVisibilityChanged(this, visible);
		
		requestRender();
	}
	
	/**
	 * 可视性发生变化
	 */
	public void onVisibilityChanged(GLView source, boolean visible)
	{
		// The renderer follows source, not this view. Hiding an ancestor therefore hides the
		// drawing of every visible descendant while their own visible flags stay true; the call
		// recurses with the same source.
		renderer.setVisible(source.isVisible());
		
		for (GLView child : children)
		{
			child.onParentVisibilityChanged(source);
		}
	}
	
	/**
	 * 父视图可视性发生变化，自身可视时才处理
	 * 
	 * @param parent
	 */
	public void onParentVisibilityChanged(GLView parent)
	{
		if(isVisible())
		{
			onVisibilityChanged(parent, parent.isVisible());
		}
	}
	
	/**
	 * 绘制
	 * 
	 * @param gl
	 */
	public void draw(GL10 gl) {
		// A clamped alpha of exactly 0 skips the whole subtree, children included.
		if(!isVisible() || alpha == 0.0f)
		{
			return;
		}
		
		// Absolute bounds are cut by every ancestor, so a view lying fully outside its parent
		// yields an empty rect and is skipped along with its children.
		RectF clippeBounds = getClippedBounds();
		if (clippeBounds.isEmpty()) {
			return;
		}

		beginGLCall();
		
		// The clip covers only this view's own drawing and ends before drawChildren; each child
		// sets its own clip from its absolute bounds.
		GLClipManager.getInstance().beginClip(gl, clippeBounds);
		
		drawSelf(gl);

		onDraw(gl);

		GLClipManager.getInstance().endClip(gl);


		drawChildren(gl);
		
		endGLCall();
	}

	/**
	 * 绘制自身
	 * 
	 * @param gl
	 */
	public void drawSelf(GL10 gl)
	{
		renderer.draw(gl);
	}
	
	/**
	 * 绘制子对象
	 * @param gl
	 */
	public void drawChildren(GL10 gl)
	{
		if(children.isEmpty())
		{
			return;
		}
		
		beginGLCall();
		
		GLMatrixManager manager = GLMatrixManager.getInstance();

		// The outer save/restore undoes the shift by this view's origin; the inner pair around
		// each child keeps one child's transforms from leaking into the next sibling.
		manager.saveMatrix(gl);
		
		// Children's bounds are relative to this view's top-left, so a child at (5,5) in a view at
		// (100,200) lands at (105,205) plus any ancestor offsets.
		manager.translate(gl, bounds.left, bounds.top, 0);

		for (GLView child : children) 
		{
			manager.saveMatrix(gl);
			
			child.draw(gl);
			
			manager.restoreMatrix(gl);
		}
		
		manager.restoreMatrix(gl);
		
		endGLCall();
	}

	/**
	 * 自定义的绘制方法
	 * 
	 * @param gl
	 */
	public void onDraw(GL10 gl) {
		
	}
	
	/**
	 * 通过改变top坐标而改变整体bounds，主要用于内部布局或者动画
	 * 
	 * @param top
	 */
	public void setTop(float top)
	{
		RectF newBounds = new RectF(getBounds());
		// Shifts by the difference so the height is kept: top 50, bottom 80 with setTop(10) gives
		// top 10, bottom 40.
		newBounds.offset(0, top - newBounds.top);
		setBounds(newBounds);
	}
	
	/**
	 * 设置四边坐标，[left, top, width, height]
	 * @param bounds
	 */
	public void setBoundsFromArray(float...bounds)
	{
		if(bounds.length < 4)
		{
			return;
		}
		
		// Width and height become right and bottom: {10, 20, 30, 40} gives left 10, top 20, right
		// 40, bottom 60. Arrays with fewer than four values are ignored.
		RectF rect = new RectF(bounds[0], bounds[1], bounds[2]+bounds[0], bounds[3]+bounds[1]);
		setBounds(rect);
	}
	
	/**
	 * 设置大小和位置 
	 * @param bounds 相对于父视图原点左上角的坐标
	 */
	public void setBounds(RectF bounds) {
		// Null or unchanged bounds return early, so no callbacks or render request fire.
		if (bounds == null || bounds.equals(this.bounds)) {
			return;
		}
		// 回调函数使用
		RectF oldBounds = new RectF(this.bounds);

		// Values are copied into the existing rect, so later edits to the caller's RectF do not
		// move the view.
		this.bounds.set(bounds);

		// 当改变自身大小时，触发所有子元素相关布局大小回调
		for (GLView child : children)
		{
			// The snapshot lets children compare their parent's old and new bounds;
			// onBoundsChanged passes the same pair further down.
			child.onBoundsChanged(this, oldBounds, this.bounds);
		}

		renderer.setBounds(bounds);

		requestRender();
	}

	/**
	 * 获取自身大小位置信息, 相对于父视图原点左上角的坐标
	 * 
	 * @return
	 */
	public RectF getBounds() {
		// Returns the live rect; changing it directly skips the child callbacks, the renderer
		// update and the render request that setBounds performs.
		return bounds;
	}
	
	/**
	 * @return 自身实际宽
	 */
	public float getWidth()
	{
		return bounds.width();
	}
	
	/**
	 * @return 自身实际高
	 */
	public float getHeight()
	{
		return bounds.height();
	}
	
	/**
	 * 获取自身相对于根视图的绝对位置，原点在左上角，并与各级父视图取交集；UI之间频繁调用时效率不高
	 * 
	 * @return
	 */
	public RectF getAbsoluteBounds() {
		RectF bounds = new RectF(getBounds());
		
		GLView view = getParent();
		// Each step moves the rect into the parent's parent space and trims it to the parent. A
		// child (10,10,50,50) in a parent (100,200,120,230) becomes (110,210,150,250) and is cut
		// to (110,210,120,230); an empty result stops the walk.
		while(view != null && !bounds.isEmpty())
		{
			//获取外框
			RectF rect = view.getBounds();
			//加上父rect的偏离 offset
			bounds.offset(rect.left, rect.top);
			//取父与本身交集
			if(!bounds.intersect(rect))
			{
				bounds.setEmpty();
			}

			//一层一层向上取
			view = view.getParent();
		}
		
		return bounds;
	}
	
	/**
	 * 累积位置偏移，目前只考虑父偏移
	 * @param offsets 输出累积的偏移
	 */
	public void accumulateOffset(float[] offsets)
	{
		// Only adds to what offsets already holds, x into index 0 and y into index 1, so callers
		// start from zeros to get the absolute origin.
		GLView view = getParent();
		while(view != null)
		{
			//获取父view
			RectF rect = view.getBounds();
			offsets[0] += rect.left;
			offsets[1] += rect.top;
			
			view = view.getParent();
		}
	}
	
	/**
	 * 可视区范围，目前等同于全局位置
	 * @return
	 */
	public RectF getClippedBounds()
	{
		return getAbsoluteBounds();
	}
	
	/**
	 * 获取在屏幕中的像素坐标，目前等同于全局位置
	 * 
	 * @return
	 */
	public RectF getScreenBounds()
	{
		return getAbsoluteBounds();
	}
	
	
	/**
	 * 返回自身大小
	 * @return 自身大小的宽与高
	 */
	public float[] getSize()
	{
		return new float[]{getBounds().width(), getBounds().height()};
	}
	
	/**
	 * 位置大小发生变化时处理
	 * 
	 * @param source 发生变化的对象
	 */
	public void onBoundsChanged(GLView source, RectF oldBounds, RectF newBounds) {
		if(children.isEmpty())
		{
			return;
		}
		
		for (GLView child : children)
		{
			child.onBoundsChanged(this, oldBounds, newBounds);
		}
	}

	/**
	 * 选中位置是否在区域内
	 * 
	 * @param x 相对父视图原点左上角的X轴位置
	 * @param y	相对父视图原点左上角的Y轴位置
	 * @return
	 */
	public boolean containsPoint(float x, float y) {
		// x and y are in the parent's coordinates, the same space as bounds; RectF.contains
		// excludes the right and bottom edges.
		return bounds.contains(x, y);
	}
	
	/**
	 * 获取父视图
	 */
	public GLView getParent() {
		return parent;
	}
	/**
	 * 设置自身所属视图容器
	 */
	public void setParent(GLView parent)
	{
		this.parent = parent;
	}

	/**
	 * 添加子元素对象
	 * @param child 子元素对象
	 */
	public void addChild(GLView child) {
		// Null and self are ignored. The parent link is set before the duplicate check, so
		// re-adding an existing child only refreshes its parent. New children go last, so they
		// draw over earlier siblings and are hit-tested first.
		if(child == null || equals(child))
		{
			return;
		}
		
		child.setParent(this);
		
		//已存在
		if(children.contains(child))
			return;
		
		children.add(child);
	}

	/**
	 * 删除并销毁所有子元素对象
	 */
	public void removeAllChildren()
	{
		@SuppressWarnings("unchecked")
		CopyOnWriteArrayList<GLView> child = (CopyOnWriteArrayList<GLView>) children.clone();
		children.clear();
		
		for(GLView v : child)
		{
			v.destroy();
		}
		
		child.clear();
	}
	
	/**
	 * 删除指定的子元素对象
	 *
	 * @param child
	 */
	public void removeChild(GLView child) {
		if(child == null)
		{
			return;
		}
		
		// The parent link is cleared even when the view is not in this list; a child that is
		// removed is also destroyed.
		child.setParent(null);
		
		//没有此子元素
		if(!children.contains(child))
			return;
		
		children.remove(child);
		
		//HINT 外部删除子控件，自身不知道，因此自身可用资源自己释放
		child.destroy();
	}
	
	@Override
	public boolean onTouchDown(float x, float y) {
		if(!isVisible())
		{
			return false;
		}
		
		// Subtracting this view's origin turns parent-space coordinates into the space of its
		// children's bounds: a touch at (150,260) on a view at (100,200) reaches the target as
		// (50,60).
		x -= getBounds().left;
		y -= getBounds().top;
		
		/**
		 * 触控分发给正被触控的子元素，直到触控结束
		 */
		return touchTarget == null ? false : touchTarget.onTouchDown(x, y);
	}
	
	@Override
	public boolean onFling(float x1, float y1, float x2, float y2, float velocityX,
			float velocityY) {
		if(!isVisible())
		{
			return false;
		}
		
		x1 -= getBounds().left;
		y1 -= getBounds().top;
		
		x2 -= getBounds().left;
		y2 -= getBounds().top;
		
		/**
		 * 触控分发给正被触控的子元素，直到触控结束
		 */
		return touchTarget == null ? false : touchTarget
				.onFling(x1, y1, x2, y2, velocityX, velocityY);
	}


	@Override
	public boolean onHover(View view, float x, float y) {
		if(!isVisible())
		{
			return false;
		}
		
		x -= getBounds().left;
		y -= getBounds().top;
		
		/**
		 * 触控分发给正被触控的子元素，直到触控结束
		 */
		return touchTarget == null ? false : touchTarget.onHover(view, x, y);
	}

	@Override
	public boolean onScale(float x1, float y1, float x2, float y2, float scale,
			float status) {
		if(!isVisible())
		{
			return false;
		}
		
		x1 -= getBounds().left;
		y1 -= getBounds().top;
		
		x2 -= getBounds().left;
		y2 -= getBounds().top;
		
		/**
		 * 触控分发给正被触控的子元素，直到触控结束
		 */
		return touchTarget == null ? false : touchTarget
				.onScale(x1, y1, x2, y2, scale, status);
	}

	@Override
	public boolean onTouchUp(float x, float y) {
		if(!isVisible())
		{
			return false;
		}
		
		x -= getBounds().left;
		y -= getBounds().top;
		
		boolean result = false;

		if (touchTarget != null) 
		{
			result = touchTarget.onTouchUp(x, y);
			
			//子元素未处理且抬起点仍在其范围内时，交给其触控侦听器
			OnTouchListener listener = touchTarget.getOnTouchListener();
			// The listener fires only when the target did not consume the release and the release
			// lies inside it, so dragging off a view before lifting does not trigger it.
			if (!result && touchTarget.containsPoint(x, y) && listener != null) {
				result = listener.onTouch(touchTarget);
			}
			// Clearing the target ends the gesture; moves reach no child until the next
			// onTouchBegin.
			touchTarget = null;
		}
		return result;
	}

	@Override
	public boolean onTouchBegin(float x, float y) {
		if(!isVisible())
		{
			return false;
		}
		
		x -= getBounds().left;
		y -= getBounds().top;
		
		// 清除
		touchTarget = null;

		//子元素
		for (int i = children.size() - 1; i >= 0; i--) 
		{
			// Children are scanned last to first, matching draw order, so the topmost view under
			// the point wins. A child that contains the point but neither consumes it nor has a
			// listener or target lets the scan continue to the views below.
			GLView view = children.get(i);
			if (view.containsPoint(x, y)) 
			{
				//HINT 所有子元素侦听点击事件处理
				if (view.onTouchBegin(x, y)) 
				{
					touchTarget = view;
					return true;
				} else if (view.getOnTouchListener() != null || view.touchTarget != null) 
				{
					//有些控件虽然没有处理事件，但是要直接交给父亲来处理
					touchTarget = view;
					// A child with a listener, or one holding its own target, becomes the target
					// even though it did not consume the touch, so a listener can still fire on
					// release. Returning false reports the touch as unhandled.
					return false;
				}
			}
		}
		return false;
	}

	@Override
	public void releaseThread() {
		// Releases the binding of this view and of its renderer; the children are not released
		// here.
		super.releaseThread();
		
		renderer.releaseThread();
	}

	@Override
	public boolean onTouchMove(float x, float y) 
	{
		if(!isVisible())
		{
			return false;
		}
		
		x -= getBounds().left;
		y -= getBounds().top;
		
		/**
		 * 触控分发给正被触控的子元素，直到触控结束
		 */
		return touchTarget == null ? false : touchTarget.onTouchMove(x, y);
	}

	public void setOnTouchListener(OnTouchListener l) {
		touchListener = l;
	}
	
	public OnTouchListener getOnTouchListener() {
		return touchListener;
	}
	
	/**
	 * 触控侦听器
	 */
	public static interface OnTouchListener {
		/**
		 * 此函数源于GLView.onTouchUp(float, float)函数，而且需要能够确定是当前对象，因此参数只需要view即可
		 * 
		 * @param view
		 * @return
		 */
		 boolean onTouch(GLView view);
	}
}
