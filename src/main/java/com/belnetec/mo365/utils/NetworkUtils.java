/*
 * Shows a prompt offering to open the system wireless settings, with a cancel button that only
 * dismisses it.
 */
package com.belnetec.mo365.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Network helpers.
 */
public class NetworkUtils {

	/**
	 * Asks the user to open the network settings. Page scripts call it from their own thread, so
	 * the dialog is posted to the UI thread.
	 */
	public static void setNetworkMethod(final Context context) {
		// The handler is built on the main looper, not on the calling thread's looper, so the
		// calling thread needs no looper of its own.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context).setTitle("网络设置提示")
						.setMessage("网络连接不可用,是否进行设置?")
						.setPositiveButton("设置", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
								// The settings screen is started in a new task, which also lets a
								// non-activity context start it.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intent);
							}
						})
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
			}
		});
	}
}
