/*
 * The object's meaning depends on the caller, for example a WebView or a point.
 */
package com.tc;

/**
 * Callback for an operation that ends in success or failure, with an optional result object.
 */
public interface TCStatusListener {
	public void onTCStatus(boolean status, Object object);
}
