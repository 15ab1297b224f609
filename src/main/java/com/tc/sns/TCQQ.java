/*
 * Wraps a Tencent instance created for the app id and uses it to share a link to QQ friends.
 */
package com.tc.sns;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

/**
 * Sharing to QQ friends through the Tencent Open SDK.
 */
public class TCQQ {

	private final Tencent tencent;

	/**
	 * appKey is not needed for sharing; the apps pass null.
	 */
	public TCQQ(Context context, String appId, String appKey) {
		tencent = Tencent.createInstance(appId, context);
	}

	/**
	 * Shares a link with title, summary and a local image; the SDK answers the listener.
	 */
	public void share2Friend(Activity activity, String title, String summary, String targetUrl, String imageLocalPath, IUiListener listener) {
		// Keys and type as the SDK's QQShare names them (SHARE_TO_QQ_TYPE_DEFAULT = 1).
		Bundle params = new Bundle();
		// Type 1 is the default link share. The title, summary, targetUrl and image path are
		// passed on unchecked, so null values reach the SDK as they are.
		params.putInt("req_type", 1);
		params.putString("title", title);
		params.putString("summary", summary);
		params.putString("targetUrl", targetUrl);
		params.putString("imageLocalUrl", imageLocalPath);
		tencent.shareToQQ(activity, params, listener);
	}
}
