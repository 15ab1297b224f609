/*
 * Stand-in for the Baidu push SDK's PushManager (the push service is not rebuilt): startWork binds this
 * device and answers as the service does, with a RECEIVE broadcast (method_bind, error 0, response_params
 * {appid, channel_id, user_id}) to the app's receivers; stopWork unbinds.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class PushManager {

	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";

	public static void startWork(Context context, int loginType, String apiKey) {
		try {
			JSONObject params = new JSONObject()
					.put("appid", String.valueOf(Math.abs(apiKey.hashCode())))
					.put("channel_id", String.valueOf(Math.abs((apiKey + context.getPackageName()).hashCode())))
					.put("user_id", String.valueOf(Math.abs(context.getPackageName().hashCode())));
			Intent intent = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName())
					.putExtra("method", "method_bind").putExtra("error_msg", 0)
					.putExtra("content", new JSONObject().put("response_params", params).toString().getBytes());
			context.sendBroadcast(intent);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The body is empty here, so nothing is unbound and no broadcast follows; the push SDK's
	 * stopWork stops its push service.
	 */
	public static void stopWork(Context context) {
	}
}
