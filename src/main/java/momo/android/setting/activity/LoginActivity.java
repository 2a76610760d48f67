/*
 * Logs the user in through the QQ SDK and saves the account under the same preference keys
 * MyAccountActivity reads. When the device supports SSO, onCreate starts the SDK login;
 * iUiListener then requests the profile, iUiListener2 posts openId, token, nickname, avatar and
 * device id to the server, and ajaxCallBack stores the reply, registers push and closes. Otherwise
 * a WebView loads the OAuth page, whose script calls JsObject.getUserInfo through the interface
 * named android to store the account directly. The spinner shows from the profile request until
 * the server reply.
 */
package momo.android.setting.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jpush.android.api.JPushInterface;

import com.belnetec.mo365.R;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import momo.android.base.BaseActivity;
import momo.android.bean.Constant;
import momo.android.main.activity.MyAccountActivity;
import momo.android.utils.PreferencesUtils;
import momo.android.utils.SystemUtils;
import momo.android.view.ProgressWheel;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @描述: 登陆界面
 */
public class LoginActivity extends BaseActivity {
    /**
     * Exposed to page script under the name android, on the web login path only.
     */
    protected JsObject object = new JsObject();
    protected WebView webView;

    protected Context context;

    protected String url = "http://m.gamesite.example/app/qq2.1/oauth/index.php?_callback=android";

    /**
     * Comma-separated permission list passed to the SDK login call.
     */
    protected String SCOPE = "get_simple_userinfo,add_topic";

    protected FinalHttp http = new FinalHttp();

    protected String post_url = "http://m.gamesite.example/member/post.php?action=post_applogin";

    protected ProgressWheel progressWheel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_login);
        this.context = this;

        // Handles are created only when missing, so instances already set up, for example by
        // MyAccountActivity, are reused.
        if (application.mTencent == null) {
            application.mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
        }
        if (application.mQQAuth == null) {
            application.mQQAuth = QQAuth.createInstance("YOUR_QQ_APP_ID", context);
        }

        // The SSO path never looks up webView, so it stays null there; only the web path finds and
        // configures it.
        if (application.mTencent.isSupportSSOLogin(LoginActivity.this)) {
            application.mTencent.login(this, SCOPE, iUiListener);
        } else {

            webView = (WebView) findViewById(R.id.web_login);
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            webView.addJavascriptInterface(object, "android");
            webView.setWebViewClient(webViewClient);
            webView.loadUrl(url);
        }
        // Looked up on both paths because iUiListener and ajaxCallBack use it later.
        progressWheel = (ProgressWheel) findViewById(R.id.pw_spinner);
        progressWheel.setSpinSpeed(10);
    }

    public void onClick(View view) {
        finish();
        overridePendingTransition(R.anim.out_to_right,R.anim.in_from_left) ;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every back event finishes this screen, including key repeats.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        finish();
        overridePendingTransition(R.anim.out_to_right,R.anim.in_from_left) ;
        return true;
    }

    /**
     * @描述: 监听webView的连接
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Uri.getHost may be null; String.valueOf turns that into the text null, which fails
            // the suffix test. Hosts ending in the checked suffix always load here; any other URL
            // is first offered to openOtherSite and loaded here only if that returns false.
            if (!String.valueOf(Uri.parse(url).getHost()).endsWith(".qq.com") && openOtherSite(url)) {
                return true;
            }
            view.loadUrl(url);
            return true;
        }
    };

    public class JsObject {
        @JavascriptInterface
        public void getUserInfo(String user_id, String user_name, String user_level, String user_ico) throws UnsupportedEncodingException {
            PreferencesUtils.putString(context, "user_id", user_id);
            PreferencesUtils.putString(context, "user_name", user_name);
            PreferencesUtils.putString(context, "user_grade", user_level);
            PreferencesUtils.putString(context, "user_icon", user_ico);
            PreferencesUtils.putBoolean(context, "is_login",true);
            finish();
            startActivity(new Intent(LoginActivity.this, MyAccountActivity.class));
            overridePendingTransition(R.anim.out_to_right,R.anim.in_from_left) ;
        }

        @JavascriptInterface
        public void onFailed() {

        }
    }

    /**
     * @描述:点击返回控件关闭当前页面
     */
    public void onClick_100(View view) {
        finish();
        overridePendingTransition(R.anim.out_to_right,R.anim.in_from_left) ;
    }

    protected UserInfo userInfo;

    /**
     * @描述:腾讯监听方法
     * */
    private IUiListener iUiListener = new IUiListener() {
        @Override
        public void onError(UiError arg0) {

        }
        @Override
        public void onComplete(Object response) {
            // The profile is requested only while the auth session is valid; otherwise the flow
            // stops here with no spinner and no server call.
            if (application.mQQAuth != null && application.mQQAuth.isSessionValid()) {
                // 获取用户信息
                userInfo = new UserInfo(context, application.mQQAuth.getQQToken());
                userInfo.getUserInfo(iUiListener2);

                progressWheel.setVisibility(View.VISIBLE);
                progressWheel.spin();
            }
        }
        @Override
        public void onCancel() {

        }
    };

    /**
     * @描述:获取用户信息后提交登陆
     * */
    private IUiListener iUiListener2 = new IUiListener() {
        @Override
        public void onError(UiError arg0) {

        }
        @Override
        public void onComplete(Object response) {
            JSONObject jsonResponse;
            try {
                // The SDK profile reply is parsed from its string form and must contain nickname
                // and figureurl_qq_2, or the JSONException below ends the login with only a logged
                // trace.
                jsonResponse = new JSONObject(response.toString());
                AjaxParams params = new AjaxParams();
                String openId = application.mTencent.getOpenId();
                // Without an openId the login is abandoned and the user returns to the account
                // screen, still in its logged-out form.
                if (null == openId) {
                    toastSomething("登录失败,请重新登录");
                    finish();
                    startActivity(new Intent(LoginActivity.this, MyAccountActivity.class));
                    return;
                }
                params.put("nid", application.mTencent.getOpenId());
                params.put("acode", application.mTencent.getAccessToken());
                params.put("mname", jsonResponse.getString("nickname"));
                params.put("mavatar", jsonResponse.getString("figureurl_qq_2"));
                params.put("phoneid", SystemUtils.getMIEI(context));

                // 保存到本地
                String userdata = "'" + jsQuote(application.mTencent.getOpenId()) + "'" + ","
                        + "'" + jsQuote(application.mTencent.getAccessToken()) + "'" + ","
                        + "'" + jsQuote(jsonResponse.getString("nickname")) + "'" + ","
                        + "'" + jsQuote(jsonResponse.getString("figureurl_qq_2")) + "'" + ","
                        + "'" + jsQuote(SystemUtils.getMIEI(context)) + "'";
                // userdata holds five single-quoted, jsQuote-escaped strings joined by commas, for
                // example 'id','tok','name','url','dev', so ajaxCallBack can drop it straight into
                // the argument list of App.loginWithApp.
                PreferencesUtils.putString(context, "userdata", userdata);
                // 保存其他信息
                http.post(post_url, params, ajaxCallBack);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void onCancel() {

        }
    };

    /**
     * 转义用于单引号JavaScript字符串的值
     */
    private static String jsQuote(String value) {
        // A null value becomes the bare text null, which between the surrounding quotes reads as
        // the string 'null'.
        if (value == null) {
            return "null";
        }
        // Backslashes are doubled before quotes are escaped so the newly added escapes are not
        // doubled again; for example a\b'c becomes a\\b\'c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * @描述:这个方法记录用户信息
     * */
    private AjaxCallBack<String> ajaxCallBack = new AjaxCallBack<String>() {

        @Override
        public void onFailure(Throwable t, String strMsg) {

        }

        @Override
        public void onSuccess(String t) {

            // Hands the stored userdata to the page in the shared application WebView as the
            // arguments of App.loginWithApp.
            application.webView.loadUrl("javascript:App.loginWithApp(" + PreferencesUtils.getString(context, "userdata") + ");");
            progressWheel.stopSpinning();
            progressWheel.setVisibility(View.GONE);
            toastSomething("登陆成功");
            try {
                // SaveUserInfo runs before setAlias so the alias reads the user_id from this
                // reply; if parsing fails, setAlias reads whatever user_id was stored before.
                SaveUserInfo(t);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //使用极光推送
            JPushInterface.init(getApplicationContext());

            // 添加别名
            JPushInterface.setAlias(getApplicationContext(),
                    PreferencesUtils.getString(application, "user_id"), null);

            finish();

            // MyAccountActivity sets LOGIN_WAY to 1 and finishes itself before opening login from
            // its header, so it is reopened here; other values just return to the previous screen.
            if (Constant.LOGIN_WAY == 1) {
                startActivity(new Intent(LoginActivity.this, MyAccountActivity.class));
            }

            overridePendingTransition(R.anim.out_to_right,R.anim.in_from_left) ;

        }
    };

    /**
     * @描述:这里保存用户信息到本地
     * */
    public void SaveUserInfo(String loginResult) throws JSONException {
        System.out.println(loginResult);
        // The reply is URL-decoded before parsing, for example %7B becomes {; a missing field
        // throws after any earlier keys were written, and is_login is then left unset.
        JSONObject jsonObject = new JSONObject(URLDecoder.decode(loginResult));
        PreferencesUtils.putString(context, "user_id", jsonObject.getString("user_id"));
        PreferencesUtils.putString(context, "user_name", jsonObject.getString("user_name"));
        PreferencesUtils.putString(context, "user_grade", jsonObject.getString("user_level"));
        PreferencesUtils.putString(context, "user_icon", jsonObject.getString("user_ico"));
        PreferencesUtils.putBoolean(context, "is_login", true);
    }
}
