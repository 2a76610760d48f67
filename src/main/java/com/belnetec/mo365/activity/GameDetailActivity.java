/*
 * Shows a game's web page in a pull-to-refresh WebView and drives a native bottom bar from it: a
 * download/update/launch button, favorite, forum and share. The page calls into the activity
 * through JsObject, and the activity answers by loading "javascript:" URLs into the same WebView.
 * getDownloadInfo fills gameName, iconUrl, gameId, gameSize and webUrl. The download button,
 * handler, download listener, broadcast receivers and share handler all read those fields later,
 * so they act on whichever game the page reported last. Receivers registered in onCreate are
 * unregistered in onDestroy.
 */
package com.belnetec.mo365.activity;

import static com.lidroid.xutils.http.client.HttpRequest.HttpMethod.POST;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.belnetec.mo365.R;
import com.belnetec.mo365.base.MyBaseActivity;
import com.belnetec.mo365.bean.Constant;
import com.belnetec.mo365.bean.ShareContent;
import com.belnetec.mo365.download.DownloadInfo;
import com.belnetec.mo365.mygame.UpdateGameInfo;
import com.belnetec.mo365.playvideo.PlayVideoActivity;
import com.belnetec.mo365.share.ShareUtills;
import com.belnetec.mo365.utils.DownloadUtils;
import com.belnetec.mo365.utils.NetworkUtils;
import com.belnetec.mo365.utils.StringUtils;
import com.belnetec.mo365.utils.SystemUtils;
import com.belnetec.mo365.view.ImageTextButton;
import com.belnetec.mo365.view.PullToRefreshBase;
import com.belnetec.mo365.view.PullToRefreshWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * downloadManager, localGameManager, updateGameManager, application, MSG_SHARE_* and helpers such
 * as isLogin, toastSomething, configWebView and openOtherSite are not declared here and come from
 * MyBaseActivity.
 */
public class GameDetailActivity extends MyBaseActivity {

	@ViewInject(R.id.text_title)
	private TextView text_title;

	@ViewInject(R.id.back)
	private ImageView back;

	@ViewInject(R.id.share)
	private ImageView share;

	// 下载
	@ViewInject(R.id.download_text)
	private TextView download_text;
	@ViewInject(R.id.progressBar_1)
	private ProgressBar progressBar;

	@ViewInject(R.id.favorites)
	private ImageTextButton favorites;
	@ViewInject(R.id.bbs)
	private ImageTextButton bbs;

	@ViewInject(R.id.relative_bottom_details)
	private RelativeLayout relative_bottom_details;

	/** The UI of the Web Element **/
	@ViewInject(R.id.web_games_detail)
	private PullToRefreshWebView ptWebView;

	/**
	 * The inner view of ptWebView, assigned in setupViews; every loadUrl call in this class goes
	 * through it.
	 */
	private WebView webView;

	/**
	 * Bridge object handed to configWebView. JavascriptInterface methods are called off the UI
	 * thread, which is why the methods that touch views post their work with runOnUiThread.
	 */
	private JsObject object = new JsObject();

	private ShareContent shareContent = null;

	/**
	 * These start from the launching intent's extras and are overwritten by
	 * JsObject.getDownloadInfo; gameId, iconUrl and gameSize are set only there.
	 */
	private String gameName;
	private String iconUrl;
	private String gameId;
	private String gameSize;
	private String webUrl;

	/**
	 * Keeps the launching intent; the forum button puts new extras into this same object and
	 * starts it again.
	 */
	private Intent intent = null;

	/**
	 * Set when the page reports that its editor is open; the back key closes the editor instead of
	 * leaving while it is true.
	 */
	private boolean isPublish = false;
	private ProgressDialog progressDialog = null;

	private Activity mAppContext;
	/** A bbs menu is clicked **/
	private OnClickListener onBbsClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// On event pages (URL containing "/act/20") the forum opens in a new instance of this
			// activity; otherwise it loads in place. With gameId "42" the path is
			// "/bbs/forum-42-0-1.html".
			if (webView.getUrl().contains("/act/20")) {
				intent.putExtra("M_TITLE", gameName);
				intent.putExtra("M_URL", "http://m.gamesite.example".concat("/bbs/forum-" + gameId + "-0-1.html"));
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			} else {
				webView.loadUrl("http://m.gamesite.example".concat("/bbs/forum-" + gameId + "-0-1.html"));
			}
		}
	};

	/** work with webview to add JavaScript to the View **/
	private WebViewClient webViewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// openOtherSite gets the first look at every link; true means it was handled elsewhere
			// and the WebView must not load it.
			if (openOtherSite(url))
				return true;
			view.loadUrl(url);

			/** reset the bbs button when leaving the forum **/
			if (!url.contains("bbs")) {
				bbs.setImageResource(R.drawable.bbs);
				bbs.setText("社区");
				bbs.setOnClickListener(onBbsClickListener);
			}

			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Any load error replaces the page with the bundled offline page.
			view.loadUrl("file:///android_asset/no-wifi.html");
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Ends the pull animation and stamps the current time only when a pull started this
			// load.
			if (ptWebView != null && ptWebView.isPullRefreshing()) {
				String label = SystemUtils.formatDateTime(System.currentTimeMillis());
				ptWebView.setLastUpdatedLabel(label);
				ptWebView.onPullDownRefreshComplete();
			}
			// After every finished page the list of locally installed games is pushed to the page
			// so it can mark them.
			webView.loadUrl("javascript:MO365.App.appHave('" + getLocalGamesInfo() + "');");
		}
	};

	private DownloadListener downloadListener = new DownloadListener() {

		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
				long contentLength) {

			// Downloads started by the page become a DownloadInfo tagged with the game fields from
			// the last getDownloadInfo call. File name, target and display size are derived from
			// the URL and contentLength. A failure to store the task is only logged.
			DownloadInfo downloadInfo = new DownloadInfo(url, StringUtils.obtainFileName(url), StringUtils.obtainTarget(url),
					gameId, gameName, StringUtils.obtainGameSize(contentLength), iconUrl, webUrl);
			try {
				DownloadUtils.addNewDownloadTask(mAppContext, downloadInfo, null, null, 0, 0);
			} catch (DbException e) {
				LogUtils.e("DOWNLOAD_ERROE", e);
			}
		}
	};

	// 刷新
	private PullToRefreshBase.OnRefreshListener<WebView> webWiewRefreshListener = new PullToRefreshBase.OnRefreshListener<WebView>() {
		// Both callbacks are empty; the pull state is ended in onPageFinished.
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<WebView> refreshView) {
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<WebView> refreshView) {
		}
	};

	/**
	 * The message content is ignored. It is sent once the page reports a downloadable game and
	 * brings the button in line with any stored download for gameId. A failed or cancelled
	 * download shows "继续(percent)" and its progress, a finished one shows the install label; other
	 * states keep "下载".
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				HttpHandler.State mState = downloadManager.getState(gameId);
				switch (mState) {
				case FAILURE:
				case CANCELLED:
					download_text.setText("继续(" + downloadManager.getDownloadPercent(gameId) + ")");
					progressBar.setProgress(downloadManager.getCurrentProgress(gameId));

					break;
				case SUCCESS:
					download_text.setText("安装");
					download_text.setBackgroundColor(Color.parseColor("#ff5a3a"));
					break;
				default:
					break;
				}
			} catch (DbException e) {
				LogUtils.e(e.getMessage(), e);
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: the layout must exist before injection, and setupViews uses the
		// injected views before the extras are read and the page loads.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_games_detail);

		mAppContext = GameDetailActivity.this;

		ViewUtils.inject(mAppContext);

		setupViews();

		intent = getIntent();

		gameName = intent.getStringExtra("M_TITLE");

		webUrl = intent.getStringExtra("M_URL");
		// A relative M_URL is prefixed with the site host, so "/game/42.html" becomes host plus
		// "/game/42.html"; anything starting with "http" is used as it is.
		if (!webUrl.startsWith("http")) {
			webUrl = "http://m.gamesite.example".concat(intent.getStringExtra("M_URL"));
		}

		text_title.setText(gameName);
		webView.loadUrl(webUrl);

		// On event pages the favorite button becomes a game button that opens a new instance of
		// this activity with the same title and URL.
		if (webUrl.contains("/act/20")) {
			favorites.setImageResource(R.drawable.game);
			favorites.setText("游戏");
			favorites.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mAppContext, GameDetailActivity.class);
					intent.putExtra("M_TITLE", gameName);
					intent.putExtra("M_URL", webUrl);
					startActivity(intent);
				}
			});
		}

		// Download progress broadcasts; both receivers are removed again in onDestroy.
		IntentFilter intentFilter = new IntentFilter("NEWS_ACTIVITY_ACTION");
		registerAppReceiver(downProgressReceive, intentFilter);

		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("MAIN_ACTIVITY_ACTION");
		registerAppReceiver(loginReceiver, mFilter);
	}

	@SuppressWarnings("deprecation")
	public void setupViews() {

		ptWebView.setOnRefreshListener(webWiewRefreshListener);
		webView = ptWebView.getRefreshableView();
		// configWebView is given the bridge object; the client and download listener are set after
		// it.
		configWebView(webView, object);
		webView.setWebViewClient(webViewClient);
		webView.setDownloadListener(downloadListener);

		relative_bottom_details.setBackgroundColor(Color.parseColor("#222222"));
		bbs.setImageResource(R.drawable.bbs);
		bbs.setText("社区");

		favorites.setImageResource(R.drawable.favorites_1);
		favorites.setText("喜欢");

		download_text.setOnClickListener(onDownloadListener);
		progressBar.setMax(100);

		bbs.setOnClickListener(onBbsClickListener);

		// The dialog is created and cancelled at once so that uploadPic can show the same instance
		// when an upload starts.
		progressDialog = ProgressDialog.show(mAppContext, "", "正在上传,请稍等...");
		progressDialog.setCanceledOnTouchOutside(true);
		if (progressDialog.isShowing()) {
			progressDialog.cancel();
		}
	}

	@OnClick(R.id.favorites)
	public void favorites(View v) {
		if (isLogin()) {
			// Does nothing here when isLogin returns false. The toggle reads the button's favorite
			// flag, which only the page's favorite callback sets; this method changes the icon and
			// tells the page, and the flag follows when the page calls back.
			if (!favorites.getFavorites()) {
				webView.loadUrl("javascript:MO365.Game.Favorite(" + gameId + ");");
				favorites.setImageResource(R.drawable.favorites_2);
				toastSomething("喜欢成功", Toast.LENGTH_SHORT);
			} else {
				favorites.setImageResource(R.drawable.favorites_1);
				webView.loadUrl("javascript:MO365.Game.disFavorite(" + gameId + ");");
				toastSomething("取消喜欢", Toast.LENGTH_SHORT);
			}
		}

	}

	/** Reloads the website **/
	@JavascriptInterface
	public void reload() {
		// Loads webUrl, which getDownloadInfo may have replaced since onCreate.
		webView.loadUrl(webUrl);
	}

	@OnClick(R.id.back)
	public void back(View v) {
		// 判断接着运行的activity是否存在，存在就直接销毁，不存在就去新建
		if (isExist()) {
			this.finish();
		} else {
			Intent intent = new Intent(mAppContext, MainActivity.class);
			startActivity(intent);
			this.finish();
		}
	}

	/** share menu is clicked **/
	@OnClick(R.id.share)
	public void share(View v) {
		// Without share content from the page (shareGifts or shareGame) the plain dialog is shown;
		// otherwise the dynamic dialog reports the user's choice to shareHandler.
		if (shareContent == null) {
			ShareUtills.showShareDialog(mAppContext);
		} else {
			ShareUtills.showShareDialogWithDynamic(mAppContext, shareContent, shareHandler);
		}
	}

	private Handler shareHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Each share choice is forwarded to the page: the game share with gameId, the dynamic
			// share with the current URL.
			switch (msg.what) {
			case MSG_SHARE_GAME:
				System.out.println("=================MSG_SHARE_GAME");
				webView.loadUrl("javascript:MO365.Dgt.shareGame('" + gameId + "');");
				break;
			case MSG_SHARE_DYNAMIC:
				System.out.println("=================MSG_SHARE_DYNAMIC");
				webView.loadUrl("javascript:MO365.Dgt.openShare('" + webView.getUrl() + "',1);");
				break;
			default:
				break;
			}
		}
	};

	/** JavaScript interface of the web page **/
	public class JsObject {
		@SuppressWarnings("unused")
		@JavascriptInterface
		public void getDownloadInfo(String msg) {
			// msg is "name|icon|id|size|path". For "Foo|i.png|42|35M|/game/42.html", gameId
			// becomes "42" and webUrl becomes host plus "/game/42.html". The fields are written on
			// the bridge thread, and only the view work is posted.
			final String[] details = msg.split("\\|");
			gameName = details[0];
			iconUrl = details[1];
			gameId = details[2];
			gameSize = details[3];
			webUrl = "http://m.gamesite.example".concat(details[4]);

			GameDetailActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// For an installed game the button turns orange, then the update record
					// decides. Loading or cancelled shows "更新中" with no click action; any other
					// update state offers an update; no record offers launching the package.
					if (localGameManager.hasGame(gameId)) {
						download_text.setBackgroundColor(Color.parseColor("#ffa200"));
						try {
							final UpdateGameInfo updateGameInfo = updateGameManager.getUpdateInfo(gameId);

							if (updateGameInfo != null) {
								if (updateGameInfo.getState() == HttpHandler.State.LOADING
										|| updateGameInfo.getState() == HttpHandler.State.CANCELLED) {
									download_text.setText("更新中");
									download_text.setOnClickListener(null);
								} else {
									download_text.setText("更新");
									download_text.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											try {
												DownloadUtils.startUpdateDownloadTask(mAppContext, updateGameInfo);
												toastSomething("开始更新", Toast.LENGTH_SHORT);
												download_text.setText("更新中");
												download_text.setOnClickListener(null);
											} catch (DbException e) {
												LogUtils.e(e.getMessage(), e);
											}
										}
									});
								}
							} else {
								download_text.setText("启动");
								download_text.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										PackageManager packageManager = mAppContext.getPackageManager();
										String pName = localGameManager.getPName(gameId);
										Intent intent = packageManager.getLaunchIntentForPackage(pName);
										mAppContext.startActivity(intent);
									}
								});
							}
						} catch (DbException e) {
							LogUtils.e(e.getMessage(), e);
						}

					} else {
						// For a game that is not installed, a missing, zero or placeholder size
						// disables the button in grey. Otherwise the size is normalised, so "35M"
						// becomes "35MB" and "35MB" is only trimmed, and the handler syncs any
						// stored download.
						if (gameSize == null || gameSize.equals("0") || gameSize.equals("新游预告")
								|| gameSize.equals("暂无数据") || gameSize.equals("未知")) {
							download_text.setText("暂无下载");
							download_text.setBackgroundColor(Color.parseColor("#777777"));
							download_text.setOnClickListener(null);
						} else {
							if (gameSize.contains("MB")) {
								gameSize = gameSize.trim();
							} else {
								gameSize = gameSize.trim().replace("M", "MB");
							}
							download_text.setText("下载");
							handler.sendEmptyMessage(0);
						}
					}
				}
			});
		}

		@JavascriptInterface
		public void runGame(String packageName) {
		}

		@JavascriptInterface
		public void isPublish() {
			// Marks the page editor as open for onKeyDown.
			isPublish = true;
		}

		@JavascriptInterface
		public void playVideo(String url) {
			Intent intent = new Intent(mAppContext, PlayVideoActivity.class);
			intent.putExtra("M_URL", url);
			startActivity(intent);
		}

		// 复制
		@JavascriptInterface
		public void copyText(String content) {
			SystemUtils.copyTextToClip(mAppContext, content);
		}

		@JavascriptInterface
		public void setAccessNetwork() {
			NetworkUtils.setNetworkMethod(mAppContext);
		}

		@JavascriptInterface
		public void openPhoto() {
			openPhotos();
		}

		@JavascriptInterface
		public void openForum() {
			// Turns the forum button into a post button that opens the page editor;
			// shouldOverrideUrlLoading turns it back.
			GameDetailActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					bbs.setImageResource(R.drawable.fatie);
					bbs.setText("发帖");
					bbs.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							webView.loadUrl("javascript:MO365.Editor.open();");
						}
					});
				}
			});
		}

		// 等待授权
		@JavascriptInterface
		public void waitingLogin(String msg) {
			skipPage(WaitingLogin.class);
		}

		// 分享礼包
		@JavascriptInterface
		public void shareGifts(String msg) {
			shareContent = new ShareContent();
			// msg is "text|url|image"; the share text is the first part, two spaces, then the URL.
			String[] content = msg.split("\\|");
			shareContent.text = content[0] + "  " + content[1];
			shareContent.url = content[1];
			shareContent.image_url = content[2];
		}

		@JavascriptInterface
		public void openWeb(String detail) {
			// detail is "title|url"; isGameDetailPage chooses between this activity and
			// NewsActivity for the new screen.
			String[] details = detail.split("\\|");
			Intent intent = new Intent();

			if (isGameDetailPage(details[1])) {
				intent.setClass(mAppContext, GameDetailActivity.class);
			} else {
				intent.setClass(mAppContext, NewsActivity.class);
			}

			intent.putExtra("M_TITLE", details[0]);
			intent.putExtra("M_URL", details[1]);
			startActivity(intent);
			GameDetailActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}

		// 显示游戏截图
		@JavascriptInterface
		public void showGameImg(String index, String[] url) {

			// The array is copied into a list because the intent extra takes an ArrayList; index
			// is passed on as a string.
			ArrayList<String> list = new ArrayList<String>();
			list.clear();

			for (String string : url) {
				list.add(string);
			}

			Intent mIntent = new Intent(mAppContext, ImageBrowserActivity.class);
			mIntent.putExtra("index", index);
			mIntent.putStringArrayListExtra("list", list);

			startActivity(mIntent);
		}

		@JavascriptInterface
		public void favorite(final String s) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// "0" means not a favorite and any other value means a favorite; both the icon
					// and the button's flag are updated.
					if (s.equals("0")) {
						favorites.setImageResource(R.drawable.favorites_1);
						favorites.setFavorites(false);
					} else {
						favorites.setImageResource(R.drawable.favorites_2);
						favorites.setFavorites(true);
					}
				}
			});
		}

		@JavascriptInterface
		public void notRefresh() {
			// NOT_REFRESH is shared static state; finish() resets it to false.
			Constant.NOT_REFRESH = true;
		}

		// 分享游戏
		@JavascriptInterface
		public void shareGame(String msg) {
			LogUtils.i("====ShareGame");
			// msg is "name|url|image|link"; the name and link are put into the fixed share
			// sentence.
			String[] content = msg.split("\\|");
			shareContent = new ShareContent();
			shareContent.text = "好游戏当然要分享，我刚在@乐玩盒子  下载了" + content[0] + "，游戏画面清晰，可玩性强，还在等什么？赶快来下载吧! 详见: " + content[3];
			shareContent.url = content[1];
			shareContent.image_url = content[2];
		}

		// 读取本地游戏
		@JavascriptInterface
		public void getLocalGames() {
			GameDetailActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Answers the page's request by calling its setids function with the local
					// game info on the UI thread.
					webView.loadUrl("javascript:setids('" + getLocalGamesInfo() + "');");
				}
			});
		}
	}

	private View.OnClickListener onDownloadListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// Acts on the stored state for gameId. Waiting asks the page to start the
				// download, which reaches downloadListener, and shows "暂停(0.0%)". Started or
				// loading stops and shows the percent; failed or cancelled resumes; finished
				// installs. Database errors are only logged.
				DownloadInfo downloadInfo = downloadManager.getDownloadInfo(gameId);
				HttpHandler.State mState = downloadManager.getState(gameId);
				switch (mState) {

				case WAITING:
					webView.loadUrl("javascript:MO365.Game.Down(" + gameId + ");");
					download_text.setText("暂停(0.0" + "%)");

					break;

				case STARTED:
				case LOADING:
					// download start
					downloadManager.stopDownload(downloadInfo);
					download_text.setText("继续(" + downloadManager.getDownloadPercent(gameId) + ")");
					break;

				case FAILURE:
				case CANCELLED:
					// download cancel
					DownloadInfo mDownloadInfo = downloadManager.getDownloadInfo(gameId);

					downloadManager.resumeDownload(mDownloadInfo, null);

					download_text.setText("暂停(" + downloadManager.getDownloadPercent(gameId) + ")");
					break;

				case SUCCESS:
					// download sucess
					downloadManager.installApk(gameId);
					break;
				default:
				}
			} catch (DbException e) {
				LogUtils.e(e.getMessage(), e);
			}

		}
	};

	private BroadcastReceiver downProgressReceive = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {

				if (intent != null) {
					// Broadcasts for other games are ignored. LOADING shows the progress extra on
					// the label and the stored progress on the bar; SUCCESS switches to the
					// install label. Other states change nothing.
					if (intent.getStringExtra("gameid").equals(gameId)) {
						if (intent.getStringExtra("state").equals(HttpHandler.State.LOADING.name())) {
							download_text.setText("暂停(" + intent.getStringExtra("progress") + ")");

							progressBar.setMax(100);
							progressBar.setProgress(downloadManager.getCurrentProgress(gameId));

						} else if (intent.getStringExtra("state").equals(HttpHandler.State.SUCCESS.name())) {
							download_text.setText("安装");
							download_text.setBackgroundColor(Color.parseColor("#ff5a3a"));
						}
					}
				}
			} catch (DbException e) {
				LogUtils.e(e.getMessage(), e);
			}
		}
	};

	@Override
	protected void onResume() {
		// The shared refresh flag is consumed here, so the page reloads once per flag set.
		if (application.isrefresh) {
			webView.reload();
			application.isrefresh = false;
		}
		super.onResume();
	}

	protected void openPhotos() {
		Intent i = new Intent();
		i.setType("image/*");
		i.setAction(Intent.ACTION_GET_CONTENT);
		// Request code 1, although onActivityResult does not check the code.
		startActivityForResult(i, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picked content URI is resolved to a file path through MediaStore's DATA column. With
		// no row or no such column nothing is uploaded, and the cursor is closed before the upload
		// starts.
		if (resultCode == RESULT_OK && null != data) {

			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			if (cursor == null)
				return;
			boolean found = cursor.moveToFirst();

			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String picturePath = found && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
			cursor.close();

			if (picturePath != null)
				uploadPic(picturePath);
		}
	}

	protected void uploadPic(String picPath) {
		RequestParams params = new RequestParams();
		File pic = new File(picPath);

		// The file is sent as the multipart field "attaches"; the dialog shows from onStart until
		// a failure or a known reply.
		params.addBodyParameter("attaches", pic);
		application.httpUtils.send(POST, "http://m.gamesite.example/forum/post.php?action=post_upload", params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						progressDialog.show();
						super.onStart();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						progressDialog.cancel();
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						// The reply is "status|payload". "0" shows the payload as the error. "1"
						// passes the payload to the page editor's appbackimg.
						final String[] backMsg = arg0.result.split("\\|");

						if (backMsg[0].equals("0")) {
							toastSomething("上传失败:" + backMsg[1], Toast.LENGTH_SHORT);
							progressDialog.cancel();
						} else if (backMsg[0].equals("1")) {
							webView.loadUrl("javascript:editor.appbackimg('" + backMsg[1] + "')");
							progressDialog.cancel();
							toastSomething("上传成功", Toast.LENGTH_SHORT);
						}
					}

				});
	}

	@Override
	public void finish() {
		// Resets the shared NOT_REFRESH flag on every finish, including the one from the back
		// button.
		Constant.NOT_REFRESH = false;
		super.finish();
	}

	/**
	 * True only if MainActivity resolves and is the base activity of one of the ten most recent
	 * running tasks.
	 */
	public boolean isExist() {
		boolean result = false;
		Intent intent = new Intent(mAppContext, MainActivity.class);

		ComponentName cmpName = intent.resolveActivity(getPackageManager());
		if (cmpName != null) { // 说明系统中存在这个activity
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(10); // 获取最近的10个任务的信息

			for (ActivityManager.RunningTaskInfo taskInfo : taskInfoList) {
				if (taskInfo.baseActivity.equals(cmpName)) { // 找到即返回
					result = true;
					break;
				}
			}
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, event);
		// Back first closes an open page editor and consumes the key. Otherwise, when no main task
		// exists, MainActivity is started and this screen finishes before the default back
		// handling.
		if (isPublish) {
			webView.loadUrl("javascript:MO365.Editor.close();");
			isPublish = false;
			return true;
		}

		if (isExist()) {
			return super.onKeyDown(keyCode, event);
		} else {
			Intent intent = new Intent(mAppContext, MainActivity.class);
			startActivity(intent);
			finish();
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		// Matches the two registrations made in onCreate.
		unregisterReceiver(downProgressReceive);
		unregisterReceiver(loginReceiver);
		super.onDestroy();
	}

	protected BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if (intent.hasExtra("KEY_LOGIN_STATE_TARGET")) {

					String url = intent.getStringExtra("KEY_LOGIN_STATE_TARGET");
					// A login broadcast with a target URL loads that URL, then reloads the current
					// page 600 ms later.
					webView.loadUrl(url);

					new Handler().postDelayed(new Runnable() {
						public void run() {
							webView.reload();
						}
					}, 600);

				}
			}
		};
	};

}
