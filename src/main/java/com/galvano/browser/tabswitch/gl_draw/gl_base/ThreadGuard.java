/*
 * Ties an object to one thread, bound at construction or on the first checkThread after
 * releaseThread, and makes checkThread throw RuntimeException on any other thread. Subclasses
 * switch this on or off through isThreadCheckEnabled.
 */
package com.galvano.browser.tabswitch.gl_draw.gl_base;

/**
 * 线程工具类：绑定当前线程，检测线程调用是否有效；可用于标注OpenGL资源所在线程<br/>
 */
public abstract class ThreadGuard {

	/**
	 * 绑定的当前线程对象
	 */
	private Thread ownerThread = null;

	/**
	 * 构造器
	 */
	public ThreadGuard() {
		bindThread();
	}

	/**
	 * 绑定当前线程
	 */
	private void bindThread() {
		if (!isThreadCheckEnabled()) {
			return;
		}

		if (ownerThread == null) {
			ownerThread = Thread.currentThread();
		}
	}

	/**
	 * 当前线程是否是绑定的线程，不是调用将抛异常
	 */
	public void checkThread() {
		if (!isThreadCheckEnabled()) {
			return;
		}

		//尝试多次绑定线程
		bindThread(); 
		if (ownerThread != Thread.currentThread()) { // 在非绑定线程中使用渲染器资源
			throw new RuntimeException("Call on invalided thread!");
		}
	}

	
	/**
	 * 清除绑定线程
	 */
	public void releaseThread()
	{
		// The next checkThread adopts whichever thread calls it.
		ownerThread = null;
	}
	
	/**
	 * 是否启用线程检测
	 */
	public abstract boolean isThreadCheckEnabled();
	
}
