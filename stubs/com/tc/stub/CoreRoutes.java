package com.tc.stub;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stands in for the servers the com.tc library talks to: the time service, the Sina Weibo
 * authorisation page and API, and image hosts (http://img.stub.example/WxH/rrggbb.png draws a
 * PNG of that size and colour).
 */
public class CoreRoutes implements StubServer.RouteSet {

	public static final String WEIBO_HOST = "api.weibo.example";

	/** Sina accounts by uid (uid → screen name), access tokens (token → uid), statuses per uid. */
	public final Map<String, String> weiboUsers = new HashMap<String, String>();
	public final Map<String, String> weiboTokens = new HashMap<String, String>();
	public final Map<String, List<String>> weiboStatuses = new HashMap<String, List<String>>();

	private final SecureRandom random = new SecureRandom();

	@Override
	public void register(final StubServer server) {
		server.route("service.timesvc.example", "/restsvcs/gettime", new StubServer.Route() {
			@Override
			public StubServer.Response handle(StubServer.Request r) {
				return StubServer.Response.text(200, "text/xml", "<?xml version=\"1.0\"?><time>" + server.nowSeconds() + "</time>");
			}
		});
		server.route(WEIBO_HOST, "/oauth2/authorize", new StubServer.Route() {
			@Override
			public StubServer.Response handle(StubServer.Request r) {
				return authorize(r);
			}
		});
		server.route(WEIBO_HOST, "/2/users/show.json", new StubServer.Route() {
			@Override
			public StubServer.Response handle(StubServer.Request r) throws Exception {
				String uid = uidOf(r);
				// Only the token owner's own uid is answered, and any other uid gets the token
				// error, while Weibo's users/show returns any user's profile to a valid token.
				if (uid == null || !uid.equals(r.param("uid"))) {
					return weiboError(r, 21332, "invalid_access_token");
				}
				return StubServer.Response.json(200, new JSONObject().put("id", Long.parseLong(uid)).put("idstr", uid)
						.put("screen_name", weiboUsers.get(uid)));
			}
		});
		server.route(WEIBO_HOST, "/2/statuses/", new StubServer.Route() {
			@Override
			public StubServer.Response handle(StubServer.Request r) throws Exception {
				return postStatus(r);
			}
		});
		server.route("img.stub.example", "/", new StubServer.Route() {
			@Override
			public StubServer.Response handle(StubServer.Request r) throws IOException {
				Matcher m = Pattern.compile("/(\\d{1,4})x(\\d{1,4})/([0-9a-fA-F]{6})\\.png").matcher(r.path);
				if (!m.matches()) {
					return StubServer.Response.text(404, "text/plain", "not an image: " + r.path);
				}
				return new StubServer.Response(200, "image/png", png(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
						Integer.parseInt(m.group(3), 16)));
			}
		});
	}

	/**
	 * GET shows the login page for the app (client_id) with its redirect_uri; the page's form
	 * POSTs back here: a userId signs in (the account is made on first use) and redirects to
	 * redirect_uri#access_token=..&expires_in=..&uid=..; cancel redirects with error=access_denied.
	 */
	private synchronized StubServer.Response authorize(StubServer.Request r) {
		String clientId = r.param("client_id");
		String redirect = r.param("redirect_uri");
		if (clientId == null || clientId.isEmpty() || redirect == null || redirect.isEmpty()) {
			return StubServer.Response.text(400, "text/plain", "client_id and redirect_uri are required");
		}
		if ("GET".equals(r.method)) {
			return StubServer.Response.text(200, "text/html", "<html><body><form method=\"post\" action=\"/oauth2/authorize\">"
					+ "<input type=\"hidden\" name=\"client_id\" value=\"" + clientId + "\"/>"
					+ "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + redirect + "\"/>"
					+ "<input name=\"userId\"/><input type=\"password\" name=\"passwd\"/>"
					+ "<button name=\"action\" value=\"login\">登录</button><button name=\"action\" value=\"cancel\">取消</button>"
					+ "</form></body></html>");
		}
		String userId = r.param("userId");
		if ("cancel".equals(r.param("action"))) {
			return StubServer.Response.redirect(redirect + "?error=access_denied&error_code=21330");
		}
		if (userId == null || userId.isEmpty()) {
			return StubServer.Response.text(400, "text/plain", "userId is required");
		}
		String uid = null;
		for (Map.Entry<String, String> user : weiboUsers.entrySet()) {
			if (user.getValue().equals(userId)) {
				uid = user.getKey();
			}
		}
		if (uid == null) {
			uid = String.valueOf(1000000 + weiboUsers.size());
			weiboUsers.put(uid, userId);
		}
		String token = "2.00" + Long.toHexString(random.nextLong());
		weiboTokens.put(token, uid);
		return StubServer.Response.redirect(redirect + "#access_token=" + token + "&expires_in=157679999&uid=" + uid);
	}

	/** update.json takes status; upload.json also takes pic (the picture, base64). */
	private synchronized StubServer.Response postStatus(StubServer.Request r) throws Exception {
		boolean upload = r.path.endsWith("/upload.json");
		if (!"POST".equals(r.method) || !(upload || r.path.endsWith("/update.json"))) {
			return StubServer.Response.text(404, "text/plain", "no such API: " + r.method + " " + r.path);
		}
		String uid = uidOf(r);
		if (uid == null) {
			return weiboError(r, 21332, "invalid_access_token");
		}
		String status = r.param("status");
		if (status == null || status.trim().isEmpty()) {
			return weiboError(r, 10016, "miss required parameter (status)");
		}
		int picBytes = 0;
		if (upload) {
			// The picture is read here as a base64 form field; Weibo's statuses/upload takes pic
			// as a binary part of a multipart/form-data body.
			String pic = r.param("pic");
			picBytes = pic == null ? 0 : Base64.getMimeDecoder().decode(pic).length;
			if (picBytes == 0) {
				return weiboError(r, 10016, "miss required parameter (pic)");
			}
		}
		List<String> statuses = weiboStatuses.get(uid);
		if (statuses == null) {
			statuses = new ArrayList<String>();
			weiboStatuses.put(uid, statuses);
		}
		statuses.add(status);
		// The id is the count of this uid's statuses, so it starts again at 1 for each user;
		// Weibo's status ids are unique across the whole service.
		JSONObject json = new JSONObject().put("id", statuses.size()).put("text", status)
				.put("user", new JSONObject().put("idstr", uid).put("screen_name", weiboUsers.get(uid)));
		if (upload) {
			json.put("pic_bytes", picBytes);
		}
		return StubServer.Response.json(200, json);
	}

	private synchronized String uidOf(StubServer.Request r) {
		String token = r.param("access_token");
		return token == null ? null : weiboTokens.get(token);
	}

	private static StubServer.Response weiboError(StubServer.Request r, int code, String error) throws Exception {
		return StubServer.Response.json(code == 21332 ? 401 : 400,
				new JSONObject().put("error", error).put("error_code", code).put("request", r.path));
	}

	/** An RGB PNG of one colour. */
	static byte[] png(int width, int height, int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(raw);
		byte[] row = new byte[1 + width * 3];
		for (int x = 0; x < width; x++) {
			row[1 + x * 3] = (byte) (rgb >> 16);
			row[2 + x * 3] = (byte) (rgb >> 8);
			row[3 + x * 3] = (byte) rgb;
		}
		for (int y = 0; y < height; y++) {
			deflater.write(row);
		}
		deflater.close();
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(width);
		h.writeInt(height);
		h.write(new byte[] {8, 2, 0, 0, 0});
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		out.writeInt(data.length);
		out.writeBytes(type);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}
}
