/*
 * Stand-in for the Tencent QQ open SDK: the listener of login and getUserInfo.
 */
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
