package com.galvano.browser.core.glue;

import android.text.TextUtils;
import android.webkit.JsPromptResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * The prompt bridge of one view: a page script calls
 * prompt(JSON.stringify({"class_name": ..., "params": {"function_name": ..., ...}, "sync": ...}), "3.1415926535")
 * and the handler registered under class_name answers.
 */
public class JsBridgeConfig {
	/**
	 * When set, objects go to the engine's own script interfaces instead of this bridge.
	 */
	public static boolean enabled = false;
	/**
	 * When set, injected scripts do not fall back to the prompt when the interface is missing.
	 */
	public static boolean skipPromptFallback = false;

	private final HashMap<String, IKJs2JavaHandler> handlers = new HashMap<String, IKJs2JavaHandler>();

	public void addJavascriptInterface(String className, IKJs2JavaHandler handler) {
		handlers.put(className, handler);
	}

	/**
	 * Calls the handler named by the message and confirms the prompt with its answer. A message
	 * that is not JSON, or names no registered handler or no function, cancels the prompt and
	 * returns false.
	 */
	public boolean handleJsPrompt(String message, JsPromptResult result) {
		IKJs2JavaHandler handler = null;
		JSONObject params = null;
		String method = null;
		try {
			JSONObject call = new JSONObject(message);
			handler = handlers.get(call.optString("class_name"));
			params = call.optJSONObject("params");
			if (params != null) {
				method = params.optString("function_name");
			}
		} catch (JSONException e) {
			handler = null;
		}
		if (handler == null || TextUtils.isEmpty(method)) {
			result.cancel();
			return false;
		}
		result.confirm(handler.handleJs2Java(params, method));
		return true;
	}

	public void clear() {
		handlers.clear();
	}
}
