package com.galvano.download_refactor;

/**
 * Values a download request falls back on.
 */
public class DownloadDefaults {
	/**
	 * Sent when the page gave no user agent.
	 */
	public static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 "
			+ "(KHTML, like Gecko) Mobile Safari/537.36";
}
