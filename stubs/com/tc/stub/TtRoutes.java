package com.tc.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the TT (area guide) service: per-area recommendations from its own table, the
 * private-notice switch per OAuth token and the registered push device tokens.
 */
public class TtRoutes implements StubServer.RouteSet {

	public static final String HOST = "service.areaguide.example";

	/** Recommendations by area id: each a title and the app link it opens. */
	public final Map<Integer, JSONArray> recommendations = new ConcurrentHashMap<Integer, JSONArray>();
	/** The private-notice switch by OAuth token. */
	public final Map<String, Boolean> privateNotices = new ConcurrentHashMap<String, Boolean>();
	/** Registered device tokens → OAuth token ("" when sent without one). */
	public final Map<String, String> deviceTokens = new ConcurrentHashMap<String, String>();

	public TtRoutes() {
		try {
			recommendations.put(1, new JSONArray().put(item("黄山三日游", 11)).put(item("皖南古村落", 12)));
			recommendations.put(2, new JSONArray().put(item("苏州园林一日游", 21)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject item(String title, int guidebookId) throws Exception {
		return new JSONObject().put("title", title).put("action", "app://tongtian/guidebooks/" + guidebookId);
	}

	@Override
	public void register(StubServer server) {
		final String prefix = "/tongtiansvcs/areaRecommendation/areaId/";
		server.route(HOST, prefix, new StubServer.Route() {
			@Override
			public StubServer.Response handle(StubServer.Request r) throws Exception {
				String id = r.path.substring(prefix.length());
				if (!id.matches("\\d+")) {
					return status(400, "BAD_AREA_ID");
				}
				JSONArray list = recommendations.get(Integer.parseInt(id));
				return list == null ? status(404, "NO_SUCH_AREA") : StubServer.Response.json(200, new JSONObject().put("recommendations", list));
			}
		});
		server.route(HOST, "/tongtiansvcs/apns/receivePrivate", new StubServer.Route() {
			@Override
			public StubServer.Response handle(StubServer.Request r) throws Exception {
				String token = r.param("oauth_token");
				String receive = r.param("receive");
				if (token == null || token.isEmpty()) {
					return status(401, "UNAUTHORIZED");
				}
				if (!"true".equals(receive) && !"false".equals(receive)) {
					return status(400, "BAD_RECEIVE");
				}
				privateNotices.put(token, Boolean.valueOf(receive));
				return status(200, "OK");
			}
		});
		server.route(HOST, "/tongtiansvcs/apns/registerDeviceToken", new StubServer.Route() {
			@Override
			public StubServer.Response handle(StubServer.Request r) throws Exception {
				String deviceToken = r.param("device_token");
				if (deviceToken == null || !deviceToken.matches("[^-]+-[^-]+")) {
					return status(400, "BAD_DEVICE_TOKEN");
				}
				deviceTokens.put(deviceToken, r.param("oauth_token") == null ? "" : r.param("oauth_token"));
				return status(200, "OK");
			}
		});
	}

	private static StubServer.Response status(int code, String status) throws Exception {
		return StubServer.Response.json(code, new JSONObject().put("status", status));
	}
}
