package com.galvano.browser.core.apis;

public interface IKDownloadListener {
	/**
	 * contentDisposition carries the guessed file name ("attachment;filename=name" for
	 * attachments), and cookie the cookies of the download URL.
	 */
	void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
			String cookie, long contentLength);
}
