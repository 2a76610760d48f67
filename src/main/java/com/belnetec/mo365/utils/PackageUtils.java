/*
 * Installs an APK either by handing it to the system installer or silently through a root shell;
 * only the silent path reports whether it worked.
 */
package com.belnetec.mo365.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lidroid.xutils.util.LogUtils;

import java.io.File;

/**
 * Installs downloaded APKs.
 */
public class PackageUtils {

	/** Opens the system installer for the APK; works from any context. */
	public static void installNormal(Context context, String filePath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Installs without asking, through "pm install" as root; returns whether it succeeded. Runs
	 * for as long as the install takes, so not on the UI thread.
	 */
	public static boolean installSilent(Context context, String filePath) {
		// The -r option lets pm replace a package that is already installed.
		ShellUtils.CommandResult result = ShellUtils.execCommand("pm install -r " + filePath, true);
		LogUtils.d("installSilent " + filePath + ": " + result.result + " " + result.successMsg + result.errorMsg);
		// Success needs both a zero exit code and "Success" in the output. Because successMsg
		// starts empty, a shell that failed to start gives false.
		return result.result == 0 && result.successMsg.contains("Success");
	}
}
