/*
 * Stand-in for the JPush push SDK (cn.jpush.android.api), which no registry here serves.
 * Push is an outside service and is not rebuilt: calls are recorded and the alias is kept,
 * nothing is sent anywhere.
 */
package cn.jpush.android.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class JPushInterface {

	private static final List<String> calls = new ArrayList<String>();
	private static String alias;
	private static boolean stopped;

	public static synchronized void setDebugMode(boolean debug) {
		calls.add("setDebugMode");
	}

	public static synchronized void init(Context context) {
		calls.add("init");
		stopped = false;
	}

	public static void setAlias(Context context, String newAlias, TagAliasCallback callback) {
		synchronized (JPushInterface.class) {
			calls.add("setAlias");
			alias = newAlias;
		}
		if (callback != null) {
			// The callback runs at once on the caller's thread with code 0; the JPush SDK answers
			// later, once its server has replied.
			callback.gotResult(0, newAlias, null);
		}
	}

	public static synchronized void onResume(Context context) {
		calls.add("onResume");
	}

	public static synchronized void onPause(Context context) {
		calls.add("onPause");
	}

	public static synchronized void clearAllNotifications(Context context) {
		calls.add("clearAllNotifications");
	}

	public static synchronized void stopPush(Context context) {
		calls.add("stopPush");
		stopped = true;
	}

	/** The alias last set. */
	public static synchronized String getAlias() {
		return alias;
	}

	/** Whether stopPush was called after the last init. */
	public static synchronized boolean isPushStopped() {
		return stopped;
	}

	/** The names of the calls made, in order. */
	public static synchronized List<String> getCalls() {
		return new ArrayList<String>(calls);
	}
}
