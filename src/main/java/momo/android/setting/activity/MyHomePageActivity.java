/*
 * Shows the member home page in a pull-to-refresh WebView and lets the page's script open native
 * screens, launch installed games and start game downloads. onCreate attaches the refresh
 * listener, WebViewClient, DownloadListener and WebChromeClient to the inner WebView, and exposes
 * JsonObject to page script under the name "android". The page must call getDownloadInfo before it
 * triggers a download, because onDownloadStart reads the game name, icon, id and single flag that
 * call stores in fields. Pull-down refresh and the page's reload call both pick which page to
 * reload from the current URL, and onPageFinished closes a pending pull refresh. The back key and
 * the back button simply finish the activity with a slide-out animation.
 */
package momo.android.setting.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.belnetec.mo365.R;

import java.text.DecimalFormat;

import momo.android.base.BaseActivity;
import momo.android.bean.DownloadItem;
import momo.android.common.activity.GameDetailActivity;
import momo.android.common.activity.NewsActivity;
import momo.android.download.DownloadTask;
import momo.android.download.DownloadUtils;
import momo.android.utils.NetworkUtils;
import momo.android.utils.PreferencesUtils;
import momo.android.utils.SystemUtils;
import momo.android.utils.TimeUtils;
import momo.android.view.PullToRefreshBase;
import momo.android.view.PullToRefreshWebView;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 我的 个人中心
 * */
public class MyHomePageActivity extends BaseActivity {

	/** WebView信息 */
	@ViewInject(id = R.id.pt_mycenter)
	private PullToRefreshWebView ptWebView;

	/**
	 * Taken from ptWebView in onCreate; every listener below uses it, so none of them can run
	 * before onCreate has assigned it.
	 */
	private WebView webView;
	private Context context;
	@ViewInject(id = R.id.progressbar_1)
	private ProgressBar progressBar;
	/**
	 * Pattern "#.00" always prints two decimals but drops a leading zero, e.g. 10.0 formats as
	 * "10.00" and 0.5 as ".50".
	 */
	private DecimalFormat df = new DecimalFormat("#.00");
	/**
	 * url2 and url3 are the two sub-pages that a refresh keeps the user on; url2 is matched with
	 * contains and url3 with exact equality.
	 */
	private String url2 = "http://m.gamecenter.example/member/home-1.html";
	private String url3 = "http://m.gamecenter.example/member/home-2.html";

	/** 网页传来的待下载游戏信息 */
	private String game_name;
	/**
	 * These four fields are written only by getDownloadInfo and stay null until the page calls it.
	 */
	private String head_icon_url;
	private String game_id;
	private String issingle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_myhomepage);
		context = this;
		// The injected ptWebView is used right after setContentView, so the injected fields must
		// already be filled in at this point.
		ptWebView.setOnRefreshListener(webWiewRefreshListener);
		webView = ptWebView.getRefreshableView();
		webView.setWebViewClient(webViewClient);
		webView.setDownloadListener(downloadListener);
		webView.setWebChromeClient(webChromeClient);
		// Over-scroll suppression and file/content access are applied only when the SDK level is
		// above 8; JavaScript and overview mode are set on every level.
		if (Build.VERSION.SDK_INT > 8) {
			webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setAllowContentAccess(true);
		}
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		// JavaScript-interface methods run on a WebView background thread, which is why the bridge
		// methods that touch webView post their work through runOnUiThread.
		webView.addJavascriptInterface(object, "android");
		webView.setVerticalScrollBarEnabled(false);
		webView.loadUrl("http://m.gamecenter.example/member/home.php");
	}

	/** 下啦刷新监听 */
	private PullToRefreshBase.OnRefreshListener<WebView> webWiewRefreshListener = new PullToRefreshBase.OnRefreshListener<WebView>() {
		// Any URL containing url2 reloads url2 itself, so extra query text is dropped; exactly
		// url3 reloads url3; any other page goes back to the default member page. onPageFinished
		// then ends the refresh.
		public void onPullDownToRefresh(PullToRefreshBase<WebView> refreshView) {
			// 下拉操作
			String loadurl = webView.getUrl();
			if (loadurl.contains(url2)) {
				webView.loadUrl(url2);
			} else if (loadurl.equals(url3)) {
				webView.loadUrl(url3);
			} else {
				webView.loadUrl("http://m.gamecenter.example/member/home.php");
			}
		}

		public void onPullUpToRefresh(PullToRefreshBase<WebView> refreshView) {
			// 上拉操作
		}
	};

	private JsonObject object = new JsonObject();

	/**
	 * WebView 注册js回调接口
	 * */
	public class JsonObject {
		/** 开启网络访问 */
		@JavascriptInterface
		public void setAccessNetwork() {
			NetworkUtils.setNetworkMethod(context);
		}

		/** 打开webveiw */
		@JavascriptInterface
		public void openWeb(String detail) {
			// detail is "title|url"; the pipe is escaped because split takes a regular expression.
			String[] details = detail.split("\\|");
			Intent intent = new Intent(MyHomePageActivity.this,
					NewsActivity.class);
			intent.putExtra("title", details[0]);
			intent.putExtra("url", details[1]);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}

		/** 点击跳转至相应的游戏详情界面 */
		@JavascriptInterface
		public void skipGame(String msg) {
			Intent intent = new Intent(MyHomePageActivity.this,
					GameDetailActivity.class);
			// msg is read as five pipe-separated parts, in order: game name, icon, id, position
			// and single-game flag, each passed on as an Intent extra.
			String[] details = msg.split("\\|");
			intent.putExtra("game", details[0]);
			intent.putExtra("gico", details[1]);
			intent.putExtra("id", details[2]);
			intent.putExtra("position", details[3]);
			intent.putExtra("is_single_game", details[4]);
			startActivity(intent);
		}

		/** 获取手机中安装的游戏信息 传给页面 */
		@JavascriptInterface
		public void getLocalGames() {
			// The installed list is built on the bridge thread, then handed to the page's setids
			// function on the UI thread, where WebView calls must be made.
			final String info = SystemUtils.getInstalledList(application.existGames,
					context);
			runOnUiThread(new Runnable() {
				public void run() {
					webView.loadUrl("javascript:setids('" + info + "');");
				}
			});
		}

		/** 打开手机上的游戏 */
		@JavascriptInterface
		public void runGame(String packageName) {
			PackageManager packageManager = context.getPackageManager();
			Intent intent = packageManager
					.getLaunchIntentForPackage(packageName);
			// 未安装或无启动页时没有可启动的Intent
			if (intent != null) {
				context.startActivity(intent);
			}
		}

		/*
		 * ‘游戏名|图标url|游戏ID|是否单机游戏’
		 */
		@JavascriptInterface
		public void getDownloadInfo(String msg) {
			// Expects "name|icon|id|single"; each call overwrites the fields, so a download
			// started later uses whatever was set last.
			String[] details = msg.split("\\|");
			game_name = details[0];
			head_icon_url = details[1];
			game_id = details[2];
			issingle = details[3];
		}

		/** 刷新我的积分 */
		@JavascriptInterface
		public void reload() {
			runOnUiThread(new Runnable() {
				public void run() {
					// Same page choice as pull-down refresh, run on the UI thread because getUrl
					// and loadUrl are called from the bridge thread here.
					String loadurl = webView.getUrl();
					if (loadurl.contains(url2)) {
						webView.loadUrl(url2);
					} else if (loadurl.equals(url3)) {
						webView.loadUrl(url3);
					} else {
						webView.loadUrl("http://m.gamecenter.example/member/home.php");
					}
				}
			});

		}
	}

	private WebViewClient webViewClient = new WebViewClient() {
		// URLs that openOtherSite handles are not loaded here; every other URL is loaded in this
		// same WebView. Returning true in both cases stops the WebView from handling the link
		// itself.
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (openOtherSite(url)) {
				return true;
			}
			view.loadUrl(url);
			return true;
		}

		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			webView.setHorizontalScrollBarEnabled(false);
			// Any load error replaces the content with the bundled offline asset page.
			webView.loadUrl("file:///android_asset/no-wifi.html");
		};

		/** 页面加载结束 */
		public void onPageFinished(WebView view, String url) {
			// 如果是在刷新，那么刷新完毕后释放资源
			if (ptWebView.isPullRefreshing()) {
				// 更新显示“上次加载时间”
				String label = TimeUtils.formatDateTime(System
						.currentTimeMillis());
				// The label records when this pull refresh finished.
				ptWebView.setLastUpdatedLabel(label);

				// 释放资源
				ptWebView.onPullDownRefreshComplete();
			}
			// Pages that isPortalPage accepts receive the value from SystemUtils.getMIEI through
			// the page's setyjid function.
			if (isPortalPage(url)) {
				runOnUiThread(new Runnable() {
					public void run() {
						webView.loadUrl("javascript:setyjid('"
								+ SystemUtils.getMIEI(context) + "');");
					}
				});
			}

		};
	};

	private WebChromeClient webChromeClient = new WebChromeClient() {
		public void onProgressChanged(WebView view, int newProgress) {
			// 滚动条对应进度显示
			progressBar.setProgress(newProgress);
			// The bar is hidden once progress reaches 100 and shown for any lower value.
			if (newProgress == 100) {
				progressBar.setVisibility(View.GONE);
			} else {
				progressBar.setVisibility(View.VISIBLE);
			}
			progressBar.invalidate();
			super.onProgressChanged(view, newProgress);
		}
	};

	/**
	 * 下载监听时间
	 * */
	private DownloadListener downloadListener = new DownloadListener() {
		/**
		 * 下载方法回调
		 * */
		@Override
		public void onDownloadStart(String downloadUrl, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// The file name is the text after the last slash, e.g. ".../files/game.apk" gives
			// "game.apk"; any query string stays part of the name.
			String fileName = downloadUrl.substring(
					downloadUrl.lastIndexOf("/") + 1, downloadUrl.length());
			String game_name_s = game_name;
			String game_id_s = game_id;
			String head_icon_url_s = head_icon_url;
			String issingle_s = issingle;
			String website_args = "gid=" + game_id + "&from=2";
			// Bytes are turned into megabytes, e.g. 10485760 / 1024 / 1024 = 10.0, which gives
			// "10.00MB".
			String fileSize = df.format(
					(float) contentLength / 1024 / 1024).toString()
					+ "MB";
			final DownloadItem d = new DownloadItem();
			d.setDownloadUrl(downloadUrl);
			d.setFileSize(fileSize);
			d.setSingleGame(issingle_s);
			d.setMovieName(game_name_s);
			d.setFilePath(application.DOWNLOAD_PATH + fileName);
			d.setArgs(website_args);
			d.setMovieId(game_id_s);
			d.setWebsiteIconUrl(head_icon_url_s);
			d.setMovieHeadImagePath(head_icon_url_s);
			d.setDownloadState(4);
			// When the "isNotify" preference is true, the item goes to
			// DownloadUtils.checkDownload; otherwise a DownloadTask is submitted directly to
			// application.service.
			if (PreferencesUtils.getBoolean(context, "isNotify", false)) {
				DownloadUtils.checkDownload(context, d, game_id_s);
			} else {
				application.service.execute(new DownloadTask(context, d,
						game_id_s));
			}
			webView.requestFocusFromTouch();
		}
	};

	public void goBackHomePage(View view) {
		finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event finishes the activity; held or repeated back events go to the
		// default handling. WebView history is not used on this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}
}
