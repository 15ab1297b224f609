/*
 * Runs GET and form-POST requests with HttpURLConnection on the shared pool and hands the parsed
 * body to a TCHttpResponseHandler on the main thread. send() registers a TCRequest under its URL
 * before the work starts, and the worker fetches the body and parses it into the handler's type
 * argument. deliver() then unregisters the request on the main thread and drops the result when
 * cancalRequestByUrl flagged it in between. The requests map is the only shared state and is
 * always used under its own lock.
 */
package com.tc.net.httpclient;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tc.TCApplication;
import com.tc.net.TCNetUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asynchronous HTTP client: requests run on TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR and
 * their results reach the handler on the main thread, unless the request was cancelled first.
 */
public class TCHttpClient {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	// Requests not yet delivered, by URL, so they can be cancelled.
	private final Map<String, List<TCRequest>> requests = new HashMap<String, List<TCRequest>>();
	private final String appName;
	private final int versionCode;
	private String userAgent;

	public TCHttpClient(String appName, int versionCode) {
		this.appName = appName;
		this.versionCode = versionCode;
	}

	/**
	 * An empty or null agent means the app's TCApplication.userAgent.
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * Chosen in this order: the agent set here, then TCApplication.userAgent, then
	 * appName/versionCode, e.g. "MyApp/12".
	 */
	private String getUserAgent() {
		if (!TextUtils.isEmpty(userAgent)) {
			return userAgent;
		}
		if (!TextUtils.isEmpty(TCApplication.userAgent)) {
			return TCApplication.userAgent;
		}
		return appName + "/" + versionCode;
	}

	public <T> void get(String url, TCHttpResponseHandler<T> handler) {
		send(url, null, handler);
	}

	/**
	 * Posts params as an application/x-www-form-urlencoded form.
	 */
	public <T> void post(String url, Map<String, Object> params, TCHttpResponseHandler<T> handler) {
		// A null map posts an empty form, so send still treats the call as a POST because form is
		// non-null.
		send(url, TCNetUtil.encodeParams(params == null ? new HashMap<String, Object>() : params), handler);
	}

	/**
	 * Every request for this URL not yet delivered delivers nothing.
	 */
	public void cancalRequestByUrl(String url) {
		synchronized (requests) {
			List<TCRequest> list = requests.remove(url);
			if (list != null) {
				for (TCRequest request : list) {
					// The network call still runs to the end; only the delivery is skipped. A
					// request sent later for the same URL goes into a fresh list and is not
					// cancelled.
					request.cancelled = true;
				}
			}
		}
	}

	private <T> void send(final String url, final String form, final TCHttpResponseHandler<T> handler) {
		final TCRequest request = new TCRequest();
		// Registered before the task is queued, so a cancel issued right after get or post already
		// finds it.
		synchronized (requests) {
			List<TCRequest> list = requests.get(url);
			if (list == null) {
				list = new ArrayList<TCRequest>();
				requests.put(url, list);
			}
			list.add(request);
		}
		final String agent = getUserAgent();
		TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				// status stays 0 and body null when the connection fails before any response, so
				// onFailure gets the exception and null content.
				int status = 0;
				byte[] body = null;
				Object content = null;
				Throwable error = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(30000);
					connection.setRequestProperty("User-Agent", agent);
					if (form != null) {
						connection.setRequestMethod("POST");
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						OutputStream out = connection.getOutputStream();
						out.write(form.getBytes("UTF-8"));
						out.close();
					}
					status = connection.getResponseCode();
					// From status 400 up the error body is read, so onFailure can pass on what the
					// server sent; a missing stream gives an empty body.
					InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
					body = in == null ? new byte[0] : TCNetUtil.readAll(in);
					connection.disconnect();
					if (status >= 400) {
						error = new IOException("HTTP " + status);
					} else {
						// A parse failure such as invalid JSON throws into the catch below, so
						// onFailure gets that exception together with the raw body text.
						content = parse(body, contentType(handler));
					}
				} catch (Throwable e) {
					error = e;
				}
				deliver(url, request, handler, status, content, body, error);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private <T> void deliver(final String url, final TCRequest request, final TCHttpResponseHandler<T> handler,
			final int status, final Object content, final byte[] body, final Throwable error) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (requests) {
					List<TCRequest> list = requests.get(url);
					if (list != null) {
						list.remove(request);
						if (list.isEmpty()) {
							requests.remove(url);
						}
					}
				}
				// The request is unregistered before this check, so every finished request leaves
				// the map whether or not it was cancelled.
				if (request.cancelled) {
					return;
				}
				if (error == null) {
					handler.onSuccess(status, (T) content);
				} else {
					handler.onFailure(error, body == null ? null : TCNetUtil.bytes2String(body));
				}
			}
		});
	}

	/**
	 * The T of the handler's generic superclass, e.g. JSONObject for new TCHttpResponseHandler<JSONObject>() {}.
	 * String when it cannot be told.
	 */
	private static Type contentType(TCHttpResponseHandler<?> handler) {
		// Walking up the superclasses lets a subclass of an anonymous handler still find the type
		// argument. A raw handler, or one whose argument is a type variable, matches no class in
		// parse and is read as String.
		for (Class<?> c = handler.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			Type type = c.getGenericSuperclass();
			if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == TCHttpResponseHandler.class) {
				return ((ParameterizedType) type).getActualTypeArguments()[0];
			}
		}
		return String.class;
	}

	private static Object parse(byte[] body, Type type) throws Exception {
		if (type == InputStream.class) {
			return new ByteArrayInputStream(body);
		} else if (type == JSONObject.class) {
			return new JSONObject(TCNetUtil.bytes2String(body));
		} else if (type == JSONArray.class) {
			return new JSONArray(TCNetUtil.bytes2String(body));
		}
		return TCNetUtil.bytes2String(body);
	}

	private static class TCRequest {
		volatile boolean cancelled;
	}
}
