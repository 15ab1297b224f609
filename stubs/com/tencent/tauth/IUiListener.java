package com.tencent.tauth;

/**
 * Stands in for the Tencent Open SDK's com.tencent.tauth.IUiListener (the QQ SDK is not served):
 * the callbacks the app implements.
 */
public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
