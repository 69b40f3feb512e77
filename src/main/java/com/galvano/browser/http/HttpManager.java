/*
 * Runs a single shared queue of HttpMsg requests, served by two worker threads that start on the
 * first enqueue, highest getPriority() first. enqueue assigns an id, stores the message in both
 * the priority queue and the id lookup, and wakes one worker. A worker polls under the lock, runs
 * the request outside the lock with retries, and then reports through the message's listener. The
 * queue and the lookup change only under the lock object, which is also the monitor the workers
 * wait on.
 */
package com.galvano.browser.http;

import android.util.SparseArray;

import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * Http管理类，单例模式。
 * HttpManager通过定义优先级以保证重要的请求优先完成。
 * {@link HttpMsg}用于定义http请求。
 * HttpManager内部使用了一个基于堆的优先队列，保存所有未完成的请求，优先级高的请求先被取出执行。
 * 
 * 在程序退出时，可以通过{@link #shutdown()}来关闭这些请求。
 * 
 * @see HttpMsg
 */
public class HttpManager {
	/**
	 * Every worker loop reads this flag. Once shutdown clears it, workers leave after their
	 * current message or when woken from wait.
	 */
	private boolean running = true;

	private static volatile HttpManager instance = null;

	/**
	 * This is static, so ids keep rising across managers created after shutdown; the first id is
	 * 1000.
	 */
	private static int nextMsgId = 1000;
	private static int threadCounter = 0;

	private WorkerThread[] workers = new WorkerThread[2];
	/**
	 * Created on first use by whichever worker gets there first, then shared by both workers.
	 */
	private HttpClient2 requestExecutor = null;
	private boolean workersStarted = false;
	private int workerPriority = Thread.NORM_PRIORITY;

	// 消息队列，默认按照优先级排序
	private PriorityQueue<HttpMsg> queue = new PriorityQueue<HttpMsg>(11,
			new Comparator<HttpMsg>() {
				@Override
				public int compare(HttpMsg arg0, HttpMsg arg1) {
					// Returning -1 when the first message has the higher priority puts the highest
					// priority at the heap head, which poll takes. For example, priorities 5 and 1
					// are served 5 first. PriorityQueue keeps no insertion order among ties.
					return compareByPriority(arg0, arg1);
				}

				public int compareByPriority(HttpMsg arg0, HttpMsg arg1) {
					if (arg0.getPriority() > arg1.getPriority()) {
						return -1;
					} else if (arg0.getPriority() < arg1.getPriority()) {
						return 1;
					}
					return 0;
				}
			});
	
	// 方便查询
	private SparseArray<HttpMsg> pendingMsgs = new SparseArray<HttpMsg>();
	private Object lock = new Object();

	private HttpManager() {
	}

	public static HttpManager getInstance() {
		if (instance == null) {
			synchronized (HttpManager.class) {
				if (instance == null) {
					instance = new HttpManager();
				}
			}
		}
		return instance;
	}

	// 启动工作线程
	private void startWorkers() {
		// enqueue calls this while it already holds the lock. The flag makes the threads start
		// only once.
		synchronized (lock) {
			if (workersStarted)
				return;

			workersStarted = true;

			for (int i = 0; i < workers.length; i++) {
				workers[i] = new WorkerThread();
				workers[i].setPriority(workerPriority);
				workers[i].start();
			}
		}
	}

	/**
	 * Thread priority of the worker threads (Thread.MIN_PRIORITY to MAX_PRIORITY), for the running
	 * workers and those started later.
	 */
	public void setPriority(int priority) {
		synchronized (lock) {
			workerPriority = priority;
			if (workersStarted) {
				for (int i = 0; i < workers.length; i++) {
					workers[i].setPriority(priority);
				}
			}
		}
	}

	/**
	 * 停止工作线程，清空所有消息
	 */
	public void shutdown() {
		// Clearing instance lets a later getInstance build a fresh manager. The notifyAll in
		// cancelAll wakes waiting workers so they see running as false and return.
		instance = null;
		running = false;
		cancelAll();

		workers = null;
	}

	/**
	 * 进队一个消息
	 * 
	 * @param msg
	 * @return msg id
	 */
	public int enqueue(HttpMsg msg) {
		synchronized (lock) {
			startWorkers();

			// notify wakes just one waiting worker, because one message needs only one.
			int id = nextMsgId++;
			msg.setId(id);
			pendingMsgs.put(id, msg);
			queue.add(msg);
			lock.notify(); // 唤醒一个等待的工作线程

			return id;
		}
	}

	/**
	 * 取消消息
	 * 
	 * @param id
	 */
	public void cancel(int id) {
		synchronized (lock) {
			// A hit here means the message is still queued, so removing it stops it from ever
			// running. Otherwise any worker running that id only gets its message flagged as
			// canceled; nothing here interrupts the request.
			HttpMsg msg = pendingMsgs.get(id);
			if (msg != null) {
				pendingMsgs.remove(id);
				queue.remove(msg);
			} else {
				// 此消息可能正在执行，标记正在执行该消息的请求为取消
				if (workersStarted) {
					for (int i = 0; i < workers.length; i++) {
						if (workers[i] != null && workers[i].currentMsg != null
								&& workers[i].currentMsg.getId() == id) {
							workers[i].currentMsg.setCanceled(true);
						}
					}
				}
			}

			lock.notify(); // 通知WorkerThread
		}
	}
	
	/**
	 * 取消所有消息请求
	 */
	public void cancelAll() {
		synchronized (lock) {
			pendingMsgs.clear();
			queue.clear();

			if (workersStarted) {
				for (int i = 0; i < workers.length; i++) {
					// 取消当前工作线程
					if (workers[i] != null && workers[i].currentMsg != null) {
						workers[i].currentMsg.setCanceled(true);
					}
				}
			}

			lock.notifyAll();
		}
	}

	/* Worker Threads */
	private class WorkerThread extends Thread {
		/**
		 * Set under the lock when a message is polled; cancel and cancelAll read it to flag a
		 * running message.
		 */
		private HttpMsg currentMsg = null;

		public WorkerThread() {
			super("HttpManager.Worker-" + threadCounter++);
		}

		@Override
		public void run() {
			
			while (running) {
				HttpMsg msg = null;
				synchronized (lock) {

					// Waits in a loop because a wakeup can arrive while the queue is still empty,
					// for example from cancel's notify.
					while (queue.isEmpty()) {
						try {
							lock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (!running) return;
					}
					
					msg = queue.poll();
					// 移除消息请求消息
					pendingMsgs.remove(msg.getId());
					currentMsg = msg;
				}
				
				if (msg.getListener() != null) {
					msg.getListener().onStart(); // 开始执行消息
				}
				
				// 循环请求
				boolean success = false;
				HttpError error = null;
				// With retryCount 2, a request that keeps throwing HttpError is tried 3 times, and
				// only the last error is kept.
				for (int i = 0; i <= msg.getRetryCount(); i++) { // 保证请求一次，所以是<=重试次数
					
					try {
						if (requestExecutor == null) {
							requestExecutor = new HttpClient2();
						}
						requestExecutor.execute(msg);
						success = true;
						break;
					} catch (HttpError e) {
						error = e;
					}
				}

				// onFinish is called whether the request succeeded or not, and before onError.
				if (msg.getListener() != null) {
					msg.getListener().onFinish(); // 结束
				}

				if (!success) { // 如果重试均失败才调用
					if (msg.getListener() != null) {
						msg.getListener().onError(error);
					}
				}

				currentMsg = null;
			}
		}
	}
}
