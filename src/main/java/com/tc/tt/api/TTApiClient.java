/*
 * Static helpers that each build a parameter map and POST it under API_ROOT through one shared
 * TCHttpClient. The client is created on the first call with the app's name and version code. Each
 * method only sends; the handler passed in receives the answer.
 */
package com.tc.tt.api;

import com.tc.TCApplication;
import com.tc.net.httpclient.TCHttpClient;
import com.tc.net.httpclient.TCHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Calls to the TT service; each answer reaches its handler on the main thread.
 */
public class TTApiClient {

	private static final String API_ROOT = "https://service.areaguide.example/tongtiansvcs/";

	private static TCHttpClient httpClient;

	private static TCHttpClient getHttpClient() {
		if (httpClient == null) {
			httpClient = new TCHttpClient(TCApplication.appName, TCApplication.appVersionCode);
		}
		return httpClient;
	}

	/**
	 * Turns the account's private notices (comments) on or off; the answer carries "status".
	 */
	public static void receivePrivateAPNs(String oauthToken, boolean receive, TCHttpResponseHandler<?> handler) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("oauth_token", oauthToken);
		// Stored as a Boolean object in the map; TCHttpClient decides how it is encoded.
		params.put("receive", receive);
		getHttpClient().post(API_ROOT + "apns/receivePrivate", params, handler);
	}

	/**
	 * Registers this device's push token, for the account when oauthToken is not null.
	 */
	public static void registerDeviceToken(String oauthToken, String deviceToken, TCHttpResponseHandler<?> handler) {
		Map<String, Object> params = new HashMap<String, Object>();
		// A null token is still put in the map under its key.
		params.put("oauth_token", oauthToken);
		params.put("device_token", deviceToken);
		getHttpClient().post(API_ROOT + "apns/registerDeviceToken", params, handler);
	}
}
