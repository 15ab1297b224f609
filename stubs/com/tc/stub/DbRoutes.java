package com.tc.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the site guide (DB) server: comments on points, each by a Sina user, and who
 * commented on a point.
 */
public class DbRoutes implements StubServer.RouteSet {

	public static final String HOST = "api.siteguide.example";

	/** Comments by point id, oldest first: each the commenter's uid and profile image URL. */
	public final Map<String, List<JSONObject>> comments = new ConcurrentHashMap<String, List<JSONObject>>();

	public void comment(String poiId, String uid, String profileImageUrl) throws Exception {
		if (!comments.containsKey(poiId))
			comments.put(poiId, new ArrayList<JSONObject>());
		comments.get(poiId).add(new JSONObject().put("uid", uid).put("profile_image_url", profileImageUrl));
	}

	@Override
	public void register(StubServer server) {
		server.route(HOST, "/db/poi/commented_users", new StubServer.Route() {
			@Override
			public StubServer.Response handle(StubServer.Request r) throws Exception {
				String poiId = r.param("poi_id");
				if (poiId == null || poiId.isEmpty())
					return StubServer.Response.json(400, new JSONObject().put("status", "NO_POI_ID"));
				// each commenter once, latest comment first
				Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
				List<JSONObject> list = comments.containsKey(poiId) ? comments.get(poiId) : new ArrayList<JSONObject>();
				for (int i = list.size() - 1; i >= 0; i--) {
					if (!users.containsKey(list.get(i).getString("uid")))
						users.put(list.get(i).getString("uid"), list.get(i));
				}
				return StubServer.Response.json(200, new JSONObject().put("users", new JSONArray(users.values())));
			}
		});
	}
}
