/*
 * Hosts a pull-to-refresh WebView showing one game's site pages, with seven tabs whose URLs are
 * built from the game id in the launch intent. Tab clicks, link navigation, the page bridge and
 * resume after login all load through loadPage, which attaches the "android" JavaScript bridge
 * only for the site's own host or bundled assets. Values the page pushes through the bridge (name,
 * icon, single flag, share text) are read later by the download listener and the share dialog.
 * Single-player games hide two tabs and use a five-entry URL list with shifted indicator offsets.
 */
package momo.android.common.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnetec.mo365.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import momo.android.base.BaseActivity;
import momo.android.bean.Constant;
import momo.android.bean.DownloadItem;
import momo.android.bean.ShareContent;
import momo.android.download.DownloadTask;
import momo.android.download.DownloadUtils;
import momo.android.main.activity.DownloadIndexActivity;
import momo.android.utils.NetworkUtils;
import momo.android.utils.PreferencesUtils;
import momo.android.utils.ShareUtills;
import momo.android.utils.SystemUtils;
import momo.android.utils.TimeUtils;
import momo.android.view.PullToRefreshBase;
import momo.android.view.PullToRefreshWebView;
import momo.android.view.RoundedImageView;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

/**
 * 游戏详情获取资讯/评论 礼包 攻略 求助 活动 开服 文档
 * 
 */
public class GameDetailActivity extends BaseActivity {
	private Context context;
	@ViewInject(id = R.id.img1)
	private ImageView mImageView;
	// 是否为单机游戏
	private String is_single_game = "";
	@ViewInject(id = R.id.hsv_view)
	private HorizontalScrollView mHorizontalScrollView;
	@ViewInject(id = R.id.text_down_message_3)
	private TextView text_down_message;
	// 游戏详情界面的7个导航条
	int[] ids = { R.id.text_tab_1, R.id.text_tab_2, R.id.text_tab_3,
			R.id.text_tab_4, R.id.text_tab_5, R.id.text_tab_6, R.id.text_tab_7 };
	/**
	 * Filled in initializeNavigation; each index equals the view's tag and the matching urls
	 * index.
	 */
	private TextView[] textViews = new TextView[ids.length];
	// 游戏基本信息
	private String game_id, args, game_name, head_icon_url, issingle, gico;
	// 七个网页链接和标题
	private String url1, url2, url3, url4, url5, url6, url7, name;
	/**
	 * urls is indexed by tab position; urls2 holds the five pages still visible for single-player
	 * games, in on-screen order.
	 */
	private String[] urls = new String[7], urls2 = new String[5];
	/**
	 * Selected tab index; stays at 0 when the intent's position extra is "0".
	 */
	private int positon;
	private ProgressDialog progressDialog;
	private JsObject object = new JsObject();;
	/**
	 * Two decimals, e.g. 5.0 prints as "5.00"; values under 1 print without a leading zero, e.g.
	 * ".50".
	 */
	private DecimalFormat df = new DecimalFormat("#.00");
	private int color2 = Color.rgb(255, 65, 0);
	private ShareContent shareContent = new ShareContent();
	@ViewInject(id = R.id.image_move)
	private ImageView image_move;
	@ViewInject(id = R.id.image_download_detail)
	private ImageView image_download_detail;
	@ViewInject(id = R.id.text_detail_title)
	private TextView text_detail_title;
	@ViewInject(id = R.id.image_share_detail)
	private ImageView image_share_detail;
	@ViewInject(id = R.id.detail_image)
	private RoundedImageView detail_image;
	@ViewInject(id = R.id.web_games_detail)
	private PullToRefreshWebView web_games_detail;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_games_detail);
		context = this;
		// 初始化WebView
		web_games_detail.setOnRefreshListener(webWiewRefreshListener);
		webView = web_games_detail.getRefreshableView();
		webView.setWebViewClient(webViewClient);
		webView.setDownloadListener(downloadListener);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		if (Build.VERSION.SDK_INT > 8) {
			webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setAllowContentAccess(true);
		}
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		// Registered here, but loadPage removes it and re-adds it before every load depending on
		// the URL.
		webView.addJavascriptInterface(object, "android");
		webView.setVerticalScrollBarEnabled(false);
		// 初始化加载链接
		initializeNavigationUrls();
		// 初始化界面
		initializeViews();
	}

	/**
	 * Reads name, gico, positon and the URL arrays, so initializeNavigationUrls must have run
	 * first.
	 */
	public void initializeViews() {
		application.imageLoader.displayImage(gico, detail_image,
				application.options);
		text_detail_title.setText(name);
		// 初始化界面的七个导航条
		initializeNavigation();
		// For single-player games only tab 4 gets an offset here: with tabs 1 and 3 hidden it is
		// the third visible slot, so the indicator moves 2 slots (160dp) and the strip scrolls
		// 80dp.
		if (is_single_game.equals("1")) {
			if (positon == 4) {
				mImageView.startAnimation(animation(positon - 2));
				// Posting defers the scroll until the scroll view has been laid out.
				mHorizontalScrollView.post(new Runnable() {

					@Override
					public void run() {
						mHorizontalScrollView.scrollTo((positon - 3)
								* SystemUtils.dip2px(context, 80), 0);
					}
				});
			}
		} else {
			mImageView.startAnimation(animation(positon));
			mHorizontalScrollView.post(new Runnable() {

				@Override
				public void run() {
					// Scrolls so the tab left of the selected one is at the edge, e.g. tab 3
					// scrolls to 160dp.
					mHorizontalScrollView.scrollTo((positon - 1)
							* SystemUtils.dip2px(context, 80), 0);
				}
			});
		}
		// The download badge shows only while application.downloadSize is above zero.
		if (application.downloadSize > 0) {
			text_down_message.setVisibility(View.VISIBLE);
		} else {
			text_down_message.setVisibility(View.GONE);
		}
		setTextColor(positon);
	}

	/**
	 * 初始化界面的七个导航条
	 */
	private void initializeNavigation() {
		for (int i = 0; i < ids.length; i++) {
			textViews[i] = (TextView) findViewById(ids[i]);
			textViews[i].setOnClickListener(onClickListener);
			// onClickListener reads this tag to know which tab and URL were chosen.
			textViews[i].setTag(i);
		}
		// 如果是单机游戏的话，设置网址
		if (is_single_game.equals("1")) {
			textViews[1].setVisibility(View.GONE);
			textViews[3].setVisibility(View.GONE);
			// 如果选中的position和单机游戏不一样的话，单独处理
			if (positon == 4) {
				loadPage(urls2[positon - 2]);
			} else {
				loadPage(urls[positon]);
			}
		} else {
			loadPage(urls[positon]);
		}
		// Created and at once cancelled so that progressDialog exists for the upload callbacks in
		// onActivityResult to show and cancel.
		progressDialog = ProgressDialog.show(context, "", "正在上传,请稍等...");
		progressDialog.setCanceledOnTouchOutside(true);
		if (progressDialog.isShowing()) {
			progressDialog.cancel();
		}
	}

	private void initializeNavigationUrls() {
		Intent intent = getIntent();
		name = getNewTitle(intent.getStringExtra("game"));
		gico = intent.getStringExtra("gico");
		is_single_game = intent.getStringExtra("is_single_game");
		// Any value other than "0" is parsed as the tab index.
		if (!intent.getStringExtra("position").equals("0")) {
			positon = Integer.valueOf(intent.getStringExtra("position"));
		}
		game_id = intent.getStringExtra("id");
		args = "gid=" + game_id + "&from=2";
		url1 = "http://m.gamesite.example/game/intro.php?" + args;
		url2 = "http://m.gamesite.example/forum/?" + args;
		url3 = "http://m.gamesite.example/libao/gift.php?" + args;
		url4 = "http://m.gamesite.example/kf/server.php?" + args;
		url5 = "http://m.gamesite.example/article/news.php?" + args;
		url6 = "http://m.gamesite.example/article/topic.php?" + args;
		url7 = "http://m.gamesite.example/article/qa.php?" + args;

		// Tab order differs from the url1..url7 numbering: tab 1 is url3 and tab 4 is url2, the
		// two pages onResume reloads after login.
		urls[0] = url1;
		urls[1] = url3;
		urls[2] = url6;
		urls[3] = url4;
		urls[4] = url2;
		urls[5] = url7;
		urls[6] = url5;

		// Same order as urls without url3 and url4, matching tabs 1 and 3 hidden for single-player
		// games.
		urls2[0] = url1;
		urls2[1] = url6;
		urls2[2] = url2;
		urls2[3] = url7;
		urls2[4] = url5;

	}

	/**
	 * 界面控件的监听器和获取点击事件
	 * 
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			positon = position;
			// For single-player games the indicator slot is the index among visible tabs: tab 0 is
			// slot 0, tab 2 is slot 1, tabs 4 to 6 are slots 2 to 4.
			if (is_single_game.equals("1")) {
				if (position == 0) {
					mImageView.startAnimation(animation(position));
					mHorizontalScrollView.smoothScrollTo((position - 1)
							* SystemUtils.dip2px(context, 80), 0);
				} else if (position == 2) {
					mImageView.startAnimation(animation(position - 1));
					mHorizontalScrollView.smoothScrollTo((position - 2)
							* SystemUtils.dip2px(context, 80), 0);
				} else {
					mImageView.startAnimation(animation(position - 2));
					mHorizontalScrollView.smoothScrollTo((position - 3)
							* SystemUtils.dip2px(context, 80), 0);
				}
			} else {
				mImageView.startAnimation(animation(position));
				mHorizontalScrollView.smoothScrollTo((position - 1)
						* SystemUtils.dip2px(context, 80), 0);
			}
			setTextColor(position);
			loadPage(urls[position]);
		}
	};

	/**
	 * WebView的监听器，页面加载完成后通过js传入设备标识
	 */
	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every navigation goes through loadPage so the bridge is decided again for the new
			// URL; returning true stops the WebView loading it on its own.
			loadPage(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Only own pages receive the value of SystemUtils.getMIEI, passed to their setyjid
			// function.
			if (isOwnPage(url)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl("javascript:setyjid('"
								+ SystemUtils.getMIEI(context) + "');");
					}
				});
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			// The first resource load after a pull refresh ends the refresh indicator and stamps
			// the update time.
			if (web_games_detail.isPullRefreshing()) {
				String text = TimeUtils.formatDateTime(System
						.currentTimeMillis());
				web_games_detail.setLastUpdatedLabel(text);
				web_games_detail.onPullDownRefreshComplete();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			webView.setHorizontalScrollBarEnabled(false);
			// The bundled asset page passes isOwnPage, so its script keeps the bridge and can call
			// reload() or setAccessNetwork().
			loadPage("file:///android_asset/no-wifi.html");
		}
	};

	/**
	 * 游戏详情获取资讯/评论 礼包 攻略里面下载按钮
	 * 
	 * @param view
	 */
	public void onSkipDownloadClick(View view) {
		skipPage(DownloadIndexActivity.class);
	}

	/**
	 * index must be 0 to 6; all tabs are reset to black, then the chosen one takes color2.
	 */
	public void setTextColor(int index) {
		for (int i = 0; i < textViews.length; i++) {
			textViews[i].setTextColor(Color.BLACK);
		}
		textViews[index].setTextColor(color2);
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}

	@Override
	protected void onResume() {
		// waitingLogin1 and waitingLogin2 set LOGIN_WAY to 5 or 4 before opening the login screen;
		// on return the forum (url2) or gift (url3) page reloads, and resetting to 1 stops later
		// resumes from reloading.
		if (Constant.LOGIN_WAY == 5) {
			loadPage(url2);
		}
		if (Constant.LOGIN_WAY == 4) {
			loadPage(url3);
		}
		Constant.LOGIN_WAY = 1;
		// Share dialogs held statically by ShareUtills are closed if still showing when this
		// screen returns.
		if (ShareUtills.dialog_1 != null && ShareUtills.dialog_1.isShowing()) {
			ShareUtills.dialog_1.cancel();
		}
		if (ShareUtills.dialog_2 != null && ShareUtills.dialog_2.isShowing()) {
			ShareUtills.dialog_2.cancel();
		}
		super.onResume();
	}

	public void openPhotos() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Any OK result that carries data is handled as a photo pick; the request code is not
		// checked.
		if (resultCode == RESULT_OK && intent != null) {
			Uri selectedImage = intent.getData();
			// The file path comes from the MediaStore DATA column; a missing cursor, row or column
			// leaves nothing to upload.
			String[] filePathColumns = { MediaStore.Images.Media.DATA };
			Cursor c = getContentResolver().query(selectedImage,
					filePathColumns, null, null, null);
			// 提供方可能不给游标、记录或路径列，这时没有可上传的文件
			if (c == null) {
				return;
			}
			boolean hasRow = c.moveToFirst();
			int columnIndex = c.getColumnIndex(filePathColumns[0]);
			String picturePath = hasRow && columnIndex >= 0 ? c.getString(columnIndex) : null;
			c.close();
			if (picturePath == null) {
				return;
			}
			AjaxParams params = new AjaxParams();
			try {
				// On FileNotFoundException the post still goes ahead, without the attachment.
				params.put("attaches", new File(picturePath));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			application.finalHttp.post(
					"http://m.gamesite.example/forum/post.php?action=post_upload",
					params, new AjaxCallBack<String>() {
						@Override
						public void onSuccess(String content) {
							// The response is "code|text": "0|reason" toasts the reason, "1|value"
							// hands value to the page's editor.appbackimg.
							String[] ss = content.split("\\|");
							if (ss[0].equals("0")) {
								toastSomething("上传失败:" + ss[1]);
								progressDialog.cancel();
							} else if (ss[0].equals("1")) {
								webView.loadUrl("javascript:editor.appbackimg('"
										+ ss[1] + "')");
								progressDialog.cancel();
								toastSomething("上传成功");
							}
						}

						@Override
						public void onStart() {
							// Uses the dialog created in initializeNavigation.
							progressDialog.show();
						}

						@Override
						public void onFailure(Throwable t, String strMsg) {
							super.onFailure(t, strMsg);
							toastSomething("上传失败");
							progressDialog.cancel();
						}
					});
		}
	}

	/**
	 * Bridge methods run on the WebView's own thread, not the UI thread, so view and WebView work
	 * is posted with runOnUiThread.
	 */
	public class JsObject {

		@JavascriptInterface
		public void reload() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					loadPage(urls[positon]);
				}
			});
		}

		@JavascriptInterface
		public void setAccessNetwork() {
			NetworkUtils.setNetworkMethod(context);
		}

		@JavascriptInterface
		public void getGameName(String name, String head_url, String isSingle) {
			// Stored for the download listener, which copies them into each DownloadItem.
			game_name = name;
			head_icon_url = head_url;
			issingle = isSingle;
		}

		@JavascriptInterface
		public void openPhoto() {
			openPhotos();
		}

		@JavascriptInterface
		public void openForum() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The forum is tab 4 either way; for single-player games it is visible slot 2
					// and urls2[2], so the strip scrolls to the start.
					if (is_single_game.equals("1")) {
						mImageView.startAnimation(animation(2));
						mHorizontalScrollView.scrollTo(0, 0);
						setTextColor(4);
						loadPage(urls2[2]);
					} else {
						mImageView.startAnimation(animation(4));
						mHorizontalScrollView.scrollTo(
								SystemUtils.dip2px(context, 80) * 2, 0);
						setTextColor(4);
						loadPage(urls[4]);
					}
				}
			});
		}

		@JavascriptInterface
		public void isClient() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					webView.loadUrl("javascript:App.isAndroidApp=true;");
				}
			});
		}

		@JavascriptInterface
		public void waitingLogin1() {
			Constant.LOGIN_WAY = 5;
			skipPage(WaitingLogin.class);
		}

		@JavascriptInterface
		public void waitingLogin2() {
			Constant.LOGIN_WAY = 4;
			skipPage(WaitingLogin.class);
		}

		@JavascriptInterface
		public void skipGame(String msg) {
			// msg must hold five pipe-separated fields (name, icon, id, position, single flag);
			// this screen closes and a new one opens with them.
			finish();
			Intent intent = new Intent(GameDetailActivity.this,
					GameDetailActivity.class);
			String[] details = msg.split("\\|");
			intent.putExtra("game", details[0]);
			intent.putExtra("gico", details[1]);
			intent.putExtra("id", details[2]);
			intent.putExtra("position", details[3]);
			intent.putExtra("is_single_game", details[4]);
			startActivity(intent);
		}

		@JavascriptInterface
		public void openWeb(String detail) {
			Constant.isNotRefresh = false;
			// detail is "title|url".
			String[] details = detail.split("\\|");
			Intent intent = new Intent(GameDetailActivity.this,
					NewsActivity.class);
			intent.putExtra("title", details[0]);
			intent.putExtra("url", details[1]);
			// Constant.isNotDown is set only when the page opens from tab 2.
			if (positon == 2) {
				Constant.isNotDown = true;
			}
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}

		@JavascriptInterface
		public void showGameImg(String index, String[] url) {
			ArrayList<String> list = new ArrayList<String>();
			list.clear();
			for (String string : url) {
				list.add(string);
			}
			Intent intent = new Intent(context, ImageBrowserActivity.class);
			intent.putExtra("index", index);
			intent.putStringArrayListExtra("list", list);
			startActivity(intent);
		}

		@JavascriptInterface
		public void notRefresh() {
			// Cleared again by openWeb and by finish().
			Constant.isNotRefresh = true;
		}

		@JavascriptInterface
		public void shareGame(String msg) {
			// msg is "name|url|image"; the filled shareContent is what onGameShare passes to the
			// share dialog.
			String[] content = msg.split("\\|");
			shareContent.text = "好游戏当然要分享，我刚在乐玩游戏中心下载了" + content[0]
					+ "，游戏画面清晰，可玩性强，还在等什么？赶快来下载吧!";
			shareContent.url = content[1];
			shareContent.image_url = content[2];
		}

		@JavascriptInterface
		public void getLocalGames() {
			// The installed list is built on the bridge thread; only the loadUrl call moves to the
			// UI thread.
			final String info = SystemUtils.getInstalledList(
					application.existGames, context);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					webView.loadUrl("javascript:setids('" + info + "');");
				}
			});
		}

		@JavascriptInterface
		public void runGame(String packageName) {
			PackageManager packageManager = context.getPackageManager();
			Intent intent = packageManager.getLaunchIntentForPackage(packageName);
			// 未安装或无启动界面时没有可启动的Intent
			if (intent != null) {
				context.startActivity(intent);
			}
		}
	}

	/**
	 * 动画效果
	 * 
	 * @param position
	 * @return
	 */
	public Animation animation(int position) {
		// A zero-duration move kept by fillAfter places the indicator position slots of 80dp to
		// the right, e.g. 3 moves it 240dp.
		Animation animation = new TranslateAnimation(0,
				SystemUtils.dip2px(context, 80) * position, 0, 0);
		animation.setFillAfter(true);
		animation.setDuration(0);
		return animation;
	}

	public String getNewTitle(String title) {
		String newTitle = title;
		// Titles over 8 characters keep the first 8 plus "...", e.g. "ABCDEFGHIJ" becomes
		// "ABCDEFGH..."; exactly 8 stays as is.
		if (title.length() > 8) {
			newTitle = title.substring(0, 8) + "...";
		}
		return newTitle;
	}

	/**
	 * 加载网页，仅本站页面和本地页面可使用js接口
	 */
	private void loadPage(String url) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Removing first means a page that fails isOwnPage never keeps the bridge from the
			// page before; removal needs API 11 or later.
			webView.removeJavascriptInterface("android");
		}
		if (isOwnPage(url)) {
			webView.addJavascriptInterface(object, "android");
		}
		webView.loadUrl(url);
	}

	private boolean isOwnPage(String url) {
		// Null is never own; file URLs count only under the bundled asset directory, so a file
		// under /sdcard is rejected; other URLs need the site host, compared ignoring case.
		if (url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return url.startsWith("file:///android_asset/");
		}
		return "m.gamesite.example".equalsIgnoreCase(uri.getHost());
	}

	/**
	 * 返回点击事件
	 * 
	 * @param view
	 */
	public void onClickDetailBack(View view) {
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
		finish();
	}

	/**
	 * 图标点击进行分享
	 * 
	 * @param view
	 */
	public void onGameShare(View view) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		AlertDialog alertDialog2 = new AlertDialog.Builder(context).create();
		ShareUtills.showShareDialog(GameDetailActivity.this, alertDialog,
				alertDialog2, shareContent);
	}

	/**
	 * WebView的下载监听
	 */
	private DownloadListener downloadListener = new DownloadListener() {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// The file name is the text after the last slash, e.g. ".../dl/game.apk" gives
			// "game.apk".
			String fileName = url.substring(url.lastIndexOf("/") + 1,
					url.length());
			// Name, head icon and single flag come from an earlier getGameName call and stay null
			// until the page makes it.
			String movie_name = game_name;
			String movie_id = game_id;
			String movie_head_imagepath = head_icon_url;
			String isSingle = issingle;
			String website_args = args;
			// Bytes to megabytes, e.g. 5,242,880 gives "5.00MB".
			String fileSize = df.format((float) contentLength / 1024 / 1024)
					+ "MB";
			DownloadItem d = new DownloadItem();
			d.setDownloadUrl(url);
			d.setFileSize(fileSize);
			d.setSingleGame(isSingle);
			d.setMovieName(movie_name);
			d.setFilePath(application.DOWNLOAD_PATH + fileName);
			d.setArgs(website_args);
			d.setMovieId(movie_id);
			d.setWebsiteIconUrl(gico);
			d.setMovieHeadImagePath(movie_head_imagepath);
			d.setDownloadState(4);

			// 判断是否需要弹出通知
			if (PreferencesUtils.getBoolean(context, "isNotify", false)) {
				DownloadUtils.checkDownload(context, d, movie_id);
			} else {
				application.service.execute(new DownloadTask(context, d,
						movie_id));
			}

			webView.requestFocusFromTouch();
			// Flying-icon animation; when it ends animationListener hides image_move and shows the
			// download badge.
			SystemUtils.startAnimation(context, image_move, 100,
					movie_head_imagepath, animationListener);

		}

	};

	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			image_move.setVisibility(View.GONE);
			image_move.clearAnimation();
			text_down_message.setVisibility(View.VISIBLE);

		}
	};

	/**
	 * 刷新WebView方法
	 */
	private PullToRefreshBase.OnRefreshListener<WebView> webWiewRefreshListener = new PullToRefreshBase.OnRefreshListener<WebView>() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<WebView> refreshView) {
			// Reloads the full-list URL for the current tab.
			loadPage(urls[positon]);
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<WebView> refreshView) {

		}
	};

	@Override
	public void finish() {
		// Resets the flag set by notRefresh whenever this screen closes, including the close in
		// skipGame.
		Constant.isNotRefresh = false;
		super.finish();
	}
}
