/*
 * Logs the user in through QQ and stores the resulting profile in preferences. When SSO is
 * supported, the first listener checks the QQAuth session and requests the QQ profile. The second
 * listener saves the values and posts them to the member login endpoint, and the HTTP callback
 * stores the server reply and broadcasts a JavaScript call. Without SSO, a WebView loads the web
 * OAuth page, and page script calls back into JsObject instead. Both paths set the stored user_id
 * as the JPush alias, may open the member centre when application.isUser is set, then clear that
 * flag and finish.
 */
package com.belnetec.mo365.setting;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.belnetec.mo365.R;
import com.belnetec.mo365.activity.NewsActivity;
import com.belnetec.mo365.base.MyBaseActivity;
import com.belnetec.mo365.utils.PreferencesUtils;
import com.belnetec.mo365.utils.SystemUtils;
import com.belnetec.mo365.view.ProgressWheel;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends MyBaseActivity {

	protected JsObject object = new JsObject(); // 实例化本地方法接口对象
	protected Context context;
	protected String appId;
	protected UserInfo userInfo;
	/**
	 * Comma-separated permission scope passed to mTencent.login; it is used only on the SSO path.
	 */
	protected String SCOPE = "get_simple_userinfo,add_topic";
	@ViewInject(R.id.share)
	protected ImageView share;
	@ViewInject(R.id.text_title)
	protected TextView text_title;
	@ViewInject(R.id.web_login)
	protected WebView webView;
	@ViewInject(R.id.back)
	private ImageView imageView;
	@ViewInject(R.id.pw_spinner)
	protected ProgressWheel progressWheel;

	/**
	 * Keeps page navigation inside the WebView. A URL whose host does not end in .qq.com is first
	 * passed to openOtherSite, and it is loaded here only when that returns false. Hosts under
	 * .qq.com always load in the view. String.valueOf turns a null host into the text null, so
	 * endsWith cannot throw.
	 */
	private WebViewClient webViewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// QQ 的登录页也在这里打开，门户的授权页要经过它再回来
			if (!String.valueOf(Uri.parse(url).getHost()).endsWith(".qq.com") && openOtherSite(url))
				return true;
			view.loadUrl(url);
			return true;
		}
	};

	private IUiListener iUiListener = new IUiListener() {

		@Override
		public void onError(UiError arg0) {
			
		}

		@Override
		public void onComplete(Object obj) {
			// Returns silently if the QQAuth session is absent or invalid, so the spinner is never
			// shown and the screen stays open.
			if (null == application.mQQAuth || !application.mQQAuth.isSessionValid()) {
				return;
			}

			// Fetches the profile with the QQAuth token; the result arrives in iUiListener2, and
			// the spinner runs until the server answers.
			userInfo = new UserInfo(context, application.mQQAuth.getQQToken());
			userInfo.getUserInfo(iUiListener2);
			progressWheel.setVisibility(View.VISIBLE);
			progressWheel.spin();
		}

		@Override
		public void onCancel() {
			
		}

	};

	private IUiListener iUiListener2 = new IUiListener() {

		@Override
		public void onError(UiError arg0) {
			
		}

		@Override
		public void onComplete(Object obj) {
			try {
				// obj is the profile JSON from getUserInfo; optString gives an empty string for a
				// missing nickname or avatar rather than throwing.
				JSONObject jsonObject = new JSONObject(obj.toString());
				RequestParams params = new RequestParams();
				
				params.addBodyParameter("nid", application.mTencent.getOpenId());
				
				params.addBodyParameter("acode",application.mTencent.getAccessToken());
				
				params.addBodyParameter("mname",jsonObject.optString("nickname"));
				
				params.addBodyParameter("mavatar",jsonObject.optString("figureurl_qq_2"));
				
				params.addBodyParameter("phoneid",HWID);
				// Builds the same five values as a JavaScript argument list with each value in
				// single quotes, e.g. 'id','token','name','avatar','hwid'.
				StringBuilder sb = new StringBuilder();
				sb.append("'").append(application.mTencent.getOpenId()).append("',");
				
				sb.append("'").append(application.mTencent.getAccessToken()).append("',");
				
				sb.append("'").append(jsonObject.optString("nickname")).append("',");
				
				sb.append("'").append(jsonObject.optString("figureurl_qq_2")).append("',");
				
				sb.append("'").append(HWID).append("'");
				
				// Kept under userdata so the success callback can build the loginWithApp call
				// after the request returns.
				PreferencesUtils.putString(context, "userdata",sb.toString());
				
				application.httpUtils.send(POST,
						"http://m.sample-site.example/member/post.php?action=post_applogin",
						params, requestCallBack);
			} catch (JSONException e) {
				LogUtils.e(e.getMessage(), e);
			}
		}

		@Override
		public void onCancel() {
			
		}

	};

	private RequestCallBack<String> requestCallBack = new RequestCallBack<String>() {

		@Override
		public void onFailure(HttpException arg0, String arg1) {
			// Any network failure shows a toast and closes the login screen.
			toastSomething("登录失败!", Toast.LENGTH_SHORT);
			LoginActivity.this.finish();
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			String jsonString = responseInfo.result;
			progressWheel.stopSpinning();
			progressWheel.setVisibility(View.GONE);
			toastSomething("登陆成功", Toast.LENGTH_SHORT);
			// Must run before setAlias below, which reads user_id back from preferences.
			SaveUserInfo(jsonString);
			
			// Wraps the saved list, e.g. 'a','b','c','d','e', into
			// javascript:App.loginWithApp('a','b','c','d','e'); and sends it in the
			// KEY_LOGIN_STATE_TARGET extra of the MAIN_ACTIVITY_ACTION broadcast.
			String data = PreferencesUtils.getString(context, "userdata", "");
			final Intent intent = new Intent("MAIN_ACTIVITY_ACTION");
			StringBuilder sb = new StringBuilder();
			sb.append("javascript:App.loginWithApp(");
			sb.append(data).append(");");
			intent.putExtra("KEY_LOGIN_STATE_TARGET",sb.toString());
			sendBroadcast(intent);
			
			// init runs before setAlias, and the alias is the user_id just saved from the server
			// reply.
			JPushInterface.init(getApplicationContext());
			JPushInterface.setAlias(getApplicationContext(),PreferencesUtils.getString(application, "user_id"), null);
			
			// isUser is read once and then always cleared, so the member-centre page opens only
			// for the login that set the flag.
			if(application.isUser){
				
				final Intent intent2 = new Intent(LoginActivity.this,NewsActivity.class);
				intent2.putExtra("M_TITLE", "个人中心");
				intent2.putExtra("M_URL", "http://m.sample-site.example".concat("/member/"));
				startActivity(intent2);
			}
			application.isUser =false;
			LoginActivity.this.finish();
			// Slides out in reverse of the in_from_right/out_to_left pair used when the SSO login
			// started.
			LoginActivity.this.overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_login);
		ViewUtils.inject(this);
		context = this;
		share.setVisibility(View.GONE);
		text_title.setText("登录账号");
		appId = SystemUtils.getFromAssets(context, "AppId");
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LoginActivity.this.finish();
			}
		});

		// The Tencent and QQAuth instances are kept on the application, created once with the
		// AppId read from assets, and reused by later logins.
		if (null == application.mTencent)
			application.mTencent = Tencent.createInstance(appId, context);

		if (null == application.mQQAuth)
			application.mQQAuth = QQAuth.createInstance(appId, context);

		// The SSO path hands control to iUiListener. Otherwise the web OAuth page runs in the
		// WebView and ends in JsObject.getUserInfo or onFailed.
		if (application.mTencent.isSupportSSOLogin(this)) {
			application.mTencent.login(this, SCOPE, iUiListener);
			this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		} else {
			webView.getSettings().setJavaScriptEnabled(true);// 允许webview运行javascript
			// Page script reaches JsObject under the name android; only its @JavascriptInterface
			// methods are callable.
			webView.addJavascriptInterface(object, "android");// 将javascript本地方法注册到网络页面，让网络页面可以使用javascript
			webView.setWebViewClient(webViewClient);
			String url = "http://m.sample-site.example".concat("/app/qq2.1/oauth/index.php")
					.concat("?_callback=android");
			webView.loadUrl(url);
		}
		// Only sets the speed; the wheel becomes visible and spins once the QQ session is
		// confirmed.
		progressWheel.setSpinSpeed(10);
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen at once, without the slide-out animation used after a successful
		// login.
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, event);
		finish();
		return true;
	}

	/**
	 * 本地代码接口，Javascript可以调用该方法
	 */
	public class JsObject {

		/**
		 * Web-flow counterpart of SaveUserInfo plus the success callback. It is called from page
		 * script on the WebView bridge thread. It stores the four values and sends an empty
		 * KEY_LOGIN_STATE_TARGET, since no app login argument list exists on this path. It then
		 * follows the same alias, isUser and finish steps.
		 */
		@JavascriptInterface
		public void getUserInfo(final String user_id, final String user_name, final String user_level,
				final String user_ico) throws UnsupportedEncodingException {
			PreferencesUtils.putString(context, "user_id", user_id);
			PreferencesUtils.putString(context,"user_name", user_name);
			PreferencesUtils.putString(context, "user_grade", user_level);
			PreferencesUtils.putString(context, "user_icon", user_ico);
			PreferencesUtils.putBoolean(context, "is_login", true);
			
			
			final Intent intent = new Intent("MAIN_ACTIVITY_ACTION");
			intent.putExtra("KEY_LOGIN_STATE_TARGET","");
			sendBroadcast(intent);
			
			JPushInterface.init(getApplicationContext());
			JPushInterface.setAlias(getApplicationContext(),PreferencesUtils.getString(application, "user_id"), null);
			
			if(application.isUser){
				
				final Intent intent2 = new Intent(LoginActivity.this,NewsActivity.class);
				intent2.putExtra("M_TITLE", "个人中心");
				intent2.putExtra("M_URL", "http://m.sample-site.example".concat("/member/"));
				startActivity(intent2);
			}
			application.isUser =false;
			LoginActivity.this.finish();
			LoginActivity.this.overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
		}

		@JavascriptInterface
		public void onFailed() {
			toastSomething("登录失败!", Toast.LENGTH_SHORT);
			// 失败，告诉用户重新打开
			LoginActivity.this.finish();
		}

	}

	/**
	 * 保存用户信息的方法
	 * 
	 * @param jsonString
	 *            网络返回用户信息的json字符串
	 */
	public void SaveUserInfo(String jsonString) {

		// The reply is URL-decoded before parsing. The keys are renamed on storage, user_level to
		// user_grade and user_ico to user_icon. On a parse failure the error is only logged and
		// is_login is left unchanged.
		try {
			JSONObject jsonObject = new JSONObject(URLDecoder.decode(jsonString));
			PreferencesUtils.putString(context, "user_id", jsonObject.optString("user_id"));
			PreferencesUtils.putString(context,"user_name", jsonObject.optString("user_name"));
			PreferencesUtils.putString(context,"user_grade", jsonObject.optString("user_level"));
			PreferencesUtils.putString(context,"user_icon", jsonObject.optString("user_ico"));
			PreferencesUtils.putBoolean(context, "is_login", true);
			
		} catch (JSONException e) {
			LogUtils.e(e.getMessage(), e);
		}
	}

}
