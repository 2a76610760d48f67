/*
 * Static helpers over the Android Context: they query the PackageManager for installed apps,
 * archive files, version names and manifest meta-data, and wrap the telephony, activity and
 * clipboard services. Some helpers build on others: checkInstalledApplication filters a game list
 * through checkApkExist, getUninatllApkInfo reuses getApkFilePackageName, and checkServiceRunning
 * starts DownloadService only when isServiceRunning does not find it. clearCache empties the cache
 * directory recursively and then drops two WebView databases. No state is kept between calls; each
 * one reads fresh from the system.
 */
package com.belnetec.mo365.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.belnetec.mo365.download.DownloadService;
import com.belnetec.mo365.mygame.InstalledGameInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SystemUtils {
    
    
    
    /**
     * Reads the package name straight from an APK file path, without installing the package.
     */
    public static String getApkFilePackageName(Context context, String apkFileName) {
	String packageName = null;
	PackageManager pkgManager = context.getPackageManager();
		// PackageManager.GET_ACTIVITIES代表获取activity，GET_SERVICES代表获取service
	PackageInfo packageInfo = pkgManager.getPackageArchiveInfo(apkFileName, PackageManager.GET_ACTIVITIES);
	// Stays null when the file cannot be parsed as an archive.
	if (packageInfo != null) {
	    packageName = packageInfo.applicationInfo.packageName;
	}
	return packageName;
    }

    
    /**
     * Returns the device id reported by the telephony service for this device.
     */
    public static String getMIEI(Context context) {
	TelephonyManager telephonemanage = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	return telephonemanage.getDeviceId();
    }

    
    /**
     * Version name of the calling app itself; null only when its own package lookup fails, which
     * the stack trace records.
     */
    public static String getVersionName(Context context) {
	String versionName = null;
	try {

	    PackageManager pm = context.getPackageManager();

	    PackageInfo pinfo = pm.getPackageInfo(
		    context.getPackageName(), 0);
	    versionName=pinfo.versionName;
	    
	} catch (NameNotFoundException e) {
	    e.printStackTrace();
	}
	return versionName;
    }
    
    
    /**
     * Same lookup for any package name, so a package that is not installed gives null rather than
     * an exception.
     */
    public static String getVersionName(Context context, String packagename) {

	String versionName = null;
	try {

	    PackageManager pm = context.getPackageManager();

	    PackageInfo pinfo = pm.getPackageInfo(
		    packagename, 0);
	    versionName=pinfo.versionName;
	    
	} catch (NameNotFoundException e) {
	    e.printStackTrace();
	}
	return versionName;
    }

    
    public static String getVersionNameFromName(Context c, String name) {
	String verion = null;
	PackageManager pm = c.getPackageManager();
	// Every installed package is loaded and its label compared, so the cost grows with the number
	// of apps; labels are not unique, so two apps with the same label yield whichever the list
	// holds first.
	List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
		// Matches by display label and returns the first hit, or null.
		for (PackageInfo packageInfo : packageInfos) {
			String n_ame = packageInfo.applicationInfo.loadLabel(
					c.getPackageManager()).toString();
			if (name.equals(n_ame)) {
				verion = packageInfo.versionName;
				break;
			}
		}
		return verion;
	}

    /**
     * Converts a dip value to pixels.
     */
    public static int dip2px(Context context, float dipValue) {
	float scale = context.getResources().getDisplayMetrics().density;
	// Adding 0.5 rounds to the nearest pixel: 3 dip at density 1.5 is 4.5 + 0.5 = 5 px.
	return (int) (dipValue * scale + 0.5f);
    }

    /**
     * The GET_UNINSTALLED_PACKAGES flag widens the lookup to packages that were removed but kept
     * their data, so true does not prove the app is fully installed.
     */
    public static boolean checkApkExist(Context context, String packageName) {
	try {
	    context.getPackageManager().getApplicationInfo(packageName,
		    PackageManager.GET_UNINSTALLED_PACKAGES);
	    return true;
	} catch (NameNotFoundException e) {
	    return false;
	}
    }
    
    
    /**
     * Opens the system uninstall prompt; the user still confirms, so returning from this call does
     * not mean the package is gone.
     */
    public static void uninstallAPK(Context context, String packageName) {
	Uri packageUri = Uri.parse("package:" + packageName);
	Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
	context.startActivity(uninstallIntent);
    }

    /**
     * Deletes a single file, or a directory tree depth first; the results of delete are not
     * checked, so anything that fails to go is left in place without notice.
     */
    public static void deletefile(File file) { 
 
	   if (file.isFile())
	    file.delete();

	   if (file.isDirectory()) { 
	    File[] childFile = file.listFiles(); 
	    // listFiles gives null when the directory cannot be read; the directory itself is still
	    // tried.
	    if (childFile == null || childFile.length == 0) { 
	     file.delete(); 
	     return; 
	    } 
	    // Children are removed first because a directory that still holds files cannot be deleted.
	    for (File f : childFile) { 
	     deletefile(f); 
	    } 
	    file.delete();
	   }
    }
    
    
    public static boolean isServiceRunning(Context mContext, String className) {
	boolean isRunning = false;
	ActivityManager activityManager = (ActivityManager)
			mContext.getSystemService(Context.ACTIVITY_SERVICE);
	List<RunningServiceInfo> serviceList
	    		= activityManager.getRunningServices(30);
	if (!(serviceList.size()>0)) {
	    return false;
	}
	for (int i=0; i<serviceList.size(); i++) {
	    if (serviceList.get(i).service.getClassName().equals(className) == true) {
		isRunning = true;
		break;
	    }
	}
	return isRunning;
    }

    public static int getStatusBarHeight(Context context) {
	// Looks up the framework's status_bar_height dimension by name and returns 0 when no such
	// resource id exists.
	int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
	return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static void copyTextToClip(Context context, String text) {
	ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static String formatDateTime(long time) {
	// A new formatter on each call uses the default locale and time zone; for example time 0
	// formats as 01-01 00:00 in UTC.
	return new SimpleDateFormat("MM-dd HH:mm").format(new Date(time));
    }

    /** The text of an asset, with surrounding blank space cut; null when it cannot be read. */
    public static String getFromAssets(Context context, String fileName) {
	StringBuilder result = new StringBuilder();
	try {
	    // Lines are rejoined with a single newline each, so the file's own line endings are
	    // normalised before the final trim.
	    BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName), "UTF-8"));
	    String line;
	    while ((line = reader.readLine()) != null) {
		result.append(line).append('\n');
	    }
	    reader.close();
	} catch (IOException e) {
	    return null;
	}
	return result.toString().trim();
    }

    public static void clearCache(Context context) {
	try {
	    // The cutoff passed is the current time in milliseconds, so clearCacheFolder removes every
	    // cache entry last modified before this call.
	    clearCacheFolder(context.getCacheDir(), System.currentTimeMillis());
	} catch (IOException e) {
	    e.printStackTrace();
	}
	context.deleteDatabase("webview.db");
	context.deleteDatabase("webviewCache.db");
    }

    private static int clearCacheFolder(File dir, long numDays) throws IOException {
	int deletedFiles = 0;
	if (dir != null && dir.isDirectory()) {
	    // Subdirectories are emptied first so that the directory itself can be deleted afterwards;
	    // numDays is compared directly with lastModified, both in milliseconds.
	    for (File child : dir.listFiles()) {
		if (child.isDirectory()) {
		    deletedFiles += clearCacheFolder(child, numDays);
		}
		if (child.lastModified() < numDays) {
		    if (child.delete()) {
			deletedFiles++;
		    }
		}
	    }
	}
	return deletedFiles;
    }

    /** A meta-data value of the application's manifest entry, or null. */
    public static String getMetaDataInApplication(Context context, String key) {
	try {
	    ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
		    PackageManager.GET_META_DATA);
	    if (info.metaData != null && info.metaData.get(key) != null) {
		// String.valueOf turns number or boolean meta-data into text, for example an integer 5
		// becomes "5".
		return String.valueOf(info.metaData.get(key));
	    }
	} catch (NameNotFoundException e) {
	    e.printStackTrace();
	}
	return null;
    }

    /** The games of the list whose package is installed on this device. */
    public static List<InstalledGameInfo> checkInstalledApplication(Context context, List<InstalledGameInfo> games) {
	List<InstalledGameInfo> installed = new ArrayList<InstalledGameInfo>();
	if (games != null) {
	    for (InstalledGameInfo game : games) {
		// Entries without a package name are skipped, and the installed ones keep their order from
		// the input list.
		if (game.getPname() != null && checkApkExist(context, game.getPname())) {
		    installed.add(game);
		}
	    }
	}
	return installed;
    }

    /** Whether an APK file is there and can be read as a package. */
    public static boolean getUninatllApkInfo(Context context, String apkPath) {
	// Checking that the file exists first avoids asking the package manager to parse a missing
	// path.
	return new File(apkPath).exists() && getApkFilePackageName(context, apkPath) != null;
    }

    /** Starts the download service when it is not running. */
    public static void checkServiceRunning(Context context) {
	// The fully qualified class name is used because isServiceRunning compares it against each
	// running service's class name.
	if (!isServiceRunning(context, DownloadService.class.getName())) {
	    context.startService(new Intent(context, DownloadService.class));
	}
    }
}
