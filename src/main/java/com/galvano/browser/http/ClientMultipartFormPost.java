/*
 * Sends a multipart POST through a supplied HttpClient and reports start, success or failure to an
 * IObserver, passing the caller's token with each callback. post runs doPost either on a new
 * thread or on the caller's thread. doPost always dispatches started first, then succeeded or, if
 * anything throws, failed. When callbackOnMain is set, each callback is posted through
 * TaskExecutor instead of running inline.
 */
package com.galvano.browser.http;

import com.galvano.browser.task.TaskExecutor;
import com.galvano.browser.utils.BrowserLogger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;

public class ClientMultipartFormPost {

	private boolean acceptGzip = false ;
	/**
	 * This is stored per instance, not per call. Each post overwrites it, so overlapping posts on
	 * one instance all use the value from the latest call.
	 */
	private boolean callbackOnMain = true;
	private HttpClient httpClient ;
	private IObserver observer ;
	

	public ClientMultipartFormPost(HttpClient httpClient, IObserver observer){
		this.httpClient = httpClient ;
		this.observer = observer ;
	}


	// 使用MultipartEntity包装，HttpClient会主动计算Content-Length
	public void post(final String url, final MultipartEntity entity, boolean background, boolean callbackOnMain, final Object token) {
		
		this.callbackOnMain = callbackOnMain ;
				
		// When background is true, each call starts its own new Thread and returns at once.
		// Otherwise the request blocks the calling thread.
		if (background) {
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					doPost(url, entity, token) ;					
				}

			});
			t.start() ;
		}
		else {
			doPost(url, entity, token) ;
		}
		
	}
	
	// 使用MultipartEntity包装，HttpClient会主动计算Content-Length
	private void doPost(String url, MultipartEntity entity, Object token) {
		
		// 抛出开始请求回调
		dispatchStarted(token) ;
		
		try {
			// Exceptions from building or executing the request go to onFailed. The response goes
			// to onSucceeded with its entity unread.
			HttpPost post = new HttpPost(url);
			if (acceptGzip) {
				post.addHeader("Accept-Encoding", "gzip");
			}
			post.setEntity(entity);		
			HttpResponse resp = httpClient.execute(post);
			dispatchSucceeded(token, resp) ;
		}
		catch (Exception e) {
			dispatchFailed(token, e) ;
			e.printStackTrace();
			BrowserLogger.error("ClientMultipartFormPost", e.toString());
		}
	}
	
	/**
	 * The notify methods do nothing when observer is null.
	 */
	private void notifyStarted(Object token) {
		if (observer != null) {
			observer.onStarted(token);
		}
	}

	private void notifySucceeded(Object token, HttpResponse resp) {
		if (observer != null) {
			observer.onSucceeded(token, resp);
		}
	}

	private void notifyFailed(Object token, Exception e) {
		if (observer != null) {
			observer.onFailed(token, e);
		}
	}

	/**
	 * The three dispatch methods follow one rule: with callbackOnMain the notify call is wrapped
	 * in a Runnable and posted via runOnBackground; otherwise it runs inline before doPost
	 * continues.
	 */
	private void dispatchStarted(final Object token) {
		if (callbackOnMain) {
			runOnBackground(new Runnable() {
				
				@Override
				public void run() {
					notifyStarted(token) ;
				}
				
			}) ;
		}
		else {
			notifyStarted(token) ;
		}
	}
	
	private void dispatchSucceeded(final Object token, final HttpResponse resp) {
		if (callbackOnMain) {
			runOnBackground(new Runnable() {
				
				@Override
				public void run() {
					notifySucceeded(token, resp) ;
				}
				
			}) ;
		}
		else {
			notifySucceeded(token, resp) ;
		}
	}

	private void dispatchFailed(final Object token, final Exception e) {
		if (callbackOnMain) {
			runOnBackground(new Runnable() {
				
				@Override
				public void run() {
					notifyFailed(token, e) ;
				}
				
			}) ;
		}
		else {
			notifyFailed(token, e) ;
		}
	}
	
	private void runOnBackground(Runnable r) {
		TaskExecutor.post(0, r);
	}

	/**
	 * Each callback receives the token that was passed to post, so one observer can tell requests
	 * apart.
	 */
	public interface IObserver {
		void onStarted(Object token);
		void onFailed(Object token, Exception e);
		void onSucceeded(Object token, HttpResponse resp);
	}

}
