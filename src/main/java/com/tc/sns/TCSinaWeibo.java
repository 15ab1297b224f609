/*
 * Talks to the Sina Weibo API for one app key. getAuthorizeUrl starts the token flow that
 * TCBindActivity completes through saveToken, and the token and uid are kept in a private
 * SharedPreferences file. getLogonUser and sendWeibo read them back to call the API through a
 * TCHttpClient, whose answers arrive on the main thread. isAuthorised only checks that a token is
 * stored, not that it is still valid.
 */
package com.tc.sns;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.net.httpclient.TCHttpClient;
import com.tc.net.httpclient.TCHttpResponseHandler;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's Sina Weibo account: the access token from the authorisation page (TCBindActivity) is
 * kept in SharedPreferences and sent with each API call.
 */
public class TCSinaWeibo {

	public static final String API_ROOT = "https://api.weibo.example/";
	/** Where the authorisation page sends the browser with access_token and uid, or error. */
	public static final String REDIRECT_URL = API_ROOT + "oauth2/default.html";

	private static final String PREFERENCES = "TC_SINA_WEIBO";
	private static final String KEY_TOKEN = "access_token";
	private static final String KEY_UID = "uid";

	private final Context context;
	private final String consumerKey;
	private final TCHttpClient httpClient = new TCHttpClient(TCApplication.appName, TCApplication.appVersionCode);

	/**
	 * consumerSecret is not needed: the page hands the token straight back (implicit grant).
	 */
	public TCSinaWeibo(Context context, String consumerKey, String consumerSecret) {
		// Keeping the application context, when there is one, means this object does not keep an
		// Activity alive.
		this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
		this.consumerKey = consumerKey;
	}

	private SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * The page that asks the user to let the app use the account.
	 */
	public String getAuthorizeUrl() {
		// response_type=token puts the token in the redirect itself, which is why TCBindActivity
		// reads it from the fragment.
		return API_ROOT + "oauth2/authorize?client_id=" + Uri.encode(consumerKey) + "&redirect_uri=" + Uri.encode(REDIRECT_URL)
				+ "&response_type=token&display=mobile";
	}

	public void saveToken(String token, String uid) {
		// commit writes synchronously, so isAuthorised sees the token as soon as this returns.
		preferences(context).edit().putString(KEY_TOKEN, token).putString(KEY_UID, uid).commit();
	}

	public boolean isAuthorised() {
		return preferences(context).getString(KEY_TOKEN, null) != null;
	}

	public void logOut(Context context) {
		// Clears the whole preferences file, token and uid together, through the context passed in
		// rather than the stored one.
		preferences(context).edit().clear().commit();
	}

	/**
	 * Tells the listener the account's screen name (true, name), or (false, null) when it cannot
	 * be read.
	 */
	public void getLogonUser(Context context, final TCStatusListener listener) {
		SharedPreferences preferences = preferences(context);
		// Sent without an isAuthorised check; when nothing is stored, the token and uid go out
		// empty.
		httpClient.get(API_ROOT + "2/users/show.json?access_token=" + Uri.encode(preferences.getString(KEY_TOKEN, ""))
				+ "&uid=" + Uri.encode(preferences.getString(KEY_UID, "")), new TCHttpResponseHandler<JSONObject>() {
			@Override
			public void onSuccess(JSONObject content) {
				listener.onTCStatus(true, content.optString("screen_name"));
			}

			@Override
			public void onFailure(Throwable error, String content) {
				listener.onTCStatus(false, null);
			}
		});
	}

	/**
	 * Posts a status, with the place when withLocation and with the picture at picPath when that
	 * file exists; the listener hears (true, the posted status as JSON) or (false, the reason).
	 */
	public void sendWeibo(String text, boolean withLocation, double latitude, double longitude, String picPath, final TCStatusListener listener) {
		if (!isAuthorised()) {
			// This early answer comes on the caller's thread; the later ones come on the main
			// thread.
			listener.onTCStatus(false, "not authorised");
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("access_token", preferences(context).getString(KEY_TOKEN, null));
		params.put("status", text);
		if (withLocation) {
			params.put("lat", latitude);
			params.put("long", longitude);
		}
		String api = "2/statuses/update.json";
		if (picPath != null && new File(picPath).isFile()) {
			try {
				// The picture is sent as Base64 text inside the form and switches the call to
				// upload. When the file cannot be read, the post goes on as a plain text update.
				params.put("pic", Base64.encodeToString(Files.readAllBytes(new File(picPath).toPath()), Base64.NO_WRAP));
				api = "2/statuses/upload.json";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		httpClient.post(API_ROOT + api, params, new TCHttpResponseHandler<JSONObject>() {
			@Override
			public void onSuccess(JSONObject content) {
				listener.onTCStatus(true, content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// content is the response body, or null when no response arrived.
				listener.onTCStatus(false, content);
			}
		});
	}
}
