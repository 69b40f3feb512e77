/*
 * Passes WebView download requests to an IKDownloadListener, along with a guessed file name and
 * the URL's cookies from the platform CookieManager.
 */
package com.galvano.browser.core.kandroidwebview;

import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import com.galvano.browser.core.apis.IKDownloadListener;
import com.galvano.browser.utils.FileNameUtils;

class DownloadListenerBridge implements DownloadListener {
	IKDownloadListener listener;
	DownloadListenerBridge(IKDownloadListener l) {
		listener  = l;
	}
	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		// Any exception is printed and the download is dropped.
		try { 
			// 文件名为空时不进行下载
			String filename = FileNameUtils.guessFileName(url, contentDisposition, mimetype, false);
			if ((listener != null) && !filename.isEmpty()) {
				if (contentDisposition != null && contentDisposition.startsWith("attachment")) {
					// For a Content-Disposition starting with "attachment" and a guessed name of
					// report.pdf, the listener receives "attachment;filename=report.pdf" as the
					// file name.
					filename = "attachment;filename=" + filename;
				}
				// getCookie returns null when the URL has no cookies.
				String cookie = android.webkit.CookieManager.getInstance()
						.getCookie(url);
				listener.onDownloadStart(url, userAgent, filename, mimetype, cookie, contentLength);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
