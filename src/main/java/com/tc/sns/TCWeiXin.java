/*
 * Wraps one WeChat IWXAPI registered for the app id and sends login, pay and share requests
 * through it; WeChat answers other activities of the app. login() turns the returned code into a
 * user with two HTTP calls and keeps the user's unionid and nickname in the USER_INFO preferences
 * file. getUserInfo and TCWeiXinUserInfo.logout read and clear that same file, so the stored user
 * outlives this object.
 */
package com.tc.sns;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.net.TCNetUtil;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * WeChat login, pay and share through the WeChat SDK; the user who logged in with WeChat is kept
 * in SharedPreferences.
 */
public class TCWeiXin {

	/** Preferences file and keys of the WeChat user who logged in. */
	public static final String USER_INFO = "TC_WEIXIN_USER_INFO";
	public static final String KEY_UNIONID = "unionid";
	public static final String KEY_NICKNAME = "nickname";

	private final IWXAPI api;
	private final String appId;
	private final String appSecret;

	public TCWeiXin(Context context, String appId, String appSecret) {
		this.appId = appId;
		this.appSecret = appSecret;
		// The third argument asks the SDK to check WeChat's signature.
		api = WXAPIFactory.createWXAPI(context, appId, true);
		// Registered once here, so every later sendReq is made for this app id.
		api.registerApp(appId);
	}

	/**
	 * False when WeChat is not installed; then, with showTip, a toast says so.
	 */
	public boolean isWeiXinInstalledOrSupport(Context context, boolean showTip) {
		boolean installed = api.isWXAppInstalled();
		if (!installed && showTip) {
			Toast.makeText(context, "请先安装微信", Toast.LENGTH_SHORT).show();
		}
		return installed;
	}

	/**
	 * True when the installed WeChat can share to the timeline (moments).
	 */
	public boolean isTimeLineSupport(Context context, boolean showTip) {
		if (!isWeiXinInstalledOrSupport(context, showTip)) {
			return false;
		}
		// Compares the SDK level of the installed WeChat with the lowest level that supports
		// timeline sharing.
		boolean supported = api.getWXAppSupportAPI() >= Build.TIMELINE_SUPPORTED_SDK_INT;
		if (!supported && showTip) {
			Toast.makeText(context, "当前微信版本不支持分享到朋友圈", Toast.LENGTH_SHORT).show();
		}
		return supported;
	}

	/**
	 * Asks WeChat for a login; WeChat answers the app's WXEntryActivity.
	 */
	public void callWeiXinAuth(Context context) {
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		// WeChat sends state back with its answer, so the answer can be matched against the
		// package name.
		req.state = context.getPackageName();
		api.sendReq(req);
	}

	/**
	 * Logs in with the code of WeChat's login answer, away from the main thread: the code, with the app
	 * id and secret, gives an access token and openid, and these give the user, who is stored for
	 * getUserInfo. The listener then hears true with the user, or false after a toast when an exchange fails.
	 */
	public void login(final Context context, final String code, final TCStatusListener listener) {
		// doInBackground runs on the shared pool and onPostExecute on the main thread, so the
		// toast, the preference write and the listener all run on the main thread.
		new AsyncTask<Void, Void, TCWeiXinUserInfo>() {
			@Override
			protected TCWeiXinUserInfo doInBackground(Void... params) {
				try {
					// A TreeMap keeps the query parameters in key order.
					Map<String, Object> parameters = new TreeMap<String, Object>();
					parameters.put("appid", appId);
					parameters.put("secret", appSecret);
					parameters.put("code", code);
					parameters.put("grant_type", "authorization_code");
					JSONObject token = new JSONObject(TCNetUtil.httpGet2String("https://api.weixin.qq.com/sns/oauth2/access_token", parameters));
					parameters = new TreeMap<String, Object>();
					// getString throws when WeChat answers with an error object instead of a
					// token, which ends in the catch and a null result.
					parameters.put("access_token", token.getString("access_token"));
					parameters.put("openid", token.getString("openid"));
					JSONObject user = new JSONObject(TCNetUtil.httpGet2String("https://api.weixin.qq.com/sns/userinfo", parameters));
					TCWeiXinUserInfo userInfo = new TCWeiXinUserInfo();
					// unionid is required, so a user without one counts as a failed login; a
					// missing nickname becomes an empty string.
					userInfo.unionid = user.getString(KEY_UNIONID);
					userInfo.nickname = user.optString(KEY_NICKNAME);
					return userInfo;
				} catch (Exception e) {
					// no answer, or WeChat's errcode/errmsg in place of the token or the user
					return null;
				}
			}

			@Override
			protected void onPostExecute(TCWeiXinUserInfo userInfo) {
				if (userInfo != null) {
					// commit writes before the listener runs, so getUserInfo called from the
					// listener already sees the user.
					context.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE).edit().putString(KEY_UNIONID, userInfo.unionid)
							.putString(KEY_NICKNAME, userInfo.nickname).commit();
				} else {
					Toast.makeText(context, "微信登录失败，请重试", Toast.LENGTH_SHORT).show();
				}
				listener.onTCStatus(userInfo != null, userInfo);
			}
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}

	/**
	 * Hands a pay order signed by the server to WeChat; the result reaches WXPayEntryActivity.
	 */
	public void callWeiXinPay(String appId, String nonceStr, String packageValue, String partnerId, String prepayId, String sign, String timeStamp) {
		// The appId argument is used here, not the one this object was built with.
		PayReq req = new PayReq();
		req.appId = appId;
		req.nonceStr = nonceStr;
		req.packageValue = packageValue;
		req.partnerId = partnerId;
		req.prepayId = prepayId;
		req.sign = sign;
		req.timeStamp = timeStamp;
		api.sendReq(req);
	}

	/**
	 * Shares a web page to a friend's chat (toFriend) or to the timeline.
	 */
	public void shareWebpage2WeiXin(String title, String description, byte[] thumb, String url, boolean toFriend) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage message = new WXMediaMessage(webpage);
		message.title = title;
		message.description = description;
		message.thumbData = thumb;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The time-based transaction tells requests apart; WeChat returns it with its answer.
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = message;
		req.scene = toFriend ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		api.sendReq(req);
	}

	/**
	 * The WeChat user who logged in, or null when none is stored.
	 */
	public TCWeiXinUserInfo getUserInfo(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE);
		String unionid = preferences.getString(KEY_UNIONID, null);
		// An empty stored unionid also counts as no user.
		if (TextUtils.isEmpty(unionid)) {
			return null;
		}
		TCWeiXinUserInfo userInfo = new TCWeiXinUserInfo();
		userInfo.unionid = unionid;
		userInfo.nickname = preferences.getString(KEY_NICKNAME, null);
		return userInfo;
	}

	public static class TCWeiXinUserInfo {
		public String unionid;
		public String nickname;

		/**
		 * Forgets the stored user, so getUserInfo returns null.
		 */
		public void logout(Context context) {
			// Clears the whole USER_INFO file whichever instance it is called on, since the user
			// lives only in preferences.
			context.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE).edit().clear().commit();
		}
	}
}
