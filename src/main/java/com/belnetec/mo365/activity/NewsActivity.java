/*
 * Hosts a pull-to-refresh web page and connects it to native features. The page calls methods on
 * JsObject, registered as "android", to show a game download bar, share, pick and upload a photo,
 * open other screens or log out. The activity calls back into page JavaScript with appHave,
 * Game.Down, editor.appbackimg and Dgt.openShare. The fields gameId, gameName, iconUrl, webUrl and
 * gameSize are set by getDownloadInfo and then read by the download listener, the handler, the
 * progress receiver and the button listener, so the page must call getDownloadInfo before those
 * run. An optional floating view is added to the window manager by createView, shown on resume,
 * hidden on pause and removed on back or close.
 */
package com.belnetec.mo365.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.belnetec.mo365.R;
import com.belnetec.mo365.base.MyApplication;
import com.belnetec.mo365.base.MyBaseActivity;
import com.belnetec.mo365.bean.Constant;
import com.belnetec.mo365.bean.ShareContent;
import com.belnetec.mo365.download.DownloadInfo;
import com.belnetec.mo365.download.ui.DownloadIndexActivity;
import com.belnetec.mo365.floatwindow.FloatView2;
import com.belnetec.mo365.mygame.ui.GameIndexActivity;
import com.belnetec.mo365.playvideo.PlayVideoActivity;
import com.belnetec.mo365.setting.SettingActivity;
import com.belnetec.mo365.share.SharePlatformUtils;
import com.belnetec.mo365.share.ShareUtills;
import com.belnetec.mo365.utils.DownloadUtils;
import com.belnetec.mo365.utils.NetworkUtils;
import com.belnetec.mo365.utils.PreferencesUtils;
import com.belnetec.mo365.utils.StringUtils;
import com.belnetec.mo365.utils.SystemUtils;
import com.belnetec.mo365.view.PullToRefreshBase;
import com.belnetec.mo365.view.PullToRefreshWebView;
import com.belnetec.mo365.view.RoundedImageView;

import java.io.File;

public class NewsActivity extends MyBaseActivity
{
	@ViewInject(R.id.back)
	private ImageView back;
	@ViewInject(R.id.progressbar_1)
	private ProgressBar progressBar;
	@ViewInject(R.id.web_detail)
	private PullToRefreshWebView ptWebview;
	@ViewInject(R.id.title)
	private RelativeLayout relative_top;
	@ViewInject(R.id.text_title)
	private TextView text_title;
	@ViewInject(R.id.share)
	private ImageView share;

	@ViewInject(R.id.relative_bottom)
	private RelativeLayout relative_bottom;
	@ViewInject(R.id.relative_detail)
	private RelativeLayout relative_detail;
	@ViewInject(R.id.image_detail)
	private RoundedImageView image_detail;
	@ViewInject(R.id.image_detail_down)
	private ImageView image_detail_down;
	@ViewInject(R.id.image_detail_down_text)
	private TextView image_detail_down_text;
	@ViewInject(R.id.text_detail_name)
	private TextView text_detail_name;
	@ViewInject(R.id.text_detail_size)
	private TextView text_detail_size;
	@ViewInject(R.id.image_move)
	private ImageView image_move;
	/**
	 * The WebView inside ptWebview, assigned in setupViews; it is null before that, so the clients
	 * and receivers that use it rely on onCreate having run setupViews.
	 */
	private WebView webView;
	/**
	 * The single bridge instance, passed to configWebView and registered under the name "android"
	 * so page scripts can call its annotated methods.
	 */
	private JsObject object = new JsObject();
	private ProgressDialog progressDialog = null;
	/**
	 * Stays null until the page calls shareNews, shareBbs, shareMall or sharegl; openShare uses it
	 * to choose between the plain and the dynamic share dialog.
	 */
	private ShareContent shareContent = null;
	private Activity mAppContext;
	private String mUrl = null;
	private String mTitle = null;
	private Intent intent = null;
	/**
	 * Gates downProgressReceive: the download button sets it to false on pause, so later progress
	 * broadcasts stop overwriting the button until a start or resume sets it back to true.
	 */
	private boolean isDownload = true;
	private int padding = 20;
	private int statusBarHeight = 0;
	/**
	 * Set by showFloatWindow. While it is true, getDownloadInfo leaves the bottom bar hidden and
	 * new downloads pass image_move and floatView2 to DownloadUtils.
	 */
	private boolean isShowFloatWindow = false;
	private String gameName;
	private String iconUrl;
	private String gameId;
	private String gameSize;
	private String webUrl;
	/**
	 * Set by the page's isPublish call; while it is true, the back key closes the page editor
	 * instead of leaving the screen.
	 */
	private boolean isPublish = false;
	private FloatView2 floatView2;
	/**
	 * Start position of the floating view, written by createView and used for its window layout
	 * params.
	 */
	public static int x;
	public static int y;
	private int float_view_height;
	/**
	 * One-shot flag, so createView runs only once even if the page calls showFloatWindow
	 * repeatedly.
	 */
	private boolean isFloatWindow = true;
	private ButtonOnTouchListener listener = new ButtonOnTouchListener();
	private DownloadListener downloadListener = new DownloadListener()
	{
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
		{
			// Builds the task from the download URL plus the game fields last set by
			// getDownloadInfo; contentLength is converted with StringUtils.obtainGameSize.
			DownloadInfo downloadInfo = new DownloadInfo(url, StringUtils.obtainFileName(url), StringUtils.obtainTarget(url), gameId, gameName,
					StringUtils.obtainGameSize(contentLength), iconUrl, webUrl);
			float x;
			float y;
			if (floatView2 != null)
			{
				float fx = floatView2.getX();
				float fy = floatView2.getY();
				// Offsets are measured from the screen centre. Example: on a 1080x1920 screen with
				// the float view at (20, 1700), x = 20 - 540 = -520 and y = 1700 - 960 = 740.
				x = fx - application.SCREEN_WIDTH / 2;
				y = fy - application.SCREEN_HEIGHT / 2;
			}
			else
			{
				// With no float view, the point falls back to the bottom-left corner relative to
				// the centre, for example (-540, 960) on a 1080x1920 screen.
				x = -application.SCREEN_WIDTH / 2;
				y = application.SCREEN_HEIGHT / 2;
			}
			try
			{
				// The views and offsets are passed only when the float window is in use; otherwise
				// nulls and zeros go to DownloadUtils.
				if (isShowFloatWindow)
					DownloadUtils.addNewDownloadTask(mAppContext, downloadInfo, image_move, floatView2, x, y);
				else
					DownloadUtils.addNewDownloadTask(mAppContext, downloadInfo, null, null, 0, 0);
			} catch (DbException e)
			{
				LogUtils.e("DOWNLOAD_ERROE", e);
			}
			// The button switches to the pause state even when the DbException above was only
			// logged.
			image_detail_down.setImageResource(R.drawable.pause);
			image_detail_down_text.setText("开始下载");
		}
	};
	private WebViewClient webViewClient = new WebViewClient()
	{
		/*
		 * (non-Javadoc)
		 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// openOtherSite from the base activity gets the first chance at the URL. Otherwise the
			// URL loads in this same view, and returning true stops the WebView from handling it a
			// second time.
			if (openOtherSite(url))
				return true;
			view.loadUrl(url);
			return true;
		}

		/*
		 * 断网或者网络连接超时
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// Any load error replaces the content with the bundled offline page.
			view.loadUrl("file:///android_asset/no-wifi.html");
		}

		/*
		 * (non-Javadoc)
		 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public void onPageFinished(WebView view, String url)
		{

			// Completes the refresh only when a pull gesture started this load, and stamps the
			// header label with the current time.
			if (ptWebview != null && ptWebview.isPullRefreshing())
			{
				String text = SystemUtils.formatDateTime(System.currentTimeMillis());
				ptWebview.setLastUpdatedLabel(text);
				ptWebview.onPullDownRefreshComplete();
			}
			// After every finished page, the local games info is pushed into the page's
			// MO365.App.appHave as a single-quoted string literal.
			webView.loadUrl("javascript:MO365.App.appHave('" + getLocalGamesInfo() + "');");
		}
	};
	private WebChromeClient webChromeClient = new WebChromeClient()
	{
		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			// The bar is hidden at 100 and shown for any other value; super is called only when
			// the bar exists.
			if (progressBar != null)
			{
				progressBar.setProgress(newProgress);
				if (newProgress == 100)
					progressBar.setVisibility(View.GONE);
				else
					progressBar.setVisibility(View.VISIBLE);
				progressBar.invalidate();
				super.onProgressChanged(view, newProgress);
			}
		}
	};
	private PullToRefreshBase.OnRefreshListener<WebView> webWiewRefreshListener = new PullToRefreshBase.OnRefreshListener<WebView>()
	{
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<WebView> refreshView)
		{
			// Reloads the current URL rather than mUrl, so a refresh keeps any in-page navigation.
			String url = webView.getUrl();
			webView.loadUrl(url);
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<WebView> refreshView)
		{
		}
	};
	/**
	 * Driven by getDownloadInfo through sendEmptyMessage(0); the message content is ignored. It
	 * reads the download manager's state for the current gameId and sets the bottom button to
	 * match.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				HttpHandler.State state = downloadManager.getState(gameId);
				switch (state)
				{
				case WAITING:
					image_detail_down.setImageResource(R.drawable.download);
					image_detail_down_text.setText("下载");
					break;
				case STARTED:
				case LOADING:
					image_detail_down.setImageResource(R.drawable.pause);
					break;
				case FAILURE:
				case CANCELLED:
					image_detail_down.setImageResource(R.drawable.goon);
					// For a failed or cancelled task, the label shows the stored download
					// percentage instead of a word.
					image_detail_down_text.setText(downloadManager.getDownloadPercent(gameId));
					break;
				case SUCCESS:
					image_detail_down.setImageResource(R.drawable.install);
					image_detail_down_text.setText("安装");
					break;
				default:
					// For the default state, if the game is already installed, the button becomes
					// a launch button. Its new listener replaces OnDownloadControllerListener
					// until downProgressReceive sets that listener back.
					if (localGameManager.hasGame(gameId))
					{
						image_detail_down.setImageResource(R.drawable.start);
						image_detail_down_text.setText("启动");
						image_detail_down.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								PackageManager packageManager = mAppContext.getPackageManager();
								String pName = localGameManager.getPName(gameId);
								Intent intent = packageManager.getLaunchIntentForPackage(pName);
								mAppContext.startActivity(intent);
							}
						});
					}
					break;
				}
			} catch (DbException e)
			{
				LogUtils.e(e.getMessage(), e);
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_news_details);
		mAppContext = this;
		ViewUtils.inject(mAppContext);
		intent = getIntent();
		// Both extras come from the starter, and openWeb in this class is one of them. A URL that
		// does not start with "http" is treated as a site path and prefixed with the site root.
		mTitle = intent.getStringExtra("M_TITLE");
		mUrl = intent.getStringExtra("M_URL");
		if (!mUrl.startsWith("http"))
			mUrl = "http://m.gamesite.example".concat(intent.getStringExtra("M_URL"));
		// Only the presence of the "abc" extra matters; its value is never read.
		if (intent.hasExtra("abc"))
		{
			share.setVisibility(View.GONE);
		}
		// ViewUtils.inject must run before this, because setupViews uses the injected views.
		setupViews();
		IntentFilter intentFilter = new IntentFilter("NEWS_ACTIVITY_ACTION");
		// downProgressReceive listens for download progress. loginReceiver listens for
		// "MAIN_ACTIVITY_ACTION", the same action exitLogin broadcasts, so it also hears logouts
		// sent from this page.
		registerAppReceiver(downProgressReceive, intentFilter);
		IntentFilter filter = new IntentFilter();
		filter.addAction("MAIN_ACTIVITY_ACTION");
		registerAppReceiver(loginReceiver, filter);
	}

	public void setupViews()
	{
		text_title.setText(mTitle);
		// The bottom download bar stays hidden until the page supplies game details through
		// getDownloadInfo.
		relative_bottom.setVisibility(View.GONE);
		image_detail_down.setOnClickListener(OnDownloadControllerListener);
		// The dialog is created and cancelled at once, and kept so that uploadPic can show it
		// again when an upload starts.
		progressDialog = ProgressDialog.show(mAppContext, "", "正在上传,请稍等...");
		progressDialog.setCanceledOnTouchOutside(true);
		if (progressDialog.isShowing())
		{
			progressDialog.cancel();
		}
		ptWebview.setOnRefreshListener(webWiewRefreshListener);
		webView = ptWebview.getRefreshableView();

		// The WebView is configured before the bridge and the clients are attached, and loading
		// starts only after all of them are set.
		configWebView(webView, object);
		webView.addJavascriptInterface(object, "android");
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);
		webView.setDownloadListener(downloadListener);
		webView.loadUrl(mUrl);
	}

	@OnClick(R.id.relative_detail)
	private void skipGameDetail(View view)
	{
		// Uses the gameName and webUrl set by getDownloadInfo; both are null if the page never
		// called it.
		Intent intent = new Intent(mAppContext, GameDetailActivity.class);
		intent.putExtra("M_TITLE", gameName);
		intent.putExtra("M_URL", webUrl);
		startActivity(intent);
	}

	@OnClick(R.id.share)
	private void openShare(View view)
	{
		// Without page-supplied content, the generic dialog is shown. Otherwise the dynamic dialog
		// gets shareHandler, which can send MSG_SHARE_DYNAMIC back to this activity.
		if (shareContent == null)
			ShareUtills.showShareDialog(mAppContext);
		else
		{
			ShareUtills.showShareDialogWithDynamic(mAppContext, shareContent, shareHandler);
		}
	}

	@Override
	protected void onResume()
	{
		if (floatView2 != null)
		{
			floatView2.setVisibility(View.VISIBLE);
			// The float icon reflects whether the download manager holds any entries: a count of 0
			// gives _float_1, and anything else gives _float_2.
			if (downloadManager.getDownloadInfoListCount() == 0)
			{
				floatView2.setImageResource(R.drawable._float_1);
			}
			else
			{
				floatView2.setImageResource(R.drawable._float_2);
			}
		}
		super.onResume();
	}

	public void openPhotos()
	{
		// Clears the flag that the page's notRefresh call sets, before leaving for the image
		// picker with request code 1.
		Constant.NOT_REFRESH = false;
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only an OK result with data is handled. The content URI is turned into a file path
		// through the MediaStore DATA column; a null cursor, an empty cursor or a missing column
		// ends quietly without an upload.
		if (resultCode == RESULT_OK)
		{
			if (data != null)
			{
				Uri selectedImage = data.getData();
				String[] filePathColumns = { MediaStore.Images.Media.DATA };
				Cursor c = getContentResolver().query(selectedImage, filePathColumns, null, null, null);
				if (c == null)
					return;
				boolean found = c.moveToFirst();
				int columnIndex = c.getColumnIndex(filePathColumns[0]);
				String picturePath = found && columnIndex >= 0 ? c.getString(columnIndex) : null;
				c.close();
				if (picturePath != null)
					uploadPic(picturePath);
			}
		}
	}

	/**
	 * Posts the file as the multipart field "attaches" through the shared HTTP utility, and shows
	 * progressDialog from onStart until a result arrives.
	 */
	protected void uploadPic(String picPath)
	{
		RequestParams params = new RequestParams();
		File picFile = new File(picPath);
		params.addBodyParameter("attaches", picFile);
		application.httpUtils.send(HttpRequest.HttpMethod.POST, "http://m.gamesite.example/forum/post.php?action=post_upload", params, new RequestCallBack<String>()
		{
			@Override
			public void onStart()
			{
				progressDialog.show();
				super.onStart();
			}

			@Override
			public void onFailure(HttpException error, String msg)
			{
				// A network failure only closes the dialog; no message is shown.
				progressDialog.cancel();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo)
			{
				// FAIL or URL
				String[] ss = responseInfo.result.split("\\|");
				// The reply has the form "status|payload". For example, "1|<image url>" passes the
				// URL to editor.appbackimg and toasts success, while "0|reason" toasts the reason.
				// Any other status changes nothing, and the dialog stays until it is touched
				// outside.
				if (ss[0].equals("0"))
				{
					toastSomething("上传失败:" + ss[1], Toast.LENGTH_SHORT);
					progressDialog.cancel();
				}
				else
				{
					if (ss[0].equals("1"))
					{
						webView.loadUrl("javascript:editor.appbackimg('" + ss[1] + "')");
						progressDialog.cancel();
						toastSomething("上传成功", Toast.LENGTH_SHORT);
					}
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean b = true;
		// Keys other than back go straight to the default handling.
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, event);
		// For this one title, back walks the WebView history and finishes only when there is no
		// history left.
		if (mTitle.equals("在线小游戏"))
		{
			if (webView.canGoBack())
				webView.goBack();
			else
				finish();
		}
		else
		{
			// While the page editor is open, back asks the page to close both the post and the
			// reply editor and consumes the key.
			if (isPublish)
			{
				webView.loadUrl("javascript:MO365.Editor.closepost();");
				webView.loadUrl("javascript:MO365.Editor.closereplay();");
				isPublish = false;
			}
			else
			{
				// The float view belongs to the window manager, not to this layout, so it is
				// removed before the default back handling; otherwise it would stay on screen.
				if (floatView2 != null)
				{
					application.wm.removeView(floatView2);
					floatView2 = null;
				}
				b = super.onKeyDown(keyCode, event);
			}
		}
		return b;
	}

	@Override
	protected void onDestroy()
	{
		// Unregisters the two receivers registered in onCreate.
		unregisterReceiver(downProgressReceive);
		unregisterReceiver(loginReceiver);
		super.onDestroy();
	}

	@OnClick(R.id.back)
	public void close(View view)
	{
		// Same as the back key for the special title. Otherwise it ignores the editor state,
		// removes the float view and always finishes.
		if (mTitle.equals("在线小游戏"))
		{
			if (webView.canGoBack())
			{
				webView.goBack();
			}
			else
				finish();
		}
		else
		{
			if (floatView2 != null)
			{
				application.wm.removeView(floatView2);
				floatView2.setVisibility(View.GONE);
				floatView2 = null;
			}
			finish();
		}
	}

	@Override
	protected void onPause()
	{
		// Hides the float view without removing it, so onResume can show it again.
		if (floatView2 != null)
			floatView2.setVisibility(View.GONE);
		super.onPause();
	}

	/**
	 * Methods called by page scripts through the "android" name. Bridge calls arrive off the UI
	 * thread, which is why the methods that touch views post their work with runOnUiThread.
	 */
	public class JsObject
	{
		@JavascriptInterface
		public void getDownloadInfo(String msg)
		{
			// Expects the form "name|icon|id|size|path". For example,
			// "Foo|<icon>|123|45M|/game/123" sets gameId to "123" and webUrl to the site root plus
			// "/game/123". The fields are assigned on the bridge thread before the UI work is
			// posted.
			String[] details = msg.split("\\|");
			gameName = details[0];
			iconUrl = details[1];
			gameId = details[2];
			gameSize = details[3];
			webUrl = "http://m.gamesite.example".concat(details[4]);
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (!isShowFloatWindow)
					{
						relative_bottom.setVisibility(View.VISIBLE);
						// A size of "0" or the preview label means there is no download: the
						// button's listener is removed and the label shows that nothing can be
						// downloaded.
						if (gameSize.equals("0") || gameSize.equals("新游预告"))
						{
							text_detail_name.setText(gameName);
							text_detail_size.setText("游戏大小：暂无大小");
							image_detail_down_text.setText("暂无下载");
							image_detail_down.setOnClickListener(null);
							application.imageLoader.displayImage(iconUrl, image_detail);
						}
						else
						{
						// Normalises the size text: "45M " becomes "45MB", while "45MB" is only
						// trimmed.
						if (gameSize.contains("MB"))
							gameSize = gameSize.trim();
						else
							gameSize = gameSize.trim().replace("M", "MB");
						// Asks the handler to read the download state for this gameId and set the
						// button to match.
						handler.sendEmptyMessage(0);
						text_detail_name.setText(gameName);
						text_detail_size.setText("游戏大小：".concat(gameSize));
						application.imageLoader.displayImage(iconUrl, image_detail);
						}
					}
				}
			});
		}

		@JavascriptInterface
		public void reload()
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Reloads the URL the screen was opened with, not the page currently shown.
					webView.loadUrl(mUrl);
				}
			});
		}

		@JavascriptInterface
		public void showFloatWindow()
		{
			// The flag is set at once on the bridge thread, so later downloads use the float path
			// even before the view exists.
			isShowFloatWindow = true;
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (isFloatWindow)
					{
						createView();
						isFloatWindow = false;
					}
				}
			});
		}

		@JavascriptInterface
		public void playVideo(String url)
		{
			Intent intent = new Intent(mAppContext, PlayVideoActivity.class);
			intent.putExtra("M_URL", url);
			startActivity(intent);
		}

		@JavascriptInterface
		public void setAccessNetwork()
		{
			NetworkUtils.setNetworkMethod(mAppContext);
		}

		@JavascriptInterface
		public void mydown()
		{
			Intent intent = new Intent(mAppContext, DownloadIndexActivity.class);
			startActivity(intent);
		}

		@JavascriptInterface
		public void mygame()
		{
			Intent intent = new Intent(mAppContext, GameIndexActivity.class);
			startActivity(intent);
		}

		@JavascriptInterface
		public void setting()
		{
			Intent intent = new Intent(mAppContext, SettingActivity.class);
			startActivity(intent);
		}

		@JavascriptInterface
		public void notRefresh()
		{
			// Sets the global flag that openPhotos clears.
			Constant.NOT_REFRESH = true;
		}

		@JavascriptInterface
		public void waitingLogin(String msg)
		{
			skipPage(WaitingLogin.class);
		}

		@JavascriptInterface
		public void showIME()
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					ptWebview.setFocusable(true);
					ptWebview.setFocusableInTouchMode(true);
					ptWebview.requestFocus();
					InputMethodManager inputManager = (InputMethodManager) mAppContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(ptWebview, 0);
				}
			});
		}

		@JavascriptInterface
		public void refresh()
		{
			application.isrefresh = true;
		}

		@JavascriptInterface
		public void openWeb(String detail)
		{
			// Expects "title|url". isGameDetailPage chooses the target screen, and a new instance
			// of this activity prefixes a relative URL in its own onCreate.
			String[] details = detail.split("\\|");
			Intent intent = new Intent();
			if (isGameDetailPage(details[1]))
			{
				intent.setClass(mAppContext, GameDetailActivity.class);
			}
			else
				intent.setClass(mAppContext, NewsActivity.class);
			intent.putExtra("M_TITLE", details[0]);
			intent.putExtra("M_URL", details[1]);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}

		@JavascriptInterface
		public void setDoubleClick()
		{
			// Double-tap-to-top on the title bar starts working only after the page calls this.
			relative_top.setOnTouchListener(listener);
		}

		@JavascriptInterface
		public void openPhoto()
		{
			openPhotos();
		}

		@JavascriptInterface
		public void copyText(String content)
		{
			SystemUtils.copyTextToClip(mAppContext, content);
		}

		@JavascriptInterface
		public void shareNews(String msg)
		{
			// Expects "title|url|image". The stored text joins the title and URL, and openShare
			// later uses this content.
			ShareUtills.SHARE_NEWS = true;
			shareContent = new ShareContent();
			String[] content = msg.split("\\|");
			shareContent.text = content[0] + " " + content[1];
			shareContent.url = content[1];
			shareContent.image_url = content[2];
		}

		@JavascriptInterface
		public void shareInvite(String msg)
		{
			ShareUtills.showShareDialog(mAppContext);
		}

		@JavascriptInterface
		public void shareBbs(String msg)
		{
			ShareUtills.SHARE_NEWS = true;
			shareContent = new ShareContent();
			String[] content = msg.split("\\|");
			// Same as shareNews except for the two-space separator in the text.
			shareContent.text = content[0] + "  " + content[1];
			shareContent.url = content[1];
			shareContent.image_url = content[2];
		}

		@JavascriptInterface
		public void shareMall(String msg)
		{
			ShareUtills.SHARE_NEWS = true;
			shareContent = new ShareContent();
			String[] content = msg.split("\\|");
			shareContent.text = content[0] + "  " + content[1];
			shareContent.url = content[1];
			shareContent.image_url = content[2];
		}
		@JavascriptInterface
		public void commitFinished(){
			// Closes the screen with the reverse slide animation after a toast.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
						toastSomething("提交成功", Toast.LENGTH_SHORT);
						finish();
						overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
				}
			});
		}
		@JavascriptInterface
		public void sharegl(String msg)
		{
			// Unlike the other share setters, this one leaves ShareUtills.SHARE_NEWS unchanged.
			shareContent = new ShareContent();
			String[] content = msg.split("\\|");
			shareContent.text = content[0] + "  " + content[1];
			shareContent.url = content[1];
			shareContent.image_url = content[2];
		}

		@JavascriptInterface
		public void shareToWeixin(String msg)
		{
			// Builds a local ShareContent that leaves the field untouched, starts ShareSDK on each
			// call and shares the title-only text to WeChat Moments.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					ShareSDK.initSDK(mAppContext);
					ShareUtills.SHARE_NEWS = true;
					String[] content = msg.split("\\|");
					ShareContent shareContent = new ShareContent();
					shareContent.text = content[0];
					shareContent.url = content[1];
					shareContent.image_url = content[2];
					SharePlatformUtils.shareToWechatMoments(mAppContext, shareContent, null);
				}
			});
		}

		@JavascriptInterface
		public void shareToQzone(String msg)
		{
			// Same as shareToWeixin, but it sends the content to QZone.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					ShareSDK.initSDK(mAppContext);
					ShareUtills.SHARE_NEWS = true;
					String[] content = msg.split("\\|");
					ShareContent shareContent = new ShareContent();
					shareContent.text = content[0];
					shareContent.url = content[1];
					shareContent.image_url = content[2];
					SharePlatformUtils.shareToQZone(mAppContext, shareContent, null);
				}
			});
		}

		@JavascriptInterface
		public void isPublish()
		{
			isPublish = true;
		}

		@JavascriptInterface
		public void runGame(String packageName)
		{
			PackageManager packageManager = mAppContext.getPackageManager();
			Intent intent = packageManager.getLaunchIntentForPackage(packageName);
			// the package may not be installed
			if (intent != null)
				mAppContext.startActivity(intent);
		}

		@JavascriptInterface
		public void exitLogin()
		{
			// Logout first ends any valid QQ sessions. It then broadcasts a JavaScript logout for
			// the receivers, clears the stored user preferences, stops push notifications and
			// closes this screen.
			if (application.mTencent != null && application.mTencent.isSessionValid()) // 退出QQ
				application.mTencent.logout(getApplicationContext());
			if (application.mQQAuth != null && application.mQQAuth.isSessionValid()) // 退出QQ
				application.mQQAuth.logout(getApplicationContext());
			Intent intent = new Intent("MAIN_ACTIVITY_ACTION");
			intent.putExtra("KEY_LOGIN_STATE_TARGET", "javascript:Member.Logout()");
			sendBroadcast(intent);
			PreferencesUtils.putString(mAppContext, "user_id", null);
			PreferencesUtils.putString(mAppContext, "user_name", null);
			PreferencesUtils.putString(mAppContext, "user_grade", null);
			PreferencesUtils.putString(mAppContext, "user_icon", null);
			PreferencesUtils.putBoolean(mAppContext, "is_login", false);
			JPushInterface.clearAllNotifications(getApplicationContext());
			JPushInterface.stopPush(getApplicationContext());
			toastSomething("您已经退出登录", Toast.LENGTH_SHORT);
			finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
		}

	}

	private void createView()
	{
		// Builds the floating icon, which opens the download list when clicked.
		floatView2 = new FloatView2(mAppContext);
		floatView2.setImageResource(R.drawable._float_1);
		floatView2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(mAppContext, DownloadIndexActivity.class));
			}
		});
		statusBarHeight = SystemUtils.getStatusBarHeight(mAppContext);
		// Measuring with UNSPECIFIED gives the view's natural height before it is attached.
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		floatView2.measure(w, h);
		float_view_height = floatView2.getMeasuredHeight();
		x = padding;
		// Places the view at the bottom-left corner. Example: with a 1920 screen height, a 120
		// view height and a 60 status bar, y = 1920 - 120 - 60 - 20 = 1720, and x = 20.
		y = application.SCREEN_HEIGHT - float_view_height - statusBarHeight - padding;
		WindowManager.LayoutParams windowManagerParams = MyApplication.getInstance().getWindowParams();// 得到WindowManager.LayoutParams()对象
		windowManagerParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		windowManagerParams.format = PixelFormat.RGBA_8888;
		// Not focusable and not touch-modal, so key input and touches outside the icon still reach
		// the activity beneath it.
		windowManagerParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		windowManagerParams.gravity = Gravity.LEFT | Gravity.TOP;
		windowManagerParams.x = x;
		windowManagerParams.y = y;
		windowManagerParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		windowManagerParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		application.wm.addView(floatView2, windowManagerParams);// 创建View

	}

	/**
	 * Reads the extras "gameid", "state" and "progress". Broadcasts are ignored while isDownload
	 * is false.
	 */
	private BroadcastReceiver downProgressReceive = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent != null && isDownload)
			{
				if (intent.getStringExtra("gameid").equals(gameId))
				{
					// Only LOADING and SUCCESS for the current game change the button; any other
					// state leaves it as it is.
					if (intent.getStringExtra("state").equals(HttpHandler.State.LOADING.name()))
					{
						image_detail_down_text.setText(intent.getStringExtra("progress"));
						image_detail_down.setImageResource(R.drawable.pause);
					}
					else
					{
						if (intent.getStringExtra("state").equals(HttpHandler.State.SUCCESS.name()))
						{
							image_detail_down_text.setText("安装");
							image_detail_down.setImageResource(R.drawable.install);
						}
					}
				}
				// Runs for every accepted broadcast and puts back the download controller
				// listener, replacing the launch listener that the handler may have set.
				image_detail_down.setOnClickListener(OnDownloadControllerListener);
			}
		}
	};
	/**
	 * Routes a click on the bottom button by the stored download state of gameId, and updates the
	 * icon and the isDownload gate to match.
	 */
	private View.OnClickListener OnDownloadControllerListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			DownloadInfo downloadInfo;
			try
			{
				downloadInfo = downloadManager.getDownloadInfo(gameId);
				HttpHandler.State state = downloadManager.getState(gameId);
				switch (state)
				{
				case WAITING:
					// In the waiting state, the page is asked to start the download. gameId is
					// inserted without quotes, so the page evaluates it as a JavaScript
					// expression.
					webView.loadUrl("javascript:MO365.Game.Down(" + gameId + ");");
					image_detail_down.setImageResource(R.drawable.pause);
					isDownload = true;
					break;
				case STARTED:
				case LOADING:
					downloadManager.stopDownload(downloadInfo);
					image_detail_down.setImageResource(R.drawable.goon);
					// Pausing turns off progress updates, so a late LOADING broadcast cannot
					// switch the icon back to pause.
					isDownload = false;
					break;
				case FAILURE:
				case CANCELLED:
					downloadManager.resumeDownload(downloadManager.getDownloadInfo(gameId), null);
					image_detail_down.setImageResource(R.drawable.pause);
					isDownload = true;
					break;
				case SUCCESS:
					downloadManager.installApk(gameId);
					break;
				default:
					break;
				}
			} catch (DbException e)
			{
				LogUtils.e(e.getMessage(), e);
			}
		}
	};
	private Handler shareHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Only the dynamic-share message is handled: the page opens its share panel for the
			// current URL with 0 as the second argument.
			if (msg.what == MSG_SHARE_DYNAMIC)
				webView.loadUrl("javascript:MO365.Dgt.openShare('" + webView.getUrl() + "',0);");
		}
	};
	/**
	 * Detects a double tap on ACTION_DOWN events using the outer count, firstClick and lastClick
	 * fields. It returns false so the touch still goes on to other handlers.
	 */
	private class ButtonOnTouchListener implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				// A first tap older than 500 ms is dropped. For example, taps at 1000 and 1700
				// reset the count, so the second tap becomes a new first tap at 1700.
				if (firstClick != 0 && System.currentTimeMillis() - firstClick > 500)
				{
					count = 0;
				}
				count++;
				if (count == 1)
				{
					firstClick = System.currentTimeMillis();
				}
				else if (count == 2)
				{
					// Taps at 1000 and 1300 give a gap of 300, which is under 500, so the page
					// scrolls to the top. Either way, the detector is then reset.
					lastClick = System.currentTimeMillis();
					// 两次点击小于500ms 也就是连续点击
					if (lastClick - firstClick < 500)
					{
						webView.scrollTo(0, 0);
					}
					clear();
				}
			}
			return false;
		}

		private void clear()
		{
			count = 0;
			firstClick = 0;
			lastClick = 0;
		}
	}

	/**
	 * Runs the URL carried in the broadcast, usually a JavaScript call, and reloads the page 600
	 * ms later so it reflects the new login state.
	 */
	protected BroadcastReceiver loginReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent != null)
			{
				if (intent.hasExtra("KEY_LOGIN_STATE_TARGET"))
				{
					String url = intent.getStringExtra("KEY_LOGIN_STATE_TARGET");
					webView.loadUrl(url);
					new Handler().postDelayed(new Runnable()
					{

						@Override
						public void run()
						{
							webView.reload();
						}
					}, 600);

				}
			}
		}
	};
	/**
	 * State of the double-tap detector, shared only with ButtonOnTouchListener.
	 */
	private int count = 0;
	private long firstClick = 0;
	private long lastClick = 0;

}
