package com.galvano.browser.core.glue;

/**
 * A Java object a page script reaches through the prompt bridge.
 */
public interface IKJs2JavaHandler {
	/**
	 * params is the "params" JSONObject of the call and method its "function_name". The result
	 * is handed back to the script as the prompt's answer.
	 */
	String handleJs2Java(Object params, String method);
}
