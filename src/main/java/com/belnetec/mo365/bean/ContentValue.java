/*
 * Constants shared across the app: storage paths, the database name, HTTP methods, Intent keys,
 * broadcast actions and Handler message codes. Classes implement this interface to use the names
 * unqualified, as the callbacks do with POST and LOAD_DATA_FINISHED. Storage paths are chained
 * from the external storage root, so downloaded apks and the cached game list both live under one
 * app folder. For example, the cached list is ROOT_PATH + /momogames/appinfo/AppInfo.txt.
 */
package com.belnetec.mo365.bean;

import android.os.Build;
import android.os.Environment;

import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;

/**
 * Every field here is implicitly static final; implementing classes gain the names but no
 * behaviour.
 */
public interface ContentValue {
	public static final String NULL_STRING = "";
	/** 应用名称 */
	public static final String APP_NAME = "摸摸手游帮";
	/** APP存放缓存的目录名称 */
	public static final String APP_CACAHE_DIRNAME = "/webcache";
	/** APP下载apk存放的目录名称 */
	public static final String DOWNLOAD_DIR = "download" + File.separator;
	/** APP游戏信息存放的目录名称 */
	public static final String APP_INFO_DIR = "appinfo" + File.separator;
	/** APP文件夹的根目录 */
	public static final String ROOT_PATH = Environment
			.getExternalStorageDirectory().getPath();
	/** APP文件夹的名称 */
	public static final String APP_FOLDER_NAME = "momogames";
	/** APP文件夹的路径 */
	public static final String APP_FOLDER_DIR = ROOT_PATH + File.separator
			+ APP_FOLDER_NAME + File.separator;
	/** APP下载apk存放的路径 */
	public static final String DOWNLOAD_PATH = APP_FOLDER_DIR + DOWNLOAD_DIR;
	/** APP游戏信息存放的路径 */
	public static final String APP_INFO_PATH = APP_FOLDER_DIR + APP_INFO_DIR;
	/** APP游戏信息文件的路径 */
	public static final String ABS_APP_INFO_PATH = APP_INFO_PATH
			+ "AppInfo.txt";
	/** 数据库名称 */
	public static final String DB_NAME = "momogames";
	

	/*------------------------------------------------------------------*/
	/* Intent范围的常量 */
	/*------------------------------------------------------------------*/
	public static final String SINGLE_GAME = String.valueOf(1);
	/**
	 * Intent values are kept as strings: SINGLE_GAME is "1", while this and DEAAULT_POSITION are
	 * "0".
	 */
	public static final String DEFAULT_ALIAS = String.valueOf(0);
	public static final String DEAAULT_POSITION = String.valueOf(0);

	/*------------------------------------------------------------------*/
	/* 获取网络请求方式的常量 */
	/*------------------------------------------------------------------*/
	public static final HttpRequest.HttpMethod GET = HttpRequest.HttpMethod.GET;
	/**
	 * Re-exports the xUtils HTTP methods, so callers can pass GET or POST unqualified to
	 * httpUtils.send.
	 */
	public static final HttpRequest.HttpMethod POST = HttpRequest.HttpMethod.POST;

	/*------------------------------------------------------------------*/
	/* 程序使用判断版本的常量 */
	/*------------------------------------------------------------------*/
	/** 当前SDK版本 */
	public static final int CURRENT_SDK_INT = Build.VERSION.SDK_INT;

	/*------------------------------------------------------------------*/
	/* 页面标题的常量 */
	/*------------------------------------------------------------------*/
	public static final String[] titleStr = { "摸摸手游帮", "游戏礼包", "开服表", "游戏分类", "好玩推荐" };

	/*------------------------------------------------------------------*/
	/* 标题与地址的常量 */
	/*------------------------------------------------------------------*/
	public static final String[] TITLES = { "签到", "赚M币", "邀请好友", "热门论坛", "游戏资讯", "帖子详情", "商城", "商品详情", "我的兑换", "兑换说明" };
	/**
	 * These addresses are written out rather than built from BASE_URL. In order, they equal
	 * OPEN_URL, GIFT_URL, HOME_URL, GAME_URL and DYNAMIC_URL, but editing Constant does not update
	 * them.
	 */
	public static final String[] URLS = { "http://m.gamehub.example/kf/" , "http://m.gamehub.example/act/" , "http://m.gamehub.example/" , "http://m.gamehub.example/games/" , "http://m.gamehub.example/dongtai/"};
	
	/**Intent传递的键*/
	public static final String POSITION = "POSITION";
	/**
	 * Like POSITION, these Intent extra keys have values equal to their own names, so sender and
	 * receiver must use the same constant.
	 */
	public static final String M_TITLE = "M_TITLE";
	public static final String M_URL = "M_URL";
	
	/*------------------------------------------------------------------*/
	/* 全局广播的常量 */
	/*------------------------------------------------------------------*/
	public static final String LOCAL_INDEX_ACTION = "LOCAL_INDEX_ACTION";
	/**
	 * Broadcast actions are matched by their string value, so a changed value must also change in
	 * every receiver's filter.
	 */
	public static final String DOWNLOAD_INDEX_ACTIOIN = "DOWNLOAD_INDEX_ACTIOIN";
	public static final String MAIN_ACTIVITY_ACTION = "MAIN_ACTIVITY_ACTION";
	/**
	 * The action string differs from the constant name; receivers match the string, not the name.
	 */
	public static final String DOWNLOAD_ACTIVITY_ACTION = "NEWS_ACTIVITY_ACTION";
	/**
	 * This, DOWNLOAD_ACTION, NETWORK_ACTION and CORE_ACTION use dotted, lower-case strings, unlike
	 * the other actions.
	 */
	public static final String LOCAL_GAME_ACTION = "localgame.service.action";
	public static final String DOWNLOAD_ACTION = "download.service.action";
	public static final String INSTALLED_GAME_ACTION = "INSTALLED_GAME_ACTION";
	public static final String UPDATE_GAME_ACTION = "UPDATE_GAME_ACTION";
	public static final String DOWNLOAD_FINISHED_ACTION = "DOWNLOAD_FINISHED_ACTION";
	public static final String NETWORK_ACTION = "network.service.action";
	public static final String CORE_ACTION = "core.service.action";
	public static final String SHARE_RESULT_ACTION = "SHARE_RESULT_ACTION";

	/*------------------------------------------------------------------*/
	/* 全局广播传递信息的常量 */
	/*------------------------------------------------------------------*/
	public static final String DOWNLOAD_ERROE = "DOWNLOAD_ERROE";
	public static final String UPDATE_ERROE = "UPDATE_ERROE";
	
	/**
	 * UpdateAppCallBack puts KEY_UPDATE_STATE_TARGET as both key and value on a
	 * MAIN_ACTIVITY_ACTION broadcast, so a receiver only needs to test whether the extra is
	 * present.
	 */
	public static final String KEY_UPDATE_STATE_TARGET = "KEY_UPDATE_STATE_TARGET";	
	public static final String KEY_UPDATE_STATE_TARGET_WIFI = "KEY_UPDATE_STATE_TARGET_WIFI";	
	public static final String KEY_LOGIN_STATE_TARGET = "KEY_LOGIN_STATE_TARGET";	
	public static final String KEY_DOWNLOADING_COUNT = "KEY_DOWNLOADING_COUNT";
	public static final String KEY_UPDATABLE_GAMES_COUNT = "KEY_UPDATABLE_GAMES_COUNT";
	public static final String KEY_INSTALLED_GAMES_COUNT = "KEY_INSTALLED_GAMES_COUNT";
	public static final String KEY_DOWN_FINISHED_COUNT = "KEY_DOWN_FINISHED_COUNT";
	public static final String KEY_DOWN_FINISHED_NAME = "KEY_DOWN_FINISHED_NAME";
	public static final String KEY_DOWN_FINISHED_TARGET = "KEY_DOWN_FINISHED_TARGET";
	public static final String KEY_TO_FIND_GAME = "KEY_TO_FIND_GAME";
	
	/**
	 * Markers that tell downloads over Wi-Fi apart from downloads over mobile data.
	 */
	public static final String DOWN_TYPE_WIFI = "DOWN_TYPE_WIFI";
	public static final String DOWN_TYPE_NO_WIFI = "DOWN_TYPE_NO_WIFI";

	/*-------------------------------------------------------------------------*/
	/* 特殊设定 */
	/*-------------------------------------------------------------------------*/
	public static final int FLOAT_VIEW_ID = 0x0900;

	/*-------------------------------------------------------------------------*/
	/* 图片加载常量值 */
	/*-------------------------------------------------------------------------*/
	public static final int MAX_THREAD_POOL_SIZE = 3;
	/**
	 * Handler 'what' codes, which must stay distinct among messages sent to one Handler.
	 * ObtainUrlCallBack sends the first two, and LocalGamesCallBack sends LOAD_DATA_FINISHED.
	 */
	public static final int LOAD_IMG_URL_FAIL = 0x11000;
	public static final int LOAD_IMG_URL_SUCCESS = 0x22000;
	public static final int LOAD_IMG_FAIL = 0x33000;
	public static final int LOAD_IMG_SUCCESS = 0x44000;
	public static final int LOAD_DATA_FINISHED = 0x66000;
	public static final int LOAD_TIME_FINISHED = 0x55000;

	/*-------------------------------------------------------------------------*/
	/* 分享相关 */
	/*-------------------------------------------------------------------------*/
	/** 分享的消息类型 */
	public static final int MSG_SHARE_GAME = 0x44211;
	/**
	 * Share and authorization result codes for Handler messages. Each must differ from the others,
	 * and from the image-loading codes, when one Handler receives both groups.
	 */
	public static final int MSG_SHARE_DYNAMIC = 0x44222;
	public static final int MSG_SHARE_COMPLETE = 0x44266;
	public static final int MSG_SHARE_CANCEL = 0x44244;
	public static final int MSG_SHARE_ERROR = 0x44255;
	public static final int MSG_SHOW_VIEW = 0x00100;
	public static final int MSG_AUTHORIZE_CANCEL = 0x44277;
	public static final int MSG_AUTHORIZE_COMPLETE = 0x44299;
	public static final int MSG_AUTHORIZE_ERROR = 0x44288;

}
