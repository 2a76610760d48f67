/*
 * Holds process-wide shared state and services. onCreate publishes the instance for getInstance,
 * creates the storage folders, opens two databases and configures the image loader, then builds
 * the lists, HTTP client, thread pool and push setup. Other classes, including the floating window
 * services, read and write its public fields such as existGames and game_id directly. The lists
 * are created only in initializeApplication, so they are null until onCreate has run.
 */
package momo.android.main.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.belnetec.mo365.R;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import momo.android.base.InstalledGame;
import momo.android.bean.DownloadFinishedItem;
import momo.android.bean.DownloadItem;
import momo.android.bean.UpdateGame;
import momo.android.floatwindow.CheckApplicationService;
import momo.android.floatwindow.FloatWindowService;
import momo.android.utils.PreferencesUtils;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;

public class MainApplication extends Application {

	/**
	 * Set in onCreate, so getInstance returns null before that.
	 */
	private static MainApplication application;

	public Tencent mTencent;

	public QQAuth mQQAuth;

	public String version;

	public int SCREEN_WIDTH;

	public int SCREEN_HEIGHT;

	public List<Activity> activities;

	public String dbpath, dbpath1;

	public String app_info_path_1;
	public String app_info_path_2;

	public FinalDb fb, fb1;

	public DecimalFormat df;

	public FinalHttp finalHttp;

	public List<String> listgl;

	/**
	 * The floating window services match the foreground package against these games, and an empty
	 * list means nothing counts as the user's game.
	 */
	public List<InstalledGame> existGames;

	public List<DownloadFinishedItem> downloadFinishedItems;

	// 判断是否已经调用更新数据的方法,进入应用第一次加载的时候调用
	public boolean isUpdated = false;
	public boolean isUpdated2 = false;

	public WebView webView;

	/**
	 * The services' isMyGame writes this on each match, and it is read when claiming a reward and
	 * when building the topic page URL.
	 */
	public String game_id;

	public boolean success = false;

	// 判断当前手机是否拥有root权限
	public boolean isRoot = false;

	/**
	 * Instance initializers run in textual order, so the joined paths below must stay declared
	 * after their pieces. DOWNLOAD_PATH, for example, becomes this external path plus
	 * gameshelper/download/.
	 */
	public final String LOCAL_PATH = Environment.getExternalStorageDirectory().getPath() + File.separator;

	public final String APP_FOLDER_NAME = "gameshelper" + File.separator;

	public final String DOWNLOAD_DIR = "download" + File.separator;

	public final String APP_INFO_DIR = "appinfo" + File.separator;

	public final String DOWNLOAD_PATH = LOCAL_PATH + APP_FOLDER_NAME + DOWNLOAD_DIR;

	public final String APP_INFO__PATH = LOCAL_PATH + APP_FOLDER_NAME + APP_INFO_DIR;

	public ImageLoader imageLoader;

	public DisplayImageOptions options;

	public List<InstalledGame> allGames;

	public List<UpdateGame> update_games;

	public List<DownloadFinishedItem> unInstalledList;

	/**
	 * Built in initializeApplication but not started there.
	 */
	public Intent makeMoney, floatWindow;

	private DownloadItem stopOrStartDownloadMovieItem; // 存放当前下载控制的项目

	private List<DownloadItem> downloadItems; // 存放当前的下载项目列表

	public String update_url;

	public String update_text;

	public int downloadSize;

	public ExecutorService service;

	public Gson gson;

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first so the later init steps can already reach the instance through
		// getInstance.
		application = this;
		createApplicationFolder();

		initializeDatabase(getApplicationContext());
		initImageLoader(getApplicationContext());
		initializeApplication(application);

	}

	public static MainApplication getInstance() {
		return application;
	}

	protected void initializeApplication(Context context) {
		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);
		// Registers the stored user_id as the push alias, and the callback only logs the response
		// code.
		JPushInterface.setAlias(context, PreferencesUtils.getString(context, "user_id"), new TagAliasCallback() {
			@Override
			public void gotResult(int responseCode, String alias, Set<String> tags) {
				System.out.println(responseCode + "---------------------");
			}
		});
		floatWindow = new Intent(context, FloatWindowService.class);
		makeMoney = new Intent(context, CheckApplicationService.class);

		app_info_path_2 = APP_INFO__PATH + "AppInfo2.txt";
		app_info_path_1 = APP_INFO__PATH + "update.txt";

		activities = new ArrayList<Activity>();
		existGames = new ArrayList<InstalledGame>();
		downloadItems = new ArrayList<DownloadItem>();
		unInstalledList = new ArrayList<DownloadFinishedItem>();
		update_games = new ArrayList<UpdateGame>();
		listgl = new ArrayList<String>();
		// Up to five tasks run at once, and extra ones wait in the queue.
		service = Executors.newFixedThreadPool(5);
		finalHttp = new FinalHttp();
		finalHttp.configTimeout(10000);
		gson = new Gson();
		// Prints up to two decimals and drops trailing zeros, so 3.14159 becomes "3.14" and 2.0
		// becomes "2".
		df = new DecimalFormat("0.##");
	}

	public void initializeDatabase(Context context) {
		fb1 = FinalDb.create(context, "downloadtask.db", false);
		// downloadtask.db backs fb1 and downloaded.db backs fb, and the absolute file path of each
		// is kept in dbpath1 and dbpath.
		dbpath1 = context.getDatabasePath("downloadtask.db").getAbsolutePath();
		fb = FinalDb.create(context, "downloaded.db", false);
		dbpath = context.getDatabasePath("downloaded.db").getAbsolutePath();
	}

	protected void createApplicationFolder() {
		if (has_sdcard()) {
			File app_dir = new File(LOCAL_PATH + APP_FOLDER_NAME);
			File download_dir = new File(DOWNLOAD_PATH);
			File appinfo_dir = new File(APP_INFO__PATH);
			// When the app folder already exists, only the missing subfolders are made; otherwise
			// all three are created.
			if (app_dir.exists()) {
				if (!download_dir.exists())
					download_dir.mkdirs();
				if (!appinfo_dir.exists()) {
					appinfo_dir.mkdirs();
				}
			} else {
				app_dir.mkdirs();
				download_dir.mkdirs();
				appinfo_dir.mkdirs();
			}
		} else {
			// With no mounted card, no folder is created and a long toast is shown instead.
			toastSomething();
		}
	}

	protected void initImageLoader(Context context) {
		// NORM_PRIORITY - 2 gives loader threads priority 3. The disc cache holds up to 60 files
		// named by MD5, and LIFO order loads the most recently requested images first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(application).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory().discCacheFileNameGenerator(new Md5FileNameGenerator()).discCacheFileCount(60)
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		// default_icon is shown while loading, for an empty URI and on failure, and images are
		// cached in memory and on disc.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_icon).showImageForEmptyUri(R.drawable.default_icon)
				.showImageOnFail(R.drawable.default_icon).cacheInMemory(true).cacheOnDisc(true).build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
	}

	public boolean has_sdcard() {
		// Only the fully mounted state counts, so a read-only card returns false.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	public List<DownloadItem> getDownloadItems() {
		return downloadItems;
	}

	public void setDownloadItems(List<DownloadItem> downloadItems) {
		this.downloadItems = downloadItems;
	}

	public DownloadItem getStopOrStartDownloadMovieItem() {
		return stopOrStartDownloadMovieItem;
	}

	public void setStopOrStartDownloadMovieItem(DownloadItem stopOrStartDownloadMovieItem) {
		this.stopOrStartDownloadMovieItem = stopOrStartDownloadMovieItem;
	}

	public void toastSomething() {
		Toast.makeText(getApplicationContext(), "储存卡已被拔出,可能会影响本程序部分功能的使用!", Toast.LENGTH_LONG).show();
	}

}
