/*
 * Stand-in for the Tencent QQ open SDK: the session of one app id, shared by Tencent and QQAuth.
 */
package com.tencent.connect.auth;

import java.util.HashMap;
import java.util.Map;

public class QQToken {

	private static final Map<String, QQToken> sessions = new HashMap<String, QQToken>();

	private final String appId;
	private String accessToken;
	private String openId;

	private QQToken(String appId) {
		this.appId = appId;
	}

	public static synchronized QQToken forApp(String appId) {
		QQToken token = sessions.get(appId);
		if (token == null) {
			token = new QQToken(appId);
			sessions.put(appId, token);
		}
		return token;
	}

	public String getAppId() {
		return appId;
	}

	public synchronized String getAccessToken() {
		return accessToken;
	}

	public synchronized String getOpenId() {
		return openId;
	}

	/**
	 * The second argument is the openid here; the SDK takes the expiry there and sets the openid
	 * separately.
	 */
	public synchronized void setAccessToken(String accessToken, String openId) {
		this.accessToken = accessToken;
		this.openId = openId;
	}

	public synchronized boolean isSessionValid() {
		return accessToken != null && openId != null;
	}
}
