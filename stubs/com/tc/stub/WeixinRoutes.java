package com.tc.stub;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for WeChat's OAuth API (a sign-in service): the WeChat app itself is not here, so
 * approve() plays a user who allows the app's login and gives the code WeChat would hand back.
 * access_token turns that code, sent with the app's id and secret, into a token and openid once;
 * userinfo answers the user's unionid and nickname for the token. Errors come in WeChat's
 * errcode/errmsg form.
 */
public class WeixinRoutes implements StubServer.RouteSet {

	public static final String HOST = "api.weixin.qq.com";

	/** Registered apps (appid → secret), users (nickname → unionid), codes and tokens (→ appid, unionid, nickname). */
	public final Map<String, String> apps = new HashMap<String, String>();
	public final Map<String, String> unionids = new HashMap<String, String>();
	private final Map<String, String[]> codes = new HashMap<String, String[]>();
	private final Map<String, String[]> tokens = new HashMap<String, String[]>();

	private final SecureRandom random = new SecureRandom();

	/** The user of that nickname (made on first use) allows the app's login: returns the code. */
	public synchronized String approve(String appId, String nickname) {
		if (!unionids.containsKey(nickname)) {
			unionids.put(nickname, "u" + Long.toHexString(random.nextLong()));
		}
		String code = Long.toHexString(random.nextLong());
		codes.put(code, new String[] {appId, unionids.get(nickname), nickname});
		return code;
	}

	@Override
	public void register(StubServer server) {
		server.route(HOST, "/sns/oauth2/access_token", new StubServer.Route() {
			@Override
			public StubServer.Response handle(StubServer.Request r) throws Exception {
				return accessToken(r);
			}
		});
		server.route(HOST, "/sns/userinfo", new StubServer.Route() {
			@Override
			public StubServer.Response handle(StubServer.Request r) throws Exception {
				return userInfo(r);
			}
		});
	}

	private synchronized StubServer.Response accessToken(StubServer.Request r) throws Exception {
		String appId = r.param("appid");
		if (appId == null || !apps.containsKey(appId)) {
			return error(40013, "invalid appid");
		}
		if (!apps.get(appId).equals(r.param("secret"))) {
			return error(40125, "invalid appsecret");
		}
		String[] user = codes.remove(r.param("code"));
		if (user == null || !user[0].equals(appId) || !"authorization_code".equals(r.param("grant_type"))) {
			return error(40029, "invalid code");
		}
		// Unlike WeChat, whose access tokens lapse after expires_in seconds and come with a
		// refresh_token, tokens here never expire and no refresh_token is given.
		String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		tokens.put(token, user);
		return StubServer.Response.json(200, new JSONObject().put("access_token", token).put("expires_in", 7200)
				.put("openid", openid(user)).put("scope", "snsapi_userinfo").put("unionid", user[1]));
	}

	private synchronized StubServer.Response userInfo(StubServer.Request r) throws Exception {
		String[] user = tokens.get(r.param("access_token"));
		if (user == null) {
			return error(40001, "invalid credential, access_token is invalid or not latest");
		}
		if (!openid(user).equals(r.param("openid"))) {
			return error(40003, "invalid openid");
		}
		// WeChat's userinfo also answers sex, province, city, country, headimgurl and privilege;
		// this stub gives only openid, nickname and unionid.
		return StubServer.Response.json(200, new JSONObject().put("openid", openid(user)).put("nickname", user[2])
				.put("unionid", user[1]));
	}

	/** The user's id within one app. */
	private static String openid(String[] user) {
		return "o" + Integer.toHexString((user[0] + "/" + user[1]).hashCode());
	}

	private static StubServer.Response error(int code, String message) throws Exception {
		return StubServer.Response.json(200, new JSONObject().put("errcode", code).put("errmsg", message));
	}
}
