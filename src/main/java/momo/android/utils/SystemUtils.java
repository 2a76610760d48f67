package momo.android.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.belnetec.mo365.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import momo.android.base.InstalledGame;
import momo.android.bean.DownloadFinishedItem;
import momo.android.bean.DownloadItem;
import momo.android.floatwindow.CheckApplicationService;
import momo.android.floatwindow.FloatWindowService;
import momo.android.main.activity.MainApplication;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class SystemUtils {
    
    private static MainApplication application = MainApplication.getInstance();
    
    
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

    
    public static String getMIEI(Context context) {
	TelephonyManager telephonemanage = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	return telephonemanage.getDeviceId();
    }

    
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
    
    public static boolean getInstalledGame(Context context, String packagename){
	boolean flag = false;
	List<DownloadFinishedItem> list = application.fb.findAll(DownloadFinishedItem.class);
	for (DownloadFinishedItem item : list) {
	    if (item.getPackageName().equals(packagename)) {
		flag = true;
		break;
	    }
	}
	return flag;
    }
    
    
    public static void checkApplication(List<InstalledGame> listgames, Context context) {
	if (listgames == null || listgames.size() == 0) {
	    return;
	}
	// Cleared first so repeated scans do not pile up old matches.
	application.existGames.clear();
	List<PackageInfo> packageInfos = context.getPackageManager()
		.getInstalledPackages(0);
	for (PackageInfo packageInfo : packageInfos) {
	    String name = packageInfo.applicationInfo.loadLabel(
		    context.getPackageManager()).toString();
	    for (InstalledGame gd : listgames) {
		// A label matches when it contains the game name or equals it ignoring case; one game can
		// match several packages, and pname ends as the last one.
		if (name.contains(gd.gname) || name.equalsIgnoreCase(gd.gname)) {
		    String mName = packageInfo.packageName;
		    // Packages whose name contains "com.mo365" go to listgl and are never counted as
		    // existing games.
		    if (mName.contains("com.mo365")) {
			application.listgl.add(mName);
		    } else {
			gd.pname = mName;
			System.out.println(gd.gname + ":" + gd.pname);
			application.existGames.add(gd);
		    }
		}
	    }
	}
	
	for (int i = 0; i < application.existGames.size(); i++) {
	    System.out.println(application.existGames.get(i).id);
	}
    }
    
    
    public static String getInstalledList(List<InstalledGame> listgames, Context context) {
	String ids = "";
	for (InstalledGame gd : listgames) {
	    // Result looks like "@id#pname@id#pname@"; an empty list gives "@".
	    ids += "@" + gd.id;
	    ids += "#" + gd.pname;
	}
	ids += "@";
	return ids;
    }
    
    
    public static boolean checkApkExist(Context context, String packageName) {
	try {
	    context.getPackageManager().getApplicationInfo(packageName,
		    PackageManager.GET_UNINSTALLED_PACKAGES);
	    return true;
	} catch (NameNotFoundException e) {
	    return false;
	}
    }
    
    
    public static void uninstallAPK(Context context, String packageName) {
	Uri packageUri = Uri.parse("package:" + packageName);
	Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
	context.startActivity(uninstallIntent);
    }
    
    
    public static List<DownloadFinishedItem> getUnInstalledList(Context context, List<DownloadFinishedItem> items_all){
	List<DownloadFinishedItem> items_uninstalled = new ArrayList<DownloadFinishedItem>();
	for (int i = 0; i < items_all.size(); i++) {
	    // Kept when the package is not installed or when its game id appears in the update list.
	    if (!checkApkExist(context, items_all.get(i).getPackageName()) || hasGames(items_all.get(i).getGameId())) {
		items_uninstalled.add(items_all.get(i));
	    }
	}
	return items_uninstalled;
    }
    
    
    public static boolean hasGames(String id){
	boolean flag = false;
	List<String> list = FileUtils.readUpdate();
	for (String string : list) {
	    if (string.equals(id)) {
		flag = true;
		break;
	    }
	}
	return flag;
    }
    
    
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
    
    
    public static void openFloatWindowService(Context context){
	// Defaults to true when the preference was never written.
	boolean isFloating = PreferencesUtils.getBoolean(context, "isFloating", true);
	if (isFloating && !isServiceRunning(context, FloatWindowService.class.getName())) {
	    context.startService(application.floatWindow);
	}
    }
    
    public static void closeFloatWindowService(Context context){
	if (isServiceRunning(context, FloatWindowService.class.getName())) {
	    context.stopService(application.floatWindow);
	}
    }
    
    public static void openMakeGoldService(Context context){
	context.startService(application.makeMoney);
    }
    
    public static void closeMakeGoldService(Context context){
	// Stops only when CheckApplicationService is listed as running.
	if (isServiceRunning(context, CheckApplicationService.class.getName())) {
	    context.stopService(application.makeMoney);
	}
    }
    
    
    public static void queryDownloadingSize(){
	List<DownloadItem> downloadItems = application.fb1.findAll(DownloadItem.class);
	application.downloadSize = downloadItems.size();
    }
    
    public static List<DownloadFinishedItem> queryDownloadFinishedSize(){
	application.downloadFinishedItems = application.fb.findAll(DownloadFinishedItem.class);
	return application.downloadFinishedItems;
    }
    
    
    public static void sendUpdateRequest(Context context, AjaxCallBack<String> callBack){
	StringBuilder post_builder = new StringBuilder();
	// Only posts when there is at least one game, so the substring below never gets a length of
	// -1.
	if (application.existGames.size() != 0) {
	     for(InstalledGame installedGame : application.existGames) {
		    String game_id = installedGame.id;
		    String versionName = getVersionName(context, installedGame.pname);
		    post_builder.append(game_id+"@"+versionName+"|");
	     }
	     AjaxParams params = new AjaxParams();
	     params.put("ids", post_builder.substring(0, post_builder.length()-1));
	     application.finalHttp.post("http://m.gamebox.example/game/post.php?action=update_version", params, callBack);
	}
    }
    
    
    public static void startAnimation(Context context, ImageView image_move, float x, 
	    String icon_url, Animation.AnimationListener listener){
	Animation a1 = new AlphaAnimation(1, 0.4f);
	a1.setDuration(1000);
	// Pivot is half the view's current width and height in pixels, so the view must be laid out
	// first or the scale pivots at 0,0.
	Animation a2 = new ScaleAnimation(1, 0.4f, 1, 0.4f, image_move.getWidth() >> 1, image_move.getHeight() >> 1);
	a2.setDuration(1000);
	// Moves x dip right and 200 dip up, each converted to pixels first.
	Animation a3 = new TranslateAnimation(0,dip2px(context, x), 0,-dip2px(context, 200));
	a3.setInterpolator(new AccelerateInterpolator());
	a3.setDuration(1000);
	Animation a4 = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	a4.setDuration(1000);
	// false keeps each child's own interpolator, so only the move accelerates; all four run
	// together for 1000 ms.
	AnimationSet set = new AnimationSet(false);
	set.addAnimation(a1);
	set.addAnimation(a2);
	set.addAnimation(a3);
	set.addAnimation(a4);
	set.setAnimationListener(listener);
	// Keeps the faded, shrunk, moved pose after the set ends instead of snapping back.
	set.setFillAfter(true);
	// Shows the bundled icon until the image loader fills in icon_url.
	image_move.setImageResource(R.drawable.icon3);
	application.imageLoader.displayImage(icon_url, image_move);
	image_move.startAnimation(set);
    }
    
    public static void removeDuplicate(List<DownloadItem> list) {
	// size() is re-read each pass because removals shrink the list; an empty list skips the loop.
	for (int i = 0; i < list.size() - 1; i++) {
	    // Walks backwards from the end so removing j never shifts an index not yet checked; the
	    // first occurrence of each path is kept.
	    for (int j = list.size() - 1; j > i; j--) {
		if (list.get(j).getFilePath().equals(list.get(i).getFilePath())) {
		    list.remove(j);
		}
	    }
	}
    }
    
    public static void removeDuplicate2(List<InstalledGame> list) {
	for (int i = 0; i < list.size() - 1; i++) {
	    for (int j = list.size() - 1; j > i; j--) {
		if (list.get(j).id.equals(list.get(i).id)) {
		    list.remove(j);
		}
	    }
	}
    }
    
}
