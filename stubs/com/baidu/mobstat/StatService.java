/*
 * Stand-in for Baidu Mobile Statistics (com.baidu.mobstat). The served SDK (mtj-sdk 4.0.7.6)
 * fails bytecode verification on the Robolectric host, and statistics are an outside service
 * that is not rebuilt: page starts and ends are counted per activity class, nothing is sent.
 */
package com.baidu.mobstat;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class StatService {

	private static final Map<String, Integer> resumed = new HashMap<String, Integer>();

	public static synchronized void onResume(Context context) {
		String page = context.getClass().getName();
		Integer count = resumed.get(page);
		resumed.put(page, count == null ? 1 : count + 1);
	}

	/**
	 * Records nothing, unlike Baidu's SDK, which ends the page's timed visit here.
	 */
	public static synchronized void onPause(Context context) {
	}

	/** How many times the page was resumed. */
	public static synchronized int getResumeCount(Class<?> page) {
		Integer count = resumed.get(page.getName());
		return count == null ? 0 : count;
	}
}
