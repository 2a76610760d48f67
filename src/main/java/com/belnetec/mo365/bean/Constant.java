/*
 * Central list of server addresses the app requests. Nearly all are built by adding a path to
 * BASE_URL, so changing BASE_URL moves them together. The few written out in full, such as the
 * update, picture and profile addresses, do not follow it. Entries ending in '?' or '=' are
 * prefixes; callers append a query or an id. A group of static, non-final boolean flags is also
 * kept here as process-wide state that any class can read and change.
 */
package com.belnetec.mo365.bean;

public class Constant {
	/*------------------------------------------------------------------*/
	/* 服务端地址 */
	/*------------------------------------------------------------------*/
	/** 服务端请求根地址 */
	public static final String BASE_URL = "http://m.gamehub.example";
	/** 游戏详情请求固定前缀 */
	public static final String DETAIL_URL = BASE_URL + "/game/intro.php?";
	/** 开服表请求固定前缀 */
	public static final String OPEN_URL = BASE_URL+ "/kf/";
	/** 开服表请求固定前缀_2 */
	public static final String OPEN_URL_2 = BASE_URL+ "/kc/";
	/** 游戏分类请求固定前缀 */
	public static final String GAME_URL = BASE_URL + "/games/";
	/** 礼包请求固定前缀 */
	public static final String GIFT_URL = BASE_URL + "/act/";
	/**我的礼包请求固定前缀 */
	public static final String GIFT_URL_2 = BASE_URL + "/act/mygifts.html";
	/**我的预定请求固定前缀 */
	public static final String GIFT_URL_3 = BASE_URL + "/act/myyuding.html";
	/** 首页请求固定前缀 */
	public static final String HOME_URL = BASE_URL + "/";
	/** 个人中心请求固定前缀 */
	public static final String HOME_PAGE_URL = BASE_URL + "/member/home.php";
	/** 商城请求固定前缀 */
	public static final String GOLD_URL = BASE_URL + "/member/gold.html";
	/** 动态请求固定前缀 */
	public static final String DYNAMIC_URL = BASE_URL + "/dongtai/";
	/**消息请求固定前缀*/
	public static final String MSG_URL = BASE_URL + "/member/messages.html";
	
	/**
	 * Message-count endpoint; the post_msgcount action is already fixed in its query string.
	 */
	public static final String MSG_COUNT_URL = BASE_URL + "/member/post.php?action=post_msgcount";
	
	/**全部游戏信息请求地址*/
	public static  final String TOTAL_GAMES_URL =  BASE_URL + "/game/post.php?action=update_game";
	/** 软件升级检查固定地址 */
	public static final String UPDATE_URL = "http://update.gamehub.example/android/versioninfo.xml";
    /**已安装游戏的更新检查地址*/
	public static final String CHECK_URL = BASE_URL + "/game/post.php?action=update_version";
	/** 提交用户信息的固定地址 */
	public static final String SUBMIT_USERINFO_URL = BASE_URL + "/member/post.php?action=post_applogin";
	/** 使用图片链接下载图片资源固定前缀 */
	public static final String PICS_URL = "http://www.gamehub.example/pics/";
	/**
	 * Endpoint with the post_downgame action fixed in its query string; like most entries, it is
	 * built on BASE_URL.
	 */
	public static final String DEMO_GAME_URL = BASE_URL + "/game/post.php?action=post_downgame";
	/** 文件上传地址 */
	public static final String UPLOAD_URL = BASE_URL + "/forum/post.php?action=post_upload";
	/** 软件分享的固定地址 */
	public static final String SHARE_RESULT_URL = BASE_URL + "/dongtai/post.php?action=post_shareapp";
	/** 分享到动态的固定地址 */
	public static final String SHARE_TO_DYNAMIC = BASE_URL + "/dongtai/post.php?action=dgt_article";
	/**
	 * Game variant of SHARE_TO_DYNAMIC: same path, but with action dgt_game instead of
	 * dgt_article.
	 */
	public static final String SHARE_TO_DYNAMIC_GAME = BASE_URL + "/dongtai/post.php?action=dgt_game";
	
	
	
	/*------------------------------------------------------------------*/
	/* 请求限制标记 */
	/*------------------------------------------------------------------*/
	/** 是否refresh页面 */
	public static boolean NOT_REFRESH = false;
	/** 是否分享 */
	public static boolean NOT_SHARE = false;
	/** 是否下载 */
	public static boolean NOT_DOWN = false;
	/** 是否从我的消息页面返回 */
	public static boolean OUT_FROM_MY_MESSAGE = false;
	
	
	
	
	/*------------------------------------------------------------------*/
	/* 详情页地址 */
	/*------------------------------------------------------------------*/
	public static final String DETAIL_NEWS_URL = BASE_URL + "/article/news.php?";

	/**
	 * Like DETAIL_NEWS_URL, each detail prefix in this group ends in '?', so the caller appends
	 * its query parameters directly after it.
	 */
	public static final String DETAIL_TOPIC_URL = BASE_URL + "/article/topic.php?";
	
	public static final String DETAIL_FORUM_URL = BASE_URL + "/forum/?";
	
	public static final String DETAIL_GIFT_URL = BASE_URL + "/libao/gift.php?";
	
	public static final String DETAIL_SERVER_URL = BASE_URL + "/kf/server.php?";
	
	public static final String DETAIL_QA_URL = BASE_URL + "/article/qa.php?";
	
	/**
	 * Already carries fixed parameters and ends with 'gid=', so only the id value is appended; a
	 * gid of 57 gives an address ending in gid=57.
	 */
	public static final String FLOAT_ARTICLE_URL = BASE_URL + "/article/topic.php?bottom=hide&from=2&gid=";
	
	/**
	 * This and the next two entries are paths only, without BASE_URL, so a caller must add the
	 * host. The feedback path ends in 'ts=' so that a value can be appended.
	 */
	public static final String FEEDBACK_URL = "/member/feedback.php?from=2&ts=";
	
	public static final String VIP_LEVEL_URL = "/member/rank.php";
	
	public static final String HELPER_URL = "/member/faq.php";
	
	/**
	 * Neither final nor a web address: it is a javascript: string that calls android.openWeb with
	 * a 'title|path' argument, and it can be reassigned at run time.
	 */
	public static String SEARCH_URL =  "javascript:android.openWeb('搜索|/search.php')";
	
	
	
	/*------------------------------------------------------------------*/
	/* 登录及个人信息地址 */
	/*------------------------------------------------------------------*/
	public static final String LOGIN_WITH_URL = BASE_URL + "/app/qq2.1/oauth/index.php?_callback=android";

	/**
	 * Both profile entries hold the same address written out in full, so they do not change with
	 * BASE_URL.
	 */
	public static final String MY_INFO = "http://m.gamehub.example/member/profile.html";
	public static final String PERSONAL_INFO_URL = "http://m.gamehub.example/member/profile.html";
	
	/*------------------------------------------------------------------*/
	/* 出错后的固定地址 */
	/*------------------------------------------------------------------*/
	public static final String ERROR_URL = "file:///android_asset/no-wifi.html";
}
