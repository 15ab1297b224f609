/*
 * Stores HTTP bodies as files under a root directory and hands them back as streams. file() turns
 * a key into a fixed-length hex MD5 name, get() opens that file on the caller's thread, and set()
 * copies a stream on the shared pool and reports on the main thread. setCacheRoot must be called
 * first: until then every key maps to no file, so get returns null and set does nothing.
 */
package com.tc.net.httpclient;

import android.os.Handler;
import android.os.Looper;

import com.tc.TCApplication;
import com.tc.TCUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Files kept under a cache root, one per key; the file name is the MD5 of the key.
 */
public class TCHttpCache {

	private static final TCHttpCache sharedCache = new TCHttpCache();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private String cacheRoot;

	public static TCHttpCache sharedCache() {
		return sharedCache;
	}

	public void setCacheRoot(String cacheRoot) {
		this.cacheRoot = cacheRoot;
	}

	/**
	 * The stored content, or null when nothing is stored for the key.
	 */
	public InputStream get(String key) {
		File file = file(key);
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/**
	 * Writes the stream off the main thread, then tells the listener (which may be null) on the main
	 * thread. Nothing is told when the write fails.
	 */
	public void set(final String key, final InputStream in, final TCHttpCacheSavedListener listener) {
		final File file = file(key);
		if (file == null) {
			return;
		}
		TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				// Written beside the target and renamed, so get() never sees half a file.
				File part = new File(file.getPath() + ".part" + Thread.currentThread().getId());
				// The thread id in the temporary name keeps two pool threads that write the same
				// key from sharing one part file. The listener is told only when both the copy and
				// the rename succeed.
				if (TCUtil.inputStream2File(in, part.getPath()) && part.renameTo(file) && listener != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.cacheSaved(key);
						}
					});
				}
			}
		});
	}

	private File file(String key) {
		if (cacheRoot == null || key == null) {
			return null;
		}
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			// %032x pads to 32 digits because BigInteger drops leading zeros, e.g. a digest
			// starting 0x0a gives a name starting "0a", not "a".
			return new File(cacheRoot, String.format("%032x", new BigInteger(1, md5)));
		} catch (Exception e) {
			return null;
		}
	}

	public interface TCHttpCacheSavedListener {
		void cacheSaved(String cacheKey);
	}
}
