/*
 * Stand-in for the Tencent QQ open SDK: the signed-in user's profile, made by the stand-in from
 * the session's openid (a nickname and an avatar URL).
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	/**
	 * The listener runs before this returns, with no network request, unlike the SDK, which
	 * answers asynchronously.
	 */
	public void getUserInfo(IUiListener listener) {
		if (!token.isSessionValid()) {
			listener.onError(new UiError(100030, "not logged in", null));
			return;
		}
		String openId = token.getOpenId();
		JSONObject result = new JSONObject();
		try {
			result.put("ret", 0);
			result.put("nickname", "QQ" + openId.substring(0, 6));
			result.put("figureurl_qq_2", "http://qzapp.qlogo.example/qzapp/" + token.getAppId() + "/" + openId + "/100");
		} catch (JSONException e) {
			listener.onError(new UiError(-1, e.getMessage(), null));
			return;
		}
		listener.onComplete(result);
	}
}
