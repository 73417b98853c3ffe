package com.hg.framework;

/**
 * Receives the outcome of an http request. It runs on the request's background thread.
 */
public interface HttpRequestCallback {
	/**
	 * @param responseCode the http response code, or 0 if the request failed
	 * @param result the response body, or null
	 */
	void onRequestFinished(int responseCode, byte[] result);
}
