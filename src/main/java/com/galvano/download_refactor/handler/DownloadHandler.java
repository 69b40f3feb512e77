package com.galvano.download_refactor.handler;

import android.app.Activity;
import android.text.TextUtils;

import com.galvano.browser.EngineController;
import com.galvano.browser.MainController;
import com.galvano.browser.utils.FileNameUtils;
import com.galvano.download_refactor.dialog.MediaPrompt;

/**
 * Takes a download the page started. Audio and video first ask whether to download or play;
 * everything else goes straight to the external downloader, with the cookies of the URL.
 */
public class DownloadHandler {
	private final MainController controller;

	public DownloadHandler(MainController controller) {
		this.controller = controller;
	}

	/**
	 * contentDisposition is what the engine bridge passes on: "attachment;filename=name" for an
	 * attachment, otherwise the guessed file name itself.
	 */
	public void onDownloadStart(Activity activity, String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength, String referer,
			boolean privateBrowsing) {
		if (isMedia(mimetype)) {
			new MediaPrompt.MediaChoiceDialog(this, activity, url, userAgent, referer, mimetype,
					contentLength, fileName(url, contentDisposition, mimetype), false).show();
			return;
		}
		download(activity, url, userAgent, contentDisposition, mimetype, contentLength, referer,
				privateBrowsing);
	}

	/**
	 * Downloads without asking.
	 */
	public void download(Activity activity, String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength, String referer,
			boolean privateBrowsing) {
		startDownload(activity, url, userAgent, referer, mimetype, contentLength,
				fileName(url, contentDisposition, mimetype), true, privateBrowsing);
	}

	/**
	 * Hands the download to the external downloader (which asks to be installed when missing).
	 */
	public void startDownload(Activity activity, String url, String userAgent, String referer,
			String mimetype, long contentLength, String fileName, boolean force,
			boolean privateBrowsing) {
		String cookies = EngineController.getInstance().getCoreEnv().getCookieManager().getCookie(url);
		controller.openInDownloader(fileName, cookies, url, userAgent, mimetype,
				"attachment;filename=" + fileName, contentLength, referer);
	}

	private static boolean isMedia(String mimetype) {
		return mimetype != null && (mimetype.startsWith("audio/") || mimetype.startsWith("video/"));
	}

	private static String fileName(String url, String contentDisposition, String mimetype) {
		if (TextUtils.isEmpty(contentDisposition) || contentDisposition.startsWith("attachment")) {
			return FileNameUtils.guessFileName(url, contentDisposition, mimetype, true);
		}
		return contentDisposition;
	}
}
