// Part of this project's stand-in replacement for xUtils 2 (com.lidroid.xutils), written from the program's calls.
package com.lidroid.xutils.util;

import android.util.Log;

/** Logs under the tag "xUtils"; a null message is logged as "null". */
public class LogUtils {
    /**
     * One fixed tag, unlike xUtils 2, which builds the tag from the calling class and method.
     */
    private static final String TAG = "xUtils";

    private LogUtils() {
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, String.valueOf(msg), tr);
    }
}
