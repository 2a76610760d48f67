/*
 * Shows the logged-in user's editable profile page in a WebView and sends users who are not logged
 * in to WaitingLogin. A chrome client moves the progress bar with page loading. After saving, the
 * page's script calls commitFinished, which shows a toast and closes the screen. The back key
 * works as on the message screen: it closes at once on the offline page, and otherwise steps back
 * through history before it exits.
 */
package momo.android.setting.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.belnetec.mo365.R;

import momo.android.base.BaseActivity;
import momo.android.common.activity.WaitingLogin;
import momo.android.utils.NetworkUtils;
import momo.android.utils.PreferencesUtils;
import momo.android.utils.SystemUtils;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 我的资料
 * */
public class PersonalInfo extends BaseActivity {
	@ViewInject(id = R.id.progressbar_1)
	private ProgressBar progressBar;
	@ViewInject(id = R.id.webview_personal)
	private WebView webView;
	private Context context;
	private JsObject object = new JsObject();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_personal_info);
		context = this;
		// When "is_login" is false or missing, the activity finishes before the WebView or its
		// clients are configured.
		if (!PreferencesUtils.getBoolean(context, "is_login", false)) {
			skipPage(WaitingLogin.class);
			finish();
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		} else {
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.setVerticalScrollBarEnabled(false);
			webView.setWebViewClient(webViewClient);
			webView.setWebChromeClient(webChromeClient);
			webView.addJavascriptInterface(object, "android");
			webView.loadUrl("http://m.gamecenter.example/member/profile.html");
		}
	}

	private WebChromeClient webChromeClient = new WebChromeClient() {
		public void onProgressChanged(WebView view, int newProgress) {
			// 滚动条对应进度显示
			progressBar.setProgress(newProgress);
			// At 100 the bar is hidden; any lower value shows it again, so it reappears for each
			// new load.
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
	 * WebViewClient 回调接口
	 * */
	private WebViewClient webViewClient = new WebViewClient() {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// URLs that openOtherSite handles go elsewhere; all others stay in this WebView, and
			// returning true stops default handling.
			if (openOtherSite(url)) {
				return true;
			}
			view.loadUrl(url);
			return true;
		}

		public void onPageFinished(WebView view, String url) {
			// Pages accepted by isPortalPage are given the SystemUtils.getMIEI value through
			// setyjid, on the UI thread.
			if (isPortalPage(url)) {
				runOnUiThread(new Runnable() {
					public void run() {
						webView.loadUrl("javascript:setyjid('"
								+ SystemUtils.getMIEI(context) + "');");
					}
				});
			}

		};

		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Any load error shows the bundled offline page, which onKeyDown checks for so that
			// back leaves directly.
			webView.setHorizontalScrollBarEnabled(false);
			// 显示没有连接界面
			webView.loadUrl("file:///android_asset/no-wifi.html");
		};
	};

	public void goBackPersonal(View view) {
		finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		// getUrl is checked for null before it is compared with the offline asset address.
		if (webView.getUrl() != null
				&& webView.getUrl().equals("file:///android_asset/no-wifi.html")) {
			finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
		} else if (webView.canGoBack()) {
			webView.goBack();
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			return true;
		} else {

			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * WebView 注册js回调接口
	 * */
	public class JsObject {

		@JavascriptInterface
		public void setAccessNetwork() {
			NetworkUtils.setNetworkMethod(context);
		}

		@JavascriptInterface
		public void isClient() {
			runOnUiThread(new Runnable() {
				public void run() {
					webView.loadUrl("javascript:App.isAndroidApp=true;");

				}
			});

		}

		@JavascriptInterface
		public void commitFinished() {
			// Called on the bridge thread; the toast, finish and animation are posted to the UI
			// thread, so the screen closes only after the page reports a successful save.
			runOnUiThread(new Runnable() {
				public void run() {
					toastSomething("修改成功");
					finish();
					overridePendingTransition(R.anim.out_to_right,
							R.anim.in_from_left);
				}
			});

		}
	}
}
