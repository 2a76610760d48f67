/*
 * Sets up process-wide state. onCreate stores the singleton first, because every later step passes
 * mInstance as its context. It then creates the storage folders, builds the thread pool, window
 * manager, share intent and push registration, and configures the database, HTTP client and image
 * loader. Last, it starts the network and core services. Activities, adapters and services reach
 * this object through getInstance and use its public fields directly.
 */
package com.belnetec.mo365.base;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.WindowManager;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.util.LogUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.belnetec.mo365.R;
import com.belnetec.mo365.bean.ContentValue;
import com.belnetec.mo365.bean.NetWorkType;
import com.belnetec.mo365.utils.PreferencesUtils;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyApplication extends Application implements ContentValue{
	/**
	 * getInstance returns null until onCreate has run.
	 */
	private static MyApplication mInstance = null;//用于维护全局应用程序实例 以及全局变量
	private	WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();//用来控制 下载加载窗口
	public	boolean				isUpdate		= false;//是否有更新
	public	ImageLoader			imageLoader;//imageLoader 图片加载
	public	DbUtils				dbUtils;//xUtils 数据库控制对象
	public	ExecutorService		service;	//线程池
	public	HttpUtils			httpUtils;//网络请求控制对象
	public	WindowManager		wm;		//添加下载加载窗口、分享窗口
	public	Intent				intent;//分享回调意图
	/**
	 * Starts as TYPE_AVAILABLE, so connection checks pass until something changes it.
	 */
	public	NetWorkType			netWorkType		= NetWorkType.TYPE_AVAILABLE;//网络状况
	public	String				version;//版本
	public	String				updateUrl;
	public	String				gameId;
	public	String				progress		= "0.0%";//下载进度
	public	String[]			updateText;
	public int SCREEN_WIDTH = 0, SCREEN_HEIGHT = 0;
	public boolean isrefresh = false;//刷新游戏列表
	public boolean isUser = false;
	
	public Tencent mTencent;//QQ授权控制器
	public QQAuth mQQAuth;//QQ授权

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		
		createApplicationFolder();
		
		initializeApplication();
		
		configurationxUtils();
		
		configurationImageLoader();
		
		// Setting the package limits each action to this app's own services.
		startService(new Intent("network.service.action").setPackage(getPackageName()));

		startService(new Intent("core.service.action").setPackage(getPackageName()));
	}

	/**
	 * @return 返回 MyApplication 单例
	 */
	public static MyApplication getInstance() {
		return mInstance;
	}
	/**
	 * 控制全局悬浮窗参数
	 * @return
	 */
	public WindowManager.LayoutParams getWindowParams() {
		return windowParams;
	}

	/**
	 * 初始化线程池、窗口管理器、分享意图和极光推送
	 */
	private void initializeApplication() {
		service = Executors.newCachedThreadPool();
		wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		intent = new Intent("SHARE_RESULT_ACTION");
		try {
			JPushInterface.setDebugMode(false);
			JPushInterface.init(mInstance);
			// A logged-in user gets their user_id as the push alias; everyone else shares
			// DEFAULT_ALIAS.
			if (PreferencesUtils.getBoolean(mInstance,"is_login", false)) {
				String user_id = PreferencesUtils.getString(mInstance,"user_id");
				JPushInterface.setAlias(mInstance, user_id, null);
			}else{
				JPushInterface.setAlias(mInstance, DEFAULT_ALIAS, null);
			}
		} catch (ExceptionInInitializerError e) {
			LogUtils.e(e.getMessage(), e);
		}
	}
	/**
	 * 初始化文件夹的创建
	 */
	private void createApplicationFolder() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File app_dir = new File(APP_FOLDER_DIR);
			File download_dir = new File(DOWNLOAD_PATH);
			File appinfo_dir = new File(APP_INFO_PATH);
			// If the main folder exists, only missing subfolders are made; otherwise all three are
			// created. mkdirs results are not checked.
			if (app_dir.exists()) {
				if (!download_dir.exists()) {
					download_dir.mkdirs();
				}
				if (!appinfo_dir.exists()) {
					appinfo_dir.mkdirs();
				}
			} else {
				app_dir.mkdirs();
				download_dir.mkdirs();
				appinfo_dir.mkdirs();
			}
		} else {
			// Without mounted storage no folders are made, and a long toast warns that some
			// features may not work.
			toastSomething("未检测到储存卡,可能会影响本程序部分功能的使用");
		}
	}
	/**
	 * 显示
	 * @param content
	 */
	private void toastSomething(String content) {
		Toast.makeText(mInstance, content, Toast.LENGTH_LONG).show();
	}
	/**
	 * 配置 网络控制器
	 */
	private void configurationxUtils() {
		dbUtils = DbUtils.create(mInstance, "momogames");
		dbUtils.configAllowTransaction(true);
		dbUtils.configDebug(true);
		httpUtils = new HttpUtils();
		// Requests time out after 20000 ms, and cached responses expire after 10000 ms.
		httpUtils.configTimeout(20000);
		httpUtils.configCurrentHttpCacheExpiry(10000);
	}
	/**
	 * 配置 图片加载器
	 */
	private void configurationImageLoader() {
		// The default icon covers loading, empty URIs and failures for every display that passes
		// no options of its own.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_icon)
				.showImageForEmptyUri(R.drawable.default_icon)
				.showImageOnFail(R.drawable.default_icon)
				.cacheInMemory(true).cacheOnDisc(true).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				mInstance)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.discCacheFileCount(60)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.defaultDisplayImageOptions(options).build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
	}
}
