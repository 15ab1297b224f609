/*
 * Sends GET requests through one shared TCHttpClient built with the app's name and version code,
 * and turns the JSON answer into point data.
 */
package com.tc.db.api;

import android.net.Uri;

import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.db.DBData.Point;
import com.tc.db.DBData.User;
import com.tc.net.httpclient.TCHttpClient;
import com.tc.net.httpclient.TCHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The site guide's server.
 */
public class DBApiClient {

	private static final String POI_COMMENTED_USERS_URL = "http://api.siteguide.example/db/poi/commented_users?poi_id=";

	private static TCHttpClient httpClient = new TCHttpClient(TCApplication.appName, TCApplication.appVersionCode);

	/**
	 * Fills point.commentedFriends with the Sina users who commented on the point. The listener hears
	 * (true, point) on the main thread only when there is someone to show: its caller asks again while
	 * the list is empty.
	 */
	public static void getPOICommentedUsers(final Point point, final TCStatusListener listener) {
		// The id is URL-encoded so that reserved characters in it cannot break the query
		// parameter.
		httpClient.get(POI_COMMENTED_USERS_URL + Uri.encode(point.id), new TCHttpResponseHandler<JSONObject>() {
			@Override
			public void onSuccess(JSONObject content) {
				JSONArray users = content.optJSONArray("users");
				ArrayList<User> friends = new ArrayList<User>();
				for (int i = 0; users != null && i < users.length(); i++) {
					User user = new User();
					user.profile_image_url = users.optJSONObject(i).optString("profile_image_url");
					friends.add(user);
				}
				// The list is stored even when it is empty, so a later read sees an empty list
				// rather than null.
				point.commentedFriends = friends;
				if (!friends.isEmpty())
					listener.onTCStatus(true, point);
			}
		});
	}
}
