/*
 * Stand-in for ShareSDK (cn.sharesdk), which no registry here serves. Sharing goes to outside
 * services that are not rebuilt: each platform answers as a service that accepted the request.
 */
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {

	private static final Map<String, Platform> platforms = new HashMap<String, Platform>();

	public static void initSDK(Context context) {
	}

	/**
	 * The timeout is ignored, as nothing connects; ShareSDK applies it to its network requests.
	 */
	public static void setConnTimeout(int timeout) {
	}

	/** One platform object per name, so an authorization lasts for the process. */
	public static synchronized Platform getPlatform(Context context, String name) {
		Platform platform = platforms.get(name);
		if (platform == null) {
			platform = new Platform(name);
			platforms.put(name, platform);
		}
		platform.context = context.getApplicationContext();
		return platform;
	}

	public static void stopSDK(Context context) {
	}
}
