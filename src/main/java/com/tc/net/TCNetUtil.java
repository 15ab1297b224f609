/*
 * Every call goes through request(), which returns the raw body or null, and then wraps the result
 * as a stream or UTF-8 text. The String variants can pass the result through cached(), which
 * stores a good body in the shared TCHttpCache under the URL and falls back to the stored copy
 * when the request fails. Requests block, carry TCApplication.userAgent when it is set, and send
 * parameters in the query for GET or as a form body for POST.
 */
package com.tc.net;

import android.text.TextUtils;

import com.tc.TCApplication;
import com.tc.net.httpclient.TCHttpCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Blocking HTTP calls for background threads; each returns null on any failure.
 */
public class TCNetUtil {

	public static InputStream httpGet2InputStream(String url, Map<String, Object> params) {
		byte[] body = request(url, params, false);
		return body == null ? null : new ByteArrayInputStream(body);
	}

	public static String httpGet2String(String url, Map<String, Object> params) {
		return httpGet2String(url, params, false);
	}

	/**
	 * With useCache a good body is kept under the URL, and the kept one is returned when the
	 * request fails.
	 */
	public static String httpGet2String(String url, Map<String, Object> params, boolean useCache) {
		// The cache key is the URL without its parameters, so calls that differ only in params
		// share one entry.
		return cached(url, request(url, params, false), useCache);
	}

	public static String httpPost2String(String url, Map<String, Object> params, boolean useCache) {
		return cached(url, request(url, params, true), useCache);
	}

	private static String cached(String url, byte[] body, boolean useCache) {
		if (useCache) {
			if (body != null) {
				TCHttpCache.sharedCache().set(url, new ByteArrayInputStream(body), null);
			} else {
				InputStream in = TCHttpCache.sharedCache().get(url);
				try {
					// No stored copy, or one that cannot be read, gives null.
					body = in == null ? null : readAll(in);
				} catch (IOException e) {
					body = null;
				}
			}
		}
		return body == null ? null : bytes2String(body);
	}

	/**
	 * The body of a 2xx/3xx answer, or null.
	 */
	private static byte[] request(String url, Map<String, Object> params, boolean post) {
		String query = params == null || params.isEmpty() ? null : encodeParams(params);
		HttpURLConnection connection = null;
		try {
			if (!post && query != null) {
				// p?a=1 with b=2 becomes p?a=1&b=2; a URL without ? gets ?b=2 instead.
				url += (url.contains("?") ? "&" : "?") + query;
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			// 15 s to connect and 30 s per read; a timeout lands in the catch and returns null.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (!TextUtils.isEmpty(TCApplication.userAgent)) {
				connection.setRequestProperty("User-Agent", TCApplication.userAgent);
			}
			if (post) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				// A POST with no parameters still sends an empty body.
				out.write((query == null ? "" : query).getBytes("UTF-8"));
				out.close();
			}
			// Status 400 and above gives null; anything below 400 returns its body.
			if (connection.getResponseCode() >= 400) {
				return null;
			}
			return readAll(connection.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * k1=v1&k2=v2, keys and values URL-encoded as UTF-8; a null value is sent empty.
	 */
	public static String encodeParams(Map<String, Object> params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				Object value = entry.getValue();
				// URLEncoder writes a space as +, so q with value a b gives q=a+b; pairs follow
				// the map's iteration order.
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return sb.toString();
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			// Closed even when a read throws.
			in.close();
		}
	}

	public static String bytes2String(byte[] bytes) {
		try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
