/*
 * Shows the logged-in user's message page in a WebView and sends users who are not logged in to
 * WaitingLogin instead. Page script reaches JsObject as "android" to open links in NewsActivity,
 * open a game's detail screen while reporting the click, and learn that it is running inside the
 * app. The back key steps back through WebView history before it closes the screen, but closes at
 * once on the offline page.
 */
package momo.android.setting.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belnetec.mo365.R;

import momo.android.base.BaseActivity;
import momo.android.common.activity.GameDetailActivity;
import momo.android.common.activity.NewsActivity;
import momo.android.common.activity.WaitingLogin;
import momo.android.utils.NetworkUtils;
import momo.android.utils.PreferencesUtils;
import momo.android.utils.SystemUtils;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;

/**
 * 我的消息
 * */
public class MyMessageActivity extends BaseActivity {

	@ViewInject(id = R.id.web_my_message)
	private WebView webView;
	private Context context;
	private JsObject object = new JsObject();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_my_message);
		context = this;
		// Login comes from the "is_login" preference, which defaults to false. When it is false
		// the WebView is never set up, so none of the listeners below are attached.
		if (!PreferencesUtils.getBoolean(context, "is_login", false)) {
			skipPage(WaitingLogin.class);
			finish();
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		} else {
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.setVerticalScrollBarEnabled(false);
			webView.setWebViewClient(webViewClient);
			webView.addJavascriptInterface(object, "android");
			webView.loadUrl("http://m.gamecenter.example/member/messages.html");
		}
	}

	/**
	 * webview 与 js 通讯
	 * */
	public class JsObject {
		/** 开启网络访问 */
		@JavascriptInterface
		public void setAccessNetwork() {
			NetworkUtils.setNetworkMethod(context);
		}

		/** 在webveiw 打开网址 */
		@JavascriptInterface
		public void openWeb(final String detail) {
			// If detail has no second part, reading details[1] throws; the catch turns any such
			// failure into a toast, posted to the UI thread because the bridge runs off it.
			try {
				String[] details = detail.split("\\|");
				Intent intent = new Intent(MyMessageActivity.this,
						NewsActivity.class);
				intent.putExtra("title", details[0]);
				intent.putExtra("url", details[1]);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			} catch (Exception e) {
				runOnUiThread(new Runnable() {
					public void run() {
						toastSomething("您要访问的页面不存在或者已经被删除!");
					}
				});

			}

		}

		@JavascriptInterface
		public void isClient() {
			runOnUiThread(new Runnable() {
				public void run() {
					// The page asks through isClient, and the answer is given by setting
					// App.isAndroidApp to true in the page's own script.
					webView.loadUrl("javascript:App.isAndroidApp=true;");
				}
			});

		}

		/** 点击跳转至相应的游戏详情界面 */
		@JavascriptInterface
		public void skipGame2(String msg) {
			Intent intent = new Intent(MyMessageActivity.this,
					GameDetailActivity.class);
			// msg needs six parts; the first five fill the detail screen's extras, and the sixth
			// is a path that is added to the site origin and POSTed after the screen starts. Only
			// success is logged.
			String[] details = msg.split("\\|");
			intent.putExtra("game", details[0]);
			intent.putExtra("gico", details[1]);
			intent.putExtra("id", details[2]);
			intent.putExtra("position", details[3]);
			intent.putExtra("is_single_game", details[4]);
			startActivity(intent);
			application.finalHttp.post("http://m.gamecenter.example" + details[5],
					new AjaxCallBack<String>() {
						@Override
						public void onSuccess(String t) {
							System.out.println("======访问成功");
							super.onSuccess(t);
						}

					});
		}
	}

	/**
	 * WebViewClient 回调接口
	 * */
	private WebViewClient webViewClient = new WebViewClient() {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (openOtherSite(url)) {
				return true;
			}
			view.loadUrl(url);
			return true;
		}

		/**页面加载结束*/
		public void onPageFinished(WebView view, String url) {
			if (isPortalPage(url)) {
				runOnUiThread(new Runnable() {
					public void run() {
						webView.loadUrl("javascript:setyjid('"
								+ SystemUtils.getMIEI(context) + "');");
					}
				});
			}
		}

		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			webView.setHorizontalScrollBarEnabled(false);
			// 显示没有连接界面
			webView.loadUrl("file:///android_asset/no-wifi.html");
		};
	};

	public void goBackMyMessgae(View view) {
		finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		// On the offline page, back closes the screen instead of going back to the page that
		// failed.
		if (webView.getUrl() != null
				&& webView.getUrl().equals("file:///android_asset/no-wifi.html")) {
			finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
		} else if (webView.canGoBack()) {
			webView.goBack();
		} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
		// History navigation and the offline-page exit both consume the key.
		return true;
	}
}
