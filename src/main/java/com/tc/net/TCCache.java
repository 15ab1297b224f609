/*
 * Makes sure the app's cache folder exists and points the shared TCHttpCache at it; start is the
 * step that connects the two.
 */
package com.tc.net;

import com.tc.TCApplication;
import com.tc.net.httpclient.TCHttpCache;

import java.io.File;

/**
 * Keeper of the app's cache folder (TCApplication.appCacheRoot), where TCHttpCache stores its files.
 */
public class TCCache {

	/**
	 * The folder is the application's static appCacheRoot, so nothing of the instance is kept.
	 */
	public TCCache(TCApplication tcApplication) {
	}

	/**
	 * Makes the cache folder and points the shared HTTP cache at it.
	 */
	public void start() {
		new File(TCApplication.appCacheRoot).mkdirs();
		TCHttpCache.sharedCache().setCacheRoot(TCApplication.appCacheRoot);
	}
}
