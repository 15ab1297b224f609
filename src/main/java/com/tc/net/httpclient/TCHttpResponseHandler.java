/*
 * Base callback for TCHttpClient. The client always calls onSuccess(int, T), which by default
 * forwards to onSuccess(T), so a subclass overrides whichever form it needs, plus onFailure.
 */
package com.tc.net.httpclient;

/**
 * Receives the result of a TCHttpClient request on the main thread. T is the content type the
 * body is turned into: InputStream, String, JSONObject or JSONArray.
 */
public abstract class TCHttpResponseHandler<T> {

	public void onSuccess(T content) {
	}

	public void onSuccess(int statusCode, T content) {
		onSuccess(content);
	}

	/**
	 * error is what went wrong; content is the body that came back, or null when there was none.
	 */
	public void onFailure(Throwable error, String content) {
	}
}
