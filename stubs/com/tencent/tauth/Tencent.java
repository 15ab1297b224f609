package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Stands in for the Tencent Open SDK's com.tencent.tauth.Tencent (QQ sharing). Like the SDK, it
 * hands the share to the QQ app (package com.tencent.mobileqq); where QQ is not installed, as on
 * this host, it answers onError with "QQ not installed".
 */
public class Tencent {

	public static final String QQ_PACKAGE = "com.tencent.mobileqq";

	private final String appId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		try {
			activity.getPackageManager().getApplicationInfo(QQ_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			listener.onError(new UiError(-6, "QQ not installed", "package " + QQ_PACKAGE + " not found"));
			return;
		}
		activity.startActivity(new Intent(Intent.ACTION_SEND).setPackage(QQ_PACKAGE)
				.putExtras(params).putExtra("appid", appId));
		// This stub calls onComplete at once with null; the real SDK reports only after QQ
		// returns, through Tencent.onActivityResultData called from onActivityResult.
		listener.onComplete(null);
	}
}
