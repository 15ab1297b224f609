/*
 * Stand-in for Alipay's PayTask (a billing service, not rebuilt): pay() answers unpaid, the user
 * cancelled (resultStatus={6001}), unless a test's own call sets another answer with setNextResult.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static String nextResult;

	public PayTask(Activity activity) {
	}

	/** For tests only: the answer the next pay() gives. */
	public static void setNextResult(String result) {
		nextResult = result;
	}

	public String pay(String orderInfo) {
		String result = nextResult != null ? nextResult : "resultStatus={6001};memo={用户取消};result={}";
		nextResult = null;
		return result;
	}
}
