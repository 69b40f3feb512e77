package com.galvano.browser.core.glue;

import android.os.Message;
import android.webkit.WebView;

import com.galvano.browser.core.apis.IKCreateWindowParams;

/**
 * A page's request for a new window: the view that asked and the message carrying the transport.
 */
public class WindowCreateRequest implements IKCreateWindowParams {
	private final Message resultMsg;

	/**
	 * The view that asked is not kept; the transport in the message is all the new window needs.
	 */
	public WindowCreateRequest(WebView view, Message resultMsg) {
		this.resultMsg = resultMsg;
	}

	@Override
	public Message getResultMsg() {
		return resultMsg;
	}
}
