/*
 * Application class holding process-wide state: the broadcast action and event codes that
 * DQActivity listens for, the push ids filled in by DQPushMessageReceiver after a bind, the
 * persisted push on/off flag, and factories for the social-share clients. onCreate must run first,
 * because it builds the broadcast action, clears the push ids, extends the user agent and
 * initialises shared data. It also provides request helpers: a 32-character random nonce, a SHA
 * signature over sorted parameters, and share images copied from assets on first use.
 */
package com.tc.tt.activity;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.android.pushservice.PushManager;
import com.baidu.frontia.FrontiaApplication;
import com.tc.TCApplication;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.pay.Rsa;
import com.tc.sns.TCQQ;
import com.tc.sns.TCSinaWeibo;
import com.tc.sns.TCTencentWeibo;
import com.tc.sns.TCWeiXin;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class DQApplication extends TCApplication {

	/**
	 * Not final: onCreate assigns it the package name plus a suffix, and it is null before that.
	 */
	public static String BROAD_CAST_FILTER;
	public static final String BROAD_CAST_EVENT_KEY = "BROAD_CAST_EVENT_KEY";
	/**
	 * Event codes carried under BROAD_CAST_EVENT_KEY; receivers switch on these values, so each
	 * must stay distinct.
	 */
	public static final int BROAD_CAST_EVENT_ON_GOTO_MY_ORDER = 7;
	public static final int BROAD_CAST_EVENT_ON_GOTO_LOGIN_FINISH = 17;
	public static final int BROAD_CAST_EVENT_ON_GOTO_PK = 27;
	public static final int BROAD_CAST_EVENT_ON_GOTO_HOME = 37;
	public static final int BROAD_CAST_EVENT_NEED_RELOAD_PK = 57;
	public static final int BROAD_CAST_EVENT_NEED_REPOST_FAV = 67;
	public static final int BROAD_CAST_EVENT_NEED_REPOST_HISTORY = 77;
	public static final int BROAD_CAST_EVENT_NEED_REPOST_FILTER = 47;

	public static final String APP_ID = "jingdiantong";
	private static final String APP_NONCE_KEY = "YOUR_APP_NONCE_KEY";

	private static final String SINA_CONSUMER_KEY = "YOUR_SINA_CONSUMER_KEY";
	private static final String SINA_CONSUMER_SECRET = "YOUR_SINA_CONSUMER_SECRET";

	private static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";
	private static final String WEIXIN_APP_SECRET = "YOUR_WEIXIN_APP_SECRET";

	private static final String PUSH_INFO = "PUSH_INFO";
	private static final String KEY_IS_PUSH_ENABLE = "KEY_IS_PUSH_ENABLE";

	/**
	 * Both stay null until a push bind succeeds; isBPushStartWork tests them.
	 */
	public static String user_id;
	public static String channel_id;
	public static String webCachePath;

	private DQActivity mainActivity;

	private static final String BAIDU_PUSH_KEY = "YOUR_BAIDU_PUSH_API_KEY";

	/**
	 * 判断推送是否工作
	 */
	public static boolean isBPushStartWork() {
		return user_id != null && channel_id != null;
	}

	/**
	 * 推送初始化
	 */
	public static void startBPush(Context context) {
		// The registration result arrives asynchronously in DQPushMessageReceiver's bind branch,
		// which fills user_id and channel_id.
		PushManager.startWork(context, 0, 
		    BAIDU_PUSH_KEY);
	}

	public void setMainActivity(DQActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	public static void saveBPushUIDandCID(String user_id, String channel_id) {
		DQApplication.user_id = user_id;
		DQApplication.channel_id = channel_id;
	}

	public static String getNoncestr() {
		String chars = "ABCWXfghijkuDlmnopqrstEFGHbcdeMUVvwxyz012345NOPIJKLYZaQRST6789";
		// SecureRandom picks each of the 32 characters uniformly from the table, so the result is
		// always exactly 32 characters long.
		int maxLen = chars.length();
		StringBuilder noncestr = new StringBuilder();
		SecureRandom random = new SecureRandom();
		for (int i = 0; i < 32; i++) {
			noncestr.append(chars.charAt(random.nextInt(maxLen)));
		}
		return noncestr.toString();
	}

	public static String getSign(Map<String, Object> parameterMap) {// 对map排序，组成待签名字符串
		StringBuilder query = new StringBuilder();
		// TreeSet orders keys in natural string order, so the same map always yields the same
		// query; for example {b=2, a=1} becomes a=1&b=2, and APP_NONCE_KEY is appended before
		// hashing.
		SortedSet<String> sortedSet = new TreeSet<String>(parameterMap.keySet());
		for (String k : sortedSet) {
			// The separator goes before every pair except the first.
			if (query.length() > 0) {
				query.append("&");
			}
			String v = parameterMap.get(k).toString();
			try {
				query.append(k == null ? "" : k).append("=").append(v == null ? "" : v);
			} catch (Exception e) {
			}
		}
		return Rsa.getSHA(query.toString() + APP_NONCE_KEY);
	}

	public boolean isPushEnable() {
		SharedPreferences pushSp = getSharedPreferences(PUSH_INFO, MODE_PRIVATE);
		// Push counts as enabled when the flag has never been written.
		return pushSp.getBoolean(KEY_IS_PUSH_ENABLE, true);
	}

	public void setPushEnable(boolean isPushEnable) {
		SharedPreferences pushSp = getSharedPreferences(PUSH_INFO, MODE_PRIVATE);
		SharedPreferences.Editor editor = pushSp.edit();
		editor.putBoolean(KEY_IS_PUSH_ENABLE, isPushEnable);
		// commit writes synchronously; its boolean result is not checked.
		editor.commit();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any DQActivity registers its receiver with this action.
		BROAD_CAST_FILTER = getPackageName() + ".broadcastMsg";
		// 创建时候初始化userID为空
		user_id = null;
		// Cleared so that isBPushStartWork reports false until a new bind supplies ids.
		channel_id = null;
		// frontia 初始化
		FrontiaApplication.initFrontiaApplication(this);
		TCTrackAgent.initGoogleAgent(getApplicationContext(), R.xml.global_tracker);
		// 在UserAgent中附加是否安装微信和渠道号
		userAgent = userAgent + (getTCWeiXin().isWeiXinInstalledOrSupport(this, false) ? " TCApp/YuanShi(WXInstalled)" : " TCApp/YuanShi")
				+ " ProductChannelID/" + getString(R.string.dq_talkingdata_channel_id);
		// App-private path built from the package name; for example, com.example gives
		// /data/data/com.example/app_webview/.
		webCachePath = String.format("/data/data/%1$s/app_webview/", getPackageName());
		// 全局data初始化
		DQData.getInstance().initContext(this);
	}

	@Override
	public boolean isEditorVersion() {
		return false;
	}

	@Override
	protected TCWeiXin createTCWeiXin() {
		return new TCWeiXin(this, WEIXIN_APP_ID, WEIXIN_APP_SECRET);
	}

	@Override
	protected TCSinaWeibo createTCSinaWeibo() {
		return new TCSinaWeibo(this, SINA_CONSUMER_KEY, SINA_CONSUMER_SECRET);
	}

	@Override
	protected TCTencentWeibo createTCTencentWeibo() {
		// Returning null opts out of a Tencent Weibo client, as createFlurry does with null for
		// its value.
		return null;
	}

	@Override
	protected String createFlurry() {
		return null;
	}

	@Override
	protected TCQQ createTCQQ() {
		return new TCQQ(this, getString(R.string.qq_app_id), null);
	}

	/**
	 * 分享用的图标，不存在时从assets复制
	 */
	public String getShareIcon() {
		// Copied from assets only when the file is absent and reused afterwards; if the copy
		// fails, the method returns null, so callers get either a file path or null.
		String shareIcon = appFileRoot + "icon.png";
		if (!TCUtil.isFileExist(shareIcon)) {
			try {
				TCUtil.inputStream2File(getAssets().open("icon.png"), shareIcon);
			} catch (IOException e) {
				e.printStackTrace();
				shareIcon = null;
			}
		}
		return shareIcon;
	}

	public String getSharePic() {
		// Same copy-once pattern as getShareIcon, applied to pic.png.
		String sharePic = appFileRoot + "pic.png";
		if (!TCUtil.isFileExist(sharePic)) {
			try {
				TCUtil.inputStream2File(getAssets().open("pic.png"), sharePic);
			} catch (IOException e) {
				e.printStackTrace();
				sharePic = null;
			}
		}
		return sharePic;
	}
}
