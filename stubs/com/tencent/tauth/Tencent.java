/*
 * Stand-in for the Tencent QQ open SDK (com.tencent.tauth), which no registry here serves. QQ
 * sign-in is an outside service and is not rebuilt: SSO is offered only when the QQ app's package
 * is installed, and login answers at once with an openid and token made by the stand-in. The
 * session is shared with QQAuth of the same app id, as the app expects.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {

	public static final String QQ_PACKAGE = "com.tencent.mobileqq";

	private final QQToken token;

	private Tencent(String appId) {
		token = QQToken.forApp(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public boolean isSupportSSOLogin(Activity activity) {
		try {
			activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		// The openid comes from the app id alone, so every login gets the same one, while in the
		// SDK it identifies the QQ user; only the token is new each time.
		token.setAccessToken(UUID.randomUUID().toString().replace("-", ""),
				UUID.nameUUIDFromBytes(token.getAppId().getBytes()).toString().replace("-", "").toUpperCase());
		JSONObject result = new JSONObject();
		try {
			result.put("ret", 0);
			result.put("openid", token.getOpenId());
			result.put("access_token", token.getAccessToken());
			result.put("expires_in", 7776000);
		} catch (JSONException e) {
			listener.onError(new UiError(-1, e.getMessage(), null));
			return;
		}
		listener.onComplete(result);
	}

	public String getOpenId() {
		return token.getOpenId();
	}

	public String getAccessToken() {
		return token.getAccessToken();
	}

	public boolean isSessionValid() {
		return token.isSessionValid();
	}

	public void logout(Context context) {
		token.setAccessToken(null, null);
	}
}
