/*
 * Hosts a pull-to-refresh WebView and exposes a JavaScript bridge to its pages. The WebView loads
 * the site host followed by the "url" intent extra, and the bridge object is registered under the
 * name "android" so page scripts can trigger native actions: sharing, opening screens, copying
 * text, launching installed packages, uploading an image and playing a video in a full-screen
 * dialog. Bridge calls store share and download metadata in fields, which the share button and the
 * download listener read later. onPageStarted records each page URL, and bridge calls that expose
 * device data check it with isAppPage first. Static flags on Constant hide buttons on creation and
 * decide whether onResume reloads.
 */
package momo.android.common.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.belnetec.mo365.R;

import java.io.File;
import java.io.FileNotFoundException;

import momo.android.base.BaseActivity;
import momo.android.bean.Constant;
import momo.android.bean.DownloadItem;
import momo.android.bean.ShareContent;
import momo.android.download.DownloadTask;
import momo.android.download.DownloadUtils;
import momo.android.main.activity.DownloadIndexActivity;
import momo.android.main.activity.MainActivity;
import momo.android.utils.NetworkUtils;
import momo.android.utils.PreferencesUtils;
import momo.android.utils.ShareUtills;
import momo.android.utils.SystemUtils;
import momo.android.utils.TimeUtils;
import momo.android.view.PullToRefreshBase;
import momo.android.view.PullToRefreshWebView;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

/**
 * 新闻详情页
 * 
 */
@SuppressLint("SetJavaScriptEnabled")
@SuppressWarnings("deprecation")
public class NewsActivity extends BaseActivity {

	/**
	 * 资源声明
	 */
	public Context context;
	/**
	 * Full-screen video dialog rebuilt by handler on each playVideo call; while it is showing,
	 * Back cancels it, but only after the WebView has no history left to go back through.
	 */
	private Dialog dialog_video;
	private LayoutInflater inflater;
	/**
	 * These three views come from the layout the handler inflates, so they stay null until
	 * playVideo has run at least once.
	 */
	private FrameLayout mFullscreenContainer;
	private FrameLayout mContentView;
	private WebView mWebView;
	private PullToRefreshWebView ptWebview;
	/**
	 * The WebView inside ptWebview; every page load and every javascript: call back into the page
	 * goes through this reference.
	 */
	private WebView webView;
	private ProgressBar progressBar;
	private ProgressDialog progressDialog;
	private RelativeLayout relative_download;
	/**
	 * Registered under the name "android" in onCreate, so page scripts call these methods as
	 * android.method(...).
	 */
	private JsObject object = new JsObject();
	/**
	 * game_name, head_icon_url, game_id and issingle are set only by getDownloadInfo and read by
	 * downloadListener; they stay null if the page never calls it before a download starts.
	 */
	private String title, url, game_name, head_icon_url, game_id, issingle;
	private TextView textView, text_down_message;
	private ImageView imageView, imageDown, image_move;
	/**
	 * Null until a share* bridge call fills it; onNewsActivityShare then substitutes a default
	 * link and text.
	 */
	private ShareContent shareContent = null;
	private View mCustomView = null;
	/**
	 * Volatile because onPageStarted writes it on the UI thread while bridge methods read it on
	 * the WebView's JavaScript thread.
	 */
	private volatile String currentPageUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initializeViews must run first because it assigns webView and url; the clients and the
		// bridge are attached before loadUrl so the first page already gets them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_news_details);
		context = this;
		inflater = LayoutInflater.from(context);
		initializeViews();
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);
		webView.setDownloadListener(downloadListener);
		// On API 11 and above the WebView draws with a software layer.
		if (Build.VERSION.SDK_INT >= 11) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		if (Build.VERSION.SDK_INT > 8) {
			webView.setOverScrollMode(View.OVER_SCROLL_NEVER); // 抛弃顶部阴影
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setAllowContentAccess(true);
		}
		// JavaScript is required both for the bridge and for the javascript: URLs this class loads
		// to call page functions.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.addJavascriptInterface(object, "android");
		webView.setVerticalScrollBarEnabled(false);
		webView.loadUrl(url);
	}

	public void initializeViews() {
		textView = (TextView) findViewById(R.id.text_title_3);
		image_move = (ImageView) findViewById(R.id.image_move);
		relative_download = (RelativeLayout) findViewById(R.id.relative_download_5);
		imageView = (ImageView) findViewById(R.id.image_share_10);
		imageDown = (ImageView) findViewById(R.id.image_down_10);
		text_down_message = (TextView) findViewById(R.id.text_down_message_2);
		progressBar = (ProgressBar) findViewById(R.id.progressbar_1);
		ptWebview = (PullToRefreshWebView) findViewById(R.id.web_detail);
		ptWebview.setOnRefreshListener(webWiewRefreshListener);
		webView = ptWebview.getRefreshableView();
		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		// The extra is treated as a path and appended to the site host, so a value such as
		// "/news/1" yields a page on that host.
		url = "http://m.gamebox.example" + intent.getStringExtra("url");
		textView.setText(title);
		// For these page titles the download bar is hidden and the message text takes the app
		// colour instead.
		if (title.equals("签到") || title.equals("赚M币") || title.equals("邀请好友") || title.equals("热门论坛")
				|| title.equals("游戏资讯") || title.equals("帖子详情") || title.equals("商城")
				|| title.equals("商品详情") || title.equals("我的兑换") || title.equals("兑换说明")) {
			relative_download.setVisibility(View.GONE);
			text_down_message.setBackgroundColor(getResources().getColor(
					R.color.app_color));
		}
		if (title.equals("全部游戏")) {
			imageView.setVisibility(View.GONE);
		}
		// Both Constant flags are one-shot: they are reset here, so they affect only the next page
		// opened after another screen sets them.
		if (Constant.isNotShare) {
			Constant.isNotShare = false;
			imageView.setVisibility(View.GONE);
		}
		if (Constant.isNotDown) {
			Constant.isNotDown = false;
			relative_download.setVisibility(View.GONE);
		}

		// 创建上传图片的进度框
		progressDialog = ProgressDialog.show(context, "", "正在上传,请稍等...");
		progressDialog.setCanceledOnTouchOutside(true);
		if (progressDialog.isShowing()) {
			progressDialog.cancel();
		}
	}

	/**
	 * 判断页面是否属于本站或本地资源
	 */
	private boolean isAppPage(String pageUrl) {
		if (pageUrl == null) {
			return false;
		}
		if (pageUrl.startsWith("file:///android_asset/")) {
			return true;
		}
		String homeHost = Uri.parse(url).getHost();
		return homeHost != null
				&& homeHost.equalsIgnoreCase(Uri.parse(pageUrl).getHost());
	}

	/**
	 * Click handler from the layout; it closes the screen with the same slide animation that Back
	 * uses.
	 */
	public void WebToHomepage(View view) {
		finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled in this order: WebView history, then an open video dialog, then
		// finishing the screen. A repeated key event from a held Back key falls through to the
		// superclass instead.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		if (webView.canGoBack()) {
			webView.goBack();
			return true;
		} else if (dialog_video != null && dialog_video.isShowing()) {
			dialog_video.cancel();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
		// notRefresh sets isNotRefresh, so the page reloads once on the next resume. waitingLogin
		// sets LOGIN_WAY to 2, which is never reset here, so every later resume reloads the page.
		if (Constant.isNotRefresh || Constant.LOGIN_WAY == 2) {
			webView.loadUrl(url);
		}
		Constant.isNotRefresh = false;
		// Share dialogs left open by ShareUtills are closed when the user returns from a share
		// target.
		if (ShareUtills.dialog_1 != null && ShareUtills.dialog_1.isShowing()) {
			ShareUtills.dialog_1.cancel();
		}
		if (ShareUtills.dialog_2 != null && ShareUtills.dialog_2.isShowing()) {
			ShareUtills.dialog_2.cancel();
		}
		super.onResume();
	}

	public void openPhotos() {
		// Clears the reload flag, so returning from the picker does not reload the page before
		// onActivityResult hands the uploaded image back to it.
		Constant.isNotRefresh = false;
		Intent intent = new Intent();
		intent.setType("image/*");// 选择图片
		intent.setAction(Intent.ACTION_GET_CONTENT);// 得到图片的详细地址
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked, so any OK result that carries data is treated as a picked
		// image and resolved to a file path through the MediaStore DATA column.
		if (resultCode == Activity.RESULT_OK && null != data) {
			Uri selectedImage = data.getData();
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

			// 定义上传的相关参数
			AjaxParams params = new AjaxParams();
			try {
				params.put("attaches", new File(picturePath));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			application.finalHttp.post("http://m.gamebox.example/forum/post.php?action=post_upload", params,
					new AjaxCallBack<String>() {
						// The server replies "status|payload". A reply of "0|reason" shows the
						// reason in a toast. A reply of "1|name" runs
						// javascript:editor.appbackimg('name') so the page's editor inserts the
						// upload.
						public void onSuccess(String t) {
							String ss[] = t.split("\\|");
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

						public void onStart() {
							progressDialog.show();
							super.onStart();
						}

						public void onFailure(Throwable t, String strMsg) {
							super.onFailure(t, strMsg);
							toastSomething("上传失败");
							progressDialog.cancel();
						}
					});
		}
	}

	/**
	 * 页面分享
	 */
	public void onNewsActivityShare(View view) {
		// The two dialogs are created here and handed to ShareUtills to display.
		AlertDialog dialog_1 = new AlertDialog.Builder(this).create();
		AlertDialog dialog_2 = new AlertDialog.Builder(this).create();
		if (shareContent == null) {
			shareContent = new ShareContent();
			shareContent.text = "骚年，我刚刚发现了一款基友必备神器，摸摸手游帮，好基友，一辈子。http://m.gamebox.example/app/";
			shareContent.url = "http://m.gamebox.example/app/";
			shareContent.image_url = "http://m.gamebox.example/public/images/appico.png";
		}
		ShareUtills.showShareDialog(this, dialog_1, dialog_2, shareContent);
	}

	/**
	 * 打开下载管理
	 */
	public void onNewsActivityDown(View view) {
		startActivity(new Intent(context, DownloadIndexActivity.class));
	}

	/**
	 * 判断Android版本
	 */
	public static int getPhoneAndroidSDK() {
		// Parses the string SDK field and returns 0 if it is not numeric; the video code compares
		// the result against 14.
		int version = 0;
		try {
			version = Integer.valueOf(android.os.Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * JS调用所有函数
	 */
	public class JsObject {
		
		@JavascriptInterface
		public void reload() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl(url);
				}
			});
		}

		@JavascriptInterface
		public void getLocalApps() {
			if (!isAppPage(currentPageUrl)) {
				return;
			}
			final StringBuilder info = new StringBuilder();
			info.append("@");
			for (int i = 0; i < application.listgl.size(); i++) {
				info.append(application.listgl.get(i).concat("@"));
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl("javascript:setglappids('" + info.toString()
							+ "');");
				}
			});
		}

		@JavascriptInterface
		public void playVideo(final String url) {
			Message message = Message.obtain();
			message.obj = url;
			handler.sendMessage(message);
		}

		@JavascriptInterface
		public void setAccessNetwork() {
			NetworkUtils.setNetworkMethod(context);
		}

		@JavascriptInterface
		public void skipGame(String msg) {
			Intent intent = new Intent(NewsActivity.this,
					GameDetailActivity.class);
			// 清空已有栈里的活动页面遮盖
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			String[] details = msg.split("\\|");
			intent.putExtra("game", details[0]);
			intent.putExtra("gico", details[1]);
			intent.putExtra("id", details[2]);
			intent.putExtra("position", details[3]);
			intent.putExtra("is_single_game", details[4]);
			startActivity(intent);
		}

		@JavascriptInterface
		public void skipPlayGame() {
			Intent i = new Intent(context, MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("position", 4);
			startActivity(i);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}

		@JavascriptInterface
		public void notRefresh() {
			Constant.isNotRefresh = true;
		}

		@JavascriptInterface
		public void waitingLogin() {
			Constant.LOGIN_WAY = 2;
			skipPage(WaitingLogin.class);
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
		public void commitFinished() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					toastSomething("提交成功");
					finish();
					overridePendingTransition(R.anim.out_to_right,
							R.anim.in_from_left);
				}
			});
		}

		@JavascriptInterface
		public void openDown() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					imageDown.setVisibility(View.VISIBLE);
				}
			});
		}

		@JavascriptInterface
		public void openWeb(String msg) {
			final String[] details = msg.split("\\|");
			Intent intent = new Intent(NewsActivity.this, NewsActivity.class);
			intent.putExtra("title", details[0]);
			intent.putExtra("url", details[1]);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}

		@JavascriptInterface
		public void openPhoto() {
			openPhotos();
		}

		@JavascriptInterface
		public void hideShare() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					imageView.setVisibility(View.GONE);
				}
			});
		}

		@JavascriptInterface
		public void getDownloadInfo(String msg) {
			String[] details = msg.split("\\|");
			game_name = details[0];
			head_icon_url = details[1];
			game_id = details[2];
			issingle = details[3];
		}

		@JavascriptInterface
		public void copyText(final String content) {
			if (!isAppPage(currentPageUrl)) {
				return;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (Build.VERSION.SDK_INT >= 11) {
						ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("label", content);
						clipboard.setPrimaryClip(clip);
					} else {
						android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						clipboard.setText(content);
					}
				}
			});
		}

		@JavascriptInterface
		public void shareNews(String msg) {
			shareContent = new ShareContent();
			String[] content = msg.split("\\|");
			shareContent.text = content[0] + " " + content[1];
			shareContent.url = content[1];
			shareContent.image_url = content[2];
		}

		@JavascriptInterface
		public void shareBbs(String msg) {
			shareContent = new ShareContent();
			String[] content = msg.split("\\|");
			shareContent.text = content[0] + "  " + content[1];
			shareContent.url = content[1];
			shareContent.image_url = content[2];
		}

		@JavascriptInterface
		public void shareGifts(String msg) {
			shareContent = new ShareContent();
			String[] content = msg.split("\\|");
			shareContent.text = content[0] + "  " + content[1];
			shareContent.url = content[1];
			shareContent.image_url = content[2];
		}

		@JavascriptInterface
		public void shareMall(String msg) {
			shareContent = new ShareContent();
			String[] content = msg.split("\\|");
			shareContent.text = content[0] + "  " + content[1];
			shareContent.url = content[1];
			shareContent.image_url = content[2];
		}

		@JavascriptInterface
		public void sharegl(String msg) {
			shareContent = new ShareContent();
			String[] content = msg.split("\\|");
			shareContent.text = content[0] + "  " + content[1];
			shareContent.url = content[1];
			shareContent.image_url = content[2];
		}

		@JavascriptInterface
		@SuppressWarnings("static-access")
		public void shareToWeixin(final String msg) {
			ShareSDK.initSDK(NewsActivity.this);
			ShareSDK.closeDebug();
			ShareSDK.setConnTimeout(10000);
			String[] content = msg.split("\\|");
			Platform weixin = ShareSDK.getPlatform(NewsActivity.this,
					WechatMoments.NAME);
			WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
			sp.setShareType(Platform.SHARE_WEBPAGE);
			sp.setTitle(content[0]);
			sp.setTitleUrl(content[1]);
			sp.setImageUrl(content[2]);
			sp.setUrl(content[1]);
			sp.setText(content[0]);
			if (weixin.isValid()) {
				ShareUtills.shareToPlatform(NewsActivity.this, weixin, sp);
			} else {
				ShareUtills.authorizeToPlatform(NewsActivity.this, weixin, sp);
			}
		}

		@JavascriptInterface
		@SuppressWarnings("static-access")
		public void shareToQzone(String msg) {
			ShareSDK.initSDK(NewsActivity.this);
			ShareSDK.closeDebug();
			ShareSDK.setConnTimeout(10000);
			String[] content = msg.split("\\|");
			Platform qzone = ShareSDK
					.getPlatform(NewsActivity.this, QZone.NAME);
			QZone.ShareParams sp = new QZone.ShareParams();
			sp.setShareType(Platform.SHARE_WEBPAGE);
			sp.setSite("摸摸手游帮");
			sp.setTitle("摸摸手游帮");
			sp.setSiteUrl(content[1]);
			sp.setTitleUrl(content[1]);
			sp.setText(content[0] + content[1]);
			sp.setUrl(content[1]);
			sp.setImageUrl(content[2]);
			if (qzone.isValid()) {
				ShareUtills.shareToPlatform(NewsActivity.this, qzone, sp);
			} else {
				ShareUtills.authorizeToPlatform(NewsActivity.this, qzone, sp);
			}
		}

		@JavascriptInterface
		public void getLocalGames() {
			if (!isAppPage(currentPageUrl)) {
				return;
			}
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
			if (!isAppPage(currentPageUrl)) {
				return;
			}
			PackageManager packageManager = context.getPackageManager();
			Intent intent = packageManager
					.getLaunchIntentForPackage(packageName);
			// 未安装或无启动页时没有可启动的Intent
			if (intent != null) {
				context.startActivity(intent);
			}
		}

	}

	/**
	 * WebChromeClient
	 */
	private WebChromeClient webChromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			// The bar stays visible until the load reports 100 and is hidden at that point.
			progressBar.setProgress(progress);
			if (progress == 100) {
				progressBar.setVisibility(View.GONE);
			} else {
				progressBar.setVisibility(View.VISIBLE);
			}
			progressBar.invalidate();
			super.onProgressChanged(view, progress);
		}
	};

	/**
	 * WebViewClient
	 */
	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true in both branches stops the WebView from also handling the link
			// itself; anything openOtherSite does not take is loaded in this same view.
			if (openOtherSite(url)) {
				return true;
			}
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Recorded at load start, so bridge calls are checked against the page that is loading
			// now rather than the one before it.
			currentPageUrl = url;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Ends a pull-down refresh and stamps it with the current time. Then, for app pages
			// only, passes the value of SystemUtils.getMIEI to the page's setyjid.
			if (ptWebview.isPullRefreshing()) {
				String label = TimeUtils.formatDateTime(System
						.currentTimeMillis());
				ptWebview.setLastUpdatedLabel(label);
				ptWebview.onPullDownRefreshComplete();
			}
			if (!isAppPage(url)) {
				return;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl("javascript:setyjid('"
							+ SystemUtils.getMIEI(context) + "');");
				}
			});
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Any load error replaces the page with the bundled no-wifi page, which isAppPage
			// accepts because of its asset prefix.
			webView.setHorizontalScrollBarEnabled(false);
			webView.loadUrl("file:///android_asset/no-wifi.html");
		}
	};

	/**
	 * WebView下载监听
	 */
	private DownloadListener downloadListener = new DownloadListener() {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// The file name is the part after the last slash, so a URL ending "/files/a.apk" gives
			// "a.apk". The size is bytes / 1024 / 1024: 5242880 gives 5 before application.df
			// formats it and "MB" is appended.
			String fileName = url.substring(url.lastIndexOf("/") + 1,
					url.length());
			String movieName = game_name;
			String movieId = game_id;
			String headImgPager = head_icon_url;
			String websiteFlag = issingle;
			String args = "gid=" + game_id + "&from=2";
			String fileSize = application.df
					.format(((float) contentLength) / 1024 / 1024) + "MB";
			DownloadItem d = new DownloadItem();
			d.setDownloadUrl(url);
			d.setFileSize(fileSize);
			d.setSingleGame(websiteFlag);
			d.setMovieName(movieName);
			d.setFilePath(application.DOWNLOAD_PATH + fileName);
			d.setArgs(args);
			d.setMovieId(movieId);
			d.setWebsiteIconUrl(headImgPager);
			d.setMovieHeadImagePath(headImgPager);
			d.setDownloadState(4);
			// With the isNotify preference on, the item goes to DownloadUtils.checkDownload;
			// otherwise a DownloadTask is queued straight away on application.service.
			if (PreferencesUtils.getBoolean(context, "isNotify", false)) {
				DownloadUtils.checkDownload(context, d, movieId);
			} else {
				application.service.execute(new DownloadTask(context, d,
						movieId));
			}
			webView.requestFocusFromTouch();
			SystemUtils.startAnimation(context, image_move, 133.0f,
					headImgPager, animationListener);
		}
	};

	/**
	 * 处理全屏播放
	 */
	class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	/**
	 * Handles full-screen custom views for the video dialog's WebView. It swaps mContentView for
	 * mFullscreenContainer and remembers the requested orientation so it can be restored when the
	 * view is hidden.
	 */
	class MyWebChromeClient extends WebChromeClient {

		private int mOriginalOrientation = 1;
		private CustomViewCallback mCustomViewCallback;

		@Override
		public void onShowCustomView(View view,
				WebChromeClient.CustomViewCallback callback) {
			onShowCustomView(view, this.mOriginalOrientation, callback);
			super.onShowCustomView(view, callback);
		}

		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		@Override
		public void onShowCustomView(View view, int requestedOrientation,
				CustomViewCallback callback) {
			// A second custom view is refused through its callback while one is already shown; on
			// SDKs below 14 nothing is shown.
			if (mCustomView != null) {
				callback.onCustomViewHidden();
			} else {
				if (getPhoneAndroidSDK() >= 14) {
					mFullscreenContainer.addView(view);
					mCustomView = view;
					mCustomViewCallback = callback;
					mOriginalOrientation = getRequestedOrientation();
					mContentView.setVisibility(View.INVISIBLE);
					mFullscreenContainer.setVisibility(View.VISIBLE);
					mFullscreenContainer.bringToFront();
					setRequestedOrientation(mOriginalOrientation);
				}
			}
		}

		@Override
		public void onHideCustomView() {
			// Restores the normal content, detaches the custom view, notifies its callback and
			// reapplies the saved orientation; any exception from the callback is ignored.
			mContentView.setVisibility(View.VISIBLE);
			if (mCustomView != null) {
				mCustomView.setVisibility(View.GONE);
				mFullscreenContainer.removeView(mCustomView);
				mCustomView = null;
				mFullscreenContainer.setVisibility(View.GONE);
				try {
					mCustomViewCallback.onCustomViewHidden();
				} catch (Exception e) {
				}
				setRequestedOrientation(mOriginalOrientation);
			}
		}

	}

	private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface arg0) {
			// Loading an empty document stops playback in the player WebView; landscape is then
			// switched back to portrait.
			mWebView.loadData("", "text/html; charset=UTF-8", null);
			if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each message builds a fresh player layout and dialog, forcing landscape first. The
			// cancel listener is attached after show, and the video URL is loaded last.
			String url = msg.obj.toString();
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			FrameLayout layout = (FrameLayout) inflater.inflate(
					R.layout.layout_flash, null);
			mFullscreenContainer = (FrameLayout) layout
					.findViewById(R.id.fullscreen_custom_content);
			mContentView = (FrameLayout) layout.findViewById(R.id.main_content);
			mWebView = (WebView) layout.findViewById(R.id.webview_player);
			WebSettings webSettings = mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setPluginState(WebSettings.PluginState.ON);
			webSettings.setAllowFileAccess(true);
			webSettings.setLoadWithOverviewMode(true);
			mWebView.setWebChromeClient(new MyWebChromeClient());
			mWebView.setWebViewClient(new MyWebViewClient());
			if (getPhoneAndroidSDK() >= 14) {
				getWindow().setFlags(0x1000000, 0x1000000);
			}
			dialog_video = new Dialog(context,
					android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			dialog_video.setContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			dialog_video.setCanceledOnTouchOutside(false);
			dialog_video.show();
			dialog_video.setOnCancelListener(onCancelListener);
			mWebView.loadUrl(url);
		}
	};

	/**
	 * 下载动画监听
	 */
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// When the flying download icon lands it is hidden, and the download message becomes
			// visible.
			image_move.setVisibility(View.GONE);
			image_move.clearAnimation();
			text_down_message.setVisibility(View.VISIBLE);
		}
	};

	private PullToRefreshBase.OnRefreshListener<WebView> webWiewRefreshListener = new PullToRefreshBase.OnRefreshListener<WebView>() {
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<WebView> refreshView) {
			// Reloads the page currently shown. When there is none, or it is the no-wifi page, the
			// start URL is loaded instead.
			String currentUrl = webView.getUrl();
			// 断网提示页本身无可刷新，这时仍重新加载起始页
			webView.loadUrl(currentUrl == null
					|| currentUrl.equals("file:///android_asset/no-wifi.html") ? url
					: currentUrl);
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<WebView> refreshView) {
		}
	};

}
