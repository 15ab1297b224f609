package com.tc.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stands in for the app's own (DQ) servers: the phone verify code (b2b.shop.example), favourite
 * ids, favourites add/del, vouchers and the filter dictionary (b2b.travelapp.example), and the
 * product-number check (b2b.example). Signed calls are checked the way DQApplication.getSign
 * makes them.
 */
public class DqRoutes implements StubServer.RouteSet {

	private static final String APP_NONCE_KEY = "YOUR_APP_NONCE_KEY";
	private static final String DICT_FILE = "src/main/assets/filterDict";

	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, Set<String>> favorites = new HashMap<String, Set<String>>();
	private final Map<String, JSONObject> vouchers = new HashMap<String, JSONObject>();
	private final Set<String> products = Collections.synchronizedSet(new LinkedHashSet<String>());
	private final JSONObject dict;
	private final SecureRandom random = new SecureRandom();

	public DqRoutes() {
		try {
			dict = new JSONObject(new String(Files.readAllBytes(new File(DICT_FILE).toPath()), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException("cannot read " + new File(DICT_FILE).getAbsolutePath(), e);
		}
		Collections.addAll(products, "10001", "10002", "10003");
	}

	/** The last code made for the phone, or null. */
	public synchronized String codeFor(String phone) {
		return codes.get(phone);
	}

	/** The live set of favourite product ids of the uid (a test may fill it). */
	public synchronized Set<String> favoritesOf(String uid) {
		if (!favorites.containsKey(uid)) {
			favorites.put(uid, Collections.synchronizedSet(new LinkedHashSet<String>()));
		}
		return favorites.get(uid);
	}

	public synchronized void setVouchers(String uid, boolean hasNew, int count) throws Exception {
		vouchers.put(uid, new JSONObject().put("hasNew", hasNew).put("count", count));
	}

	public synchronized void setDictTimestamp(String timestamp) throws Exception {
		dict.put("timestamp", timestamp);
	}

	@Override
	public void register(StubServer server) {
		server.route("b2b.shop.example", "/apis/duoqu/v2/getverifycode", new StubServer.Route() {
			@Override
			public StubServer.Response handle(StubServer.Request r) throws Exception {
				StubServer.Response bad = check(r, "POST", "phone");
				if (bad != null) {
					return bad;
				}
				String phone = r.param("phone");
				if (!phone.matches("1[3-9]\\d{9}")) {
					return error(400, 40002, "invalid phone");
				}
				String code = String.format("%06d", random.nextInt(1000000));
				synchronized (DqRoutes.this) {
					codes.put(phone, code);
				}
				return StubServer.Response.json(200, new JSONObject().put("errcode", 0).put("vcode", code));
			}
		});
		server.route("b2b.travelapp.example", "/apis/duoqu/v2/myfavoriteIds", new StubServer.Route() {
			@Override
			public StubServer.Response handle(StubServer.Request r) throws Exception {
				StubServer.Response bad = check(r, "POST", "uid");
				if (bad != null) {
					return bad;
				}
				Set<String> ids = favoritesOf(r.param("uid"));
				synchronized (ids) {
					return StubServer.Response.json(200, new JSONArray(ids));
				}
			}
		});
		server.route("b2b.travelapp.example", "/duoqu/v4.0/favorites", new StubServer.Route() {
			@Override
			public StubServer.Response handle(StubServer.Request r) throws Exception {
				StubServer.Response bad = check(r, "POST", "uid", "pid", "action");
				if (bad != null) {
					return bad;
				}
				Set<String> ids = favoritesOf(r.param("uid"));
				if ("add".equals(r.param("action"))) {
					ids.add(r.param("pid"));
				} else if ("del".equals(r.param("action"))) {
					ids.remove(r.param("pid"));
				} else {
					return error(400, 40003, "unknown action");
				}
				return StubServer.Response.json(200, new JSONObject().put("errcode", 0).put("pid", r.param("pid")).put("count", ids.size()));
			}
		});
		server.route("b2b.travelapp.example", "/apis/duoqu/v2/vouchers", new StubServer.Route() {
			@Override
			public StubServer.Response handle(StubServer.Request r) throws Exception {
				StubServer.Response bad = check(r, "GET", "uid");
				if (bad != null) {
					return bad;
				}
				JSONObject v;
				synchronized (DqRoutes.this) {
					v = vouchers.get(r.param("uid"));
				}
				return StubServer.Response.json(200, new JSONObject().put("errcode", 0)
						.put("hasNew", v != null && v.getBoolean("hasNew")).put("count", v == null ? 0 : v.getInt("count")));
			}
		});
		server.route("b2b.travelapp.example", "/apis/duoqu/v2/dict", new StubServer.Route() {
			@Override
			public StubServer.Response handle(StubServer.Request r) throws Exception {
				StubServer.Response bad = check(r, "GET", "t");
				if (bad != null) {
					return bad;
				}
				synchronized (DqRoutes.this) {
					return StubServer.Response.json(200, new JSONObject(dict.toString()).put("errcode", 0));
				}
			}
		});
		final String prodPrefix = "//duoqu/v4.0/checkprodstatus/";
		server.route("b2b.example", prodPrefix, new StubServer.Route() {
			@Override
			public StubServer.Response handle(StubServer.Request r) throws Exception {
				if (!"GET".equals(r.method)) {
					return error(405, 405, "method not allowed");
				}
				String id = URLDecoder.decode(r.path.substring(prodPrefix.length()), "UTF-8");
				if (id.isEmpty()) {
					return error(400, 40001, "missing id");
				}
				return StubServer.Response.json(200, new JSONObject().put("errcode", 0).put("id", id).put("exist", products.contains(id)));
			}
		});
	}

	/** The error answer for a wrong method, a bad or missing sign or a missing parameter; null when fine. */
	private static StubServer.Response check(StubServer.Request r, String method, String... required) throws Exception {
		if (!method.equals(r.method)) {
			return error(405, 405, "method not allowed");
		}
		String sign = r.param("sign");
		if (sign == null || !sign.equals(sign(r.params))) {
			return error(403, 40301, "invalid sign");
		}
		for (String name : new String[] {"appid", "noncestr"}) {
			if (r.param(name) == null || r.param(name).isEmpty()) {
				return error(400, 40001, "missing " + name);
			}
		}
		for (String name : required) {
			if (r.param(name) == null || r.param(name).isEmpty()) {
				return error(400, 40001, "missing " + name);
			}
		}
		return null;
	}

	/** SHA-1 (lower-case hex) of the parameters but sign, sorted by key as k=v joined by &, then the app key. */
	static String sign(Map<String, String> params) throws Exception {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> p : new TreeMap<String, String>(params).entrySet()) {
			if (!"sign".equals(p.getKey())) {
				query.append(query.length() > 0 ? "&" : "").append(p.getKey()).append('=').append(p.getValue());
			}
		}
		byte[] digest = MessageDigest.getInstance("SHA-1").digest((query + APP_NONCE_KEY).getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private static StubServer.Response error(int status, int errcode, String errmsg) throws Exception {
		return StubServer.Response.json(status, new JSONObject().put("errcode", errcode).put("errmsg", errmsg));
	}
}
