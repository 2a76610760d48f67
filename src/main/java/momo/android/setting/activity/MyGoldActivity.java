/*
 * Shows the gold page in a WebView for logged-in users and sends everyone else to WaitingLogin.
 * Page script reaches JsonObject through the interface named android to reload the page or call
 * NetworkUtils.setNetworkMethod, and load errors swap in a bundled offline page.
 */
package momo.android.setting.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belnetec.mo365.R;

import momo.android.base.BaseActivity;
import momo.android.common.activity.WaitingLogin;
import momo.android.utils.NetworkUtils;
import momo.android.utils.PreferencesUtils;

import net.tsz.afinal.annotation.view.ViewInject;

public class MyGoldActivity extends BaseActivity
{
	/**
	 * =============动态变量===============
	 */
	private Context context;

	/**
	 * -------------UI----------------------
	 */

	@ViewInject(id = R.id.web_my_gold)
	private WebView webView;

	/**
	 * -------------方法-------------------
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_mygold);
		this.context = this;

		// When logged out the WebView is never configured; the activity finishes right after
		// starting WaitingLogin.
		if (!PreferencesUtils.getBoolean(context, "is_login", false))
		{
			// 未登陆
			skipPage(WaitingLogin.class);
			this.finish();
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}else {
			// 已登陆
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true) ;
			webSettings.setLoadWithOverviewMode(true);
			webView.setVerticalScrollBarEnabled(false);
			webView.setWebViewClient(webViewClient);
			webView.addJavascriptInterface(object, "android");
			webView.loadUrl("http://m.gamesite.example/member/gold.html");
		}
	}

	/**
	 * @描述:点击返回控件关闭当前页面
	 * @param view
	 */
	public void goBackMyGold(View view)
	{
		this.finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}

	/**
	 * @描述:为WebView添加接口
	 */
	private JsonObject object = new JsonObject();
	
	public class JsonObject
	{
		@JavascriptInterface
		public void reload()
		{
			// Script interface calls arrive off the UI thread, and WebView methods must run on it,
			// so the load is posted there.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					webView.loadUrl("http://m.gamesite.example/member/gold.html");
				}
			});
		}
		
		@JavascriptInterface
		public void setAccessNetwork(){
			NetworkUtils.setNetworkMethod(context);
		}
	}
	
	

	/**
	 * @描述:这个方法用来返回
	 * @param keyCode
	 * @param event
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first back event closes the page; the WebView's own history is not walked back.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			this.finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			return true;
		} else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	private WebViewClient webViewClient = new WebViewClient()
	{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// URLs that openOtherSite accepts are consumed; every other URL loads in this same
			// WebView.
			if (openOtherSite(url))
				return true;
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// On a reported load error the view shows the bundled no-wifi.html asset instead of
			// the failed page.
			webView.setHorizontalScrollBarEnabled(false);
			webView.loadUrl("file:///android_asset/no-wifi.html");
		}
	};

}
