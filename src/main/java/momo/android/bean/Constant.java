/*
 * Gathers the app's shared constants: page URLs on the game site, relative member paths, broadcast
 * action names and process-wide flags. Most fields are static final, but the two way numbers and
 * the boolean flags are plain public statics. Any code can change them, and they return to their
 * initial values when the process restarts.
 */
package momo.android.bean;

public class Constant {

	/**
	 * This field is not final, so this value and DEFAULT_WAY can be reassigned at runtime by any
	 * class.
	 */
	public static int LOGIN_WAY = 1;

	public static int DEFAULT_WAY = 515;

	/**
	 * momo.android.setting.gift there are some pages which will show momo with
	 * titlebar
	 */

	public static final int BY_SETTING = 1;

	/**
	 * The BY_ codes are distinct values, and 3 is not among them.
	 */
	public static final int BY_NEWS_VIEW = 2;

	public static final int BY_GIFT_VIEW = 4;

	public static final int BY_POST_MSG = 5;

	/**
	 * special url, isInterceptUrl is invaild.
	 */
	
	public static final String msgcounturl = "http://m.gamesite.example/member/post.php?action=post_msgcount";

	public static final String home_url = "http://m.gamesite.example/?from=2";

	public static final String total_games_url = "http://m.gamesite.example/game/post.php?action=update_game";

	public static final String play_url = "http://m.gamesite.example/haowan.html";

	/**
	 * These paths start with a slash and carry no scheme or host.
	 */
	public static final String hepler_url = "/member/faq.php";

	public static final String feedbackurl = "/member/feedback.php?from=2";

	public static final String vip_url = "/member/rank.php";
	
	public static final String gl_url = "/app/gl/";

	/**
	 * Points to a page bundled in the app's assets, so it loads without a network connection.
	 */
	public static final String error_url = "file:///android_asset/no-wifi.html";

	public static final String homepage_url = "http://m.gamesite.example/member/home.php";

	public static final String personal_info = "http://m.gamesite.example/member/profile.html";

	public static final String gold_url = "http://m.gamesite.example/member/gold.html";
	public static final String msg_url = "http://m.gamesite.example/member/messages.html";

	public static final String gift_url_1 = "http://m.gamesite.example/act/";
	public static final String gift_url_2 = "http://m.gamesite.example/act/mygifts.html";
	public static final String gift_url_3 = "http://m.gamesite.example/act/myyuding.html";

	public static final String appId = "YOUR_APP_ID";

	/**
	 * special url, isInterceptUrl is valid.
	 */

	public static final String float_article_url = "http://m.gamesite.example/article/topic.php?bottom=hide&from=2&gid=";
	public static final String open_url_1 = "http://m.gamesite.example/kf/";
	public static final String open_url_2 = "http://m.gamesite.example/kc/";
	public static final String game_url = "http://m.gamesite.example/games/";

	// broadcast name must be unique
	
	public static final String UPDATE_GAME_BROADCAST_NAME = "momo.android.setting.mygame.UPDATE_GAME_BROADCAST_NAME";
	
	public static final String MY_GAME_BROADCAST_NAME = "momo.android.setting.mygame.MY_GAME_BROADCAST_NAME";

	public static final String INSTALLED_GAME_BROADCAST_NAME = "momo.android.setting.mygame.INSTALLED_GAME_BROADCAST_NAME";

	public static final String DOWNLOAD_BROADCAST_NAME = "momo.android.download.DOWNLOAD_BROADCAST_NAME";

	/**
	 * BootReceiver sends this action, with pname and id extras, after an install that matches a
	 * download record.
	 */
	public static final String MAKE_MONEY_BROADCAST_NAME = "momo.android.floatwindow.MAKE_MONEY_BROADCAST_NAME";

	public static final String check_url = "http://m.gamesite.example/game/post.php?action=update_version";
	public static final String update_url = "http://update.gamesite.example/android/versioninfo.xml";

	public static final String check_application__url = "http://m.gamesite.example/game/post.php?action=post_downgame";

	public static final String upload_url = "http://m.gamesite.example/forum/post.php?action=post_upload";

	/**
	 * These flags start false and are shared across the process, so setting one affects every
	 * reader until the process ends.
	 */
	public static boolean isUpdate = false;
	// 取消分享提示
	public static boolean isNotShare = false;
	// 取消下载提示
	public static boolean isNotDown = false;
	/**
	 * 下次不再提示
	 */
	public static boolean isNotCheck = false;

	public static boolean isNotRefresh = false;

}
