/*
 * Watches connectivity changes through one dynamically registered receiver for the connectivity
 * broadcast and passes each change on to a static set of listeners. register must run before
 * addListener has any effect, because register creates the listener list. unregister throws the
 * list away and removes the receiver. Each broadcast goes to TaskExecutor, where the active
 * network is read and handed to every listener under the class lock.
 */
package com.galvano.browser.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galvano.browser.task.TaskExecutor;
import com.galvano.browser.utils.BrowserLogger;

import java.util.concurrent.CopyOnWriteArrayList;

/** 
 *注册一个BroadcastReceiver，用于监听网络状态改变。
 *可以通过静态方法{@link #addListener(NetworkStateListener)}增加一个网络状态改变的监听器。
 *注意：别在Activity销毁时忘记移除监听器，推荐使用{@link #removeListener(NetworkStateListener)}。
 *可以通过静态方法{@link #clearListeners()}清空所有的网络状态改变监听器。
 */
public class NetworkStateObserver extends BroadcastReceiver {
	
	
	/**
	 * listeners is null before register and after clearListeners or unregister.
	 */
	private static NetworkStateObserver receiver;  
	private static ListenerList listeners;
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		// The network lookup and the dispatch run in a TaskExecutor task, using the context the
		// broadcast arrived with.
		TaskExecutor.post(2,
				new Runnable() {
					
					@Override
					public void run() {
						BrowserLogger.debug("NetworkStateObserver", "Network status changed");	
						NetworkInfo info = getActiveNetwork(context);
						notifyListeners(info);
						BrowserLogger.debug("NetworkStateObserver", "networkInfo:" + info);
					}
				});
	}
	
	public static interface NetworkStateListener {

		public void onNetworkChanged(NetworkInfo networkInfo);
	}

	// 增加网络变化监听器
	public static void addListener(NetworkStateListener l) {
		synchronized (NetworkStateObserver.class) {
			// Calls made before register, or after the list was cleared, are ignored.
			// ListenerList.add drops duplicates.
			if (listeners != null && l != null)
				listeners.add(l);
		}
	}

	// 注册的监听器可能不太好清空，这里提供了接口。可以在对应的Activity或对象销毁时候，移除。
	public static void removeListener(NetworkStateListener l) {
		synchronized (NetworkStateObserver.class) {
			if (listeners != null && l != null)
				listeners.remove(l);
		}
	}

	public static void clearListeners() {
		synchronized (NetworkStateObserver.class) {
			if (listeners != null) {
				listeners.clear();
				// Nulling the list means later addListener calls are ignored until register
				// creates a new list.
				listeners = null;
			}
		}
	}
	
	private void notifyListeners(NetworkInfo info) {
		synchronized (NetworkStateObserver.class) {
			if (listeners == null)
				return;
			// Listeners run while the class lock is held, so addListener or removeListener on
			// another thread waits until dispatch ends. The same thread can still call them,
			// because Java monitors are reentrant.
			listeners.dispatch(info);
		}
	}
	
	// 动态注册网络状态改变的广播接收器
	public static void register(Context context) {
		if (context == null) {
			return;
		}
		synchronized (NetworkStateObserver.class) {
			// The list and the receiver are created separately, so calling register after
			// clearListeners restores the list and keeps the existing receiver.
			if (listeners == null) {
				listeners = new ListenerList();
			}

			if (receiver == null) {
				IntentFilter intentFilter = new IntentFilter(
						ConnectivityManager.CONNECTIVITY_ACTION);

				receiver = new NetworkStateObserver();
				context.registerReceiver(receiver, intentFilter);
			}
		}
	}
	
	// 取消注册
	public static void unregister(Context context) {
		if (context == null) {
			return;
		}
		clearListeners();
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	public static NetworkInfo getActiveNetwork(Context context) {
		if (context == null) {
			return null;
		}
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Catching NoSuchMethodError turns a missing method into null, which isConnected reports
		// as false.
		try {
			return connectivityManager.getActiveNetworkInfo();
		} catch (NoSuchMethodError e) {
			return null;
		}
	}

	// 当前网络是否为WiFi、蓝牙或以太网
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo networkInfo = getActiveNetwork(context);
		return isConnected(networkInfo);
	}

	// 判断网络状态：WiFi、蓝牙和以太网返回true，移动网络及其他返回false
	public static boolean isConnected(NetworkInfo networkInfo) {

		if (networkInfo == null) {
			return false;
		}
		// 确定当前所使用的联网类型
		int type = networkInfo.getType();

		// Only the type is checked, not whether the network is actually connected. A connected
		// TYPE_MOBILE network still gives false, and only Wi-Fi, Bluetooth and Ethernet give true.
		switch (type) {
		case ConnectivityManager.TYPE_MOBILE:
		case ConnectivityManager.TYPE_MOBILE_MMS:
		case ConnectivityManager.TYPE_MOBILE_SUPL:
		case ConnectivityManager.TYPE_MOBILE_DUN:
		case ConnectivityManager.TYPE_MOBILE_HIPRI:
		case ConnectivityManager.TYPE_WIMAX:
			return false;
		case ConnectivityManager.TYPE_WIFI:
		case ConnectivityManager.TYPE_BLUETOOTH:
		case ConnectivityManager.TYPE_ETHERNET:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Wraps a CopyOnWriteArrayList, so dispatch iterates over a snapshot while listeners are added
	 * or removed.
	 */
	static private final class ListenerList {
		private CopyOnWriteArrayList<NetworkStateObserver.NetworkStateListener> listeners = 
				new CopyOnWriteArrayList<NetworkStateObserver.NetworkStateListener>();

		public ListenerList() {
		}

		public void add(NetworkStateObserver.NetworkStateListener l) {
			if (l == null) {
				return;
			}
			// contains uses equals, so a listener equal to one already present is not added twice.
			if (listeners.contains(l)) {
				return;
			}
			listeners.add(l);
		}

		public void remove(NetworkStateObserver.NetworkStateListener l) {
			if (l == null || listeners.size() <= 0)
				return;
			listeners.remove(l);
		}

		public void clear() {
			if (listeners.size() <= 0) {
				return;
			}
			listeners.clear();
		}

		public void dispatch(NetworkInfo networkInfo) {
			if (listeners.size() <= 0) {
				return;
			}
			
			for ( NetworkStateObserver.NetworkStateListener l : listeners ) {
				// The contains check skips a listener removed during this dispatch, since the
				// iterator still sees the snapshot taken when the loop began.
				if (l != null && listeners.contains(l)) {
					l.onNetworkChanged(networkInfo);
				}
			}
		}
	}
}
