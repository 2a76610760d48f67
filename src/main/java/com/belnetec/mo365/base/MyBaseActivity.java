/*
 * Base activity for the app's screens. At construction it takes the application singleton, the
 * root flag, the device id and the download, finished-download, local-game and update managers, so
 * it relies on the application's onCreate having run. It hooks stats and push into resume and
 * pause, and stops sharing on destroy. Its helpers cover page jumps, a reused toast, receivers
 * closed to other apps, and WebView setup with a js bridge named android. Others send links either
 * to the WebView or to the browser, or build strings that describe installed games.
 */
package com.belnetec.mo365.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;

import com.baidu.mobstat.StatService;
import com.belnetec.mo365.R;
import com.belnetec.mo365.bean.ContentValue;
import com.belnetec.mo365.bean.NetWorkType;
import com.belnetec.mo365.download.DownFinishedManager;
import com.belnetec.mo365.download.DownloadManager;
import com.belnetec.mo365.download.DownloadService;
import com.belnetec.mo365.mygame.InstalledGameInfo;
import com.belnetec.mo365.mygame.LocalGameManager;
import com.belnetec.mo365.mygame.UpdateGameManager;
import com.belnetec.mo365.utils.PreferencesUtils;
import com.belnetec.mo365.utils.SystemUtils;

import java.util.List;

public class MyBaseActivity extends Activity implements ContentValue {
	protected	MyApplication application	   = MyApplication.getInstance();	//全局
	public	boolean	  isRoot		   = PreferencesUtils.getBoolean(application, "is_root", false);
	private Toast mToast = null;
	
	protected long exitTime = 0;
	
	protected String HWID = SystemUtils.getMIEI(application);//手机串号
	
	/**
	 * JS call that hands HWID to the page's setyjid function; it is built once, at construction.
	 */
	protected String STATEMENT = "javascript:setyjid('".concat(HWID).concat("');");//传给网页的js语句
	
	protected	DownloadManager	 downloadManager	= DownloadService.getDownloadManager(application);//下载控制
	protected	DownFinishedManager  downFinishedManager   = DownloadService.getDownFinishedManager(application);//下载完成下载记录控制
	protected	LocalGameManager	 localGameManager	 = DownloadService.getLocalGameManager(application);//本地更新
	protected	UpdateGameManager	updateGameManager	 = DownloadService.getUpdateGameManager(application);//更新游戏
	
	/**
	 * Path fragments that mark a URL as a detail page in isGameDetailPage.
	 */
	protected String[] detail_condition = {"/games/201","/games/topic","/games/kf","/bbs/forum","/games/qa", "/games/news","/games/libao","/act/20"};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	/**
	 * 页面跳转
	 * @param _class
	 */
	protected void skipPage(Class<?> _class){
		Intent intent = new Intent(this,_class);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	/**
	 * @param msg 显示内容
	 * @param duration 显示时长
	 */
	protected void toastSomething(String msg, int duration){
		// One toast is reused, so a new message replaces the shown text instead of queuing. The
		// duration applies only when the toast is first created.
		if (mToast == null) {
			mToast = Toast.makeText(application, msg, duration);  
	    } else {  
	        mToast.setText(msg);  
	    }  
	    mToast.show(); 
	}
	/**
	 * 应用内的广播只收本应用发的
	 */
	protected void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// From API 33, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; older versions
		// use the plain registration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}
	/**
	 * 是否门户自己的页面：带 js 接口的 WebView 只打开这些页面，别的链接交给浏览器
	 */
	protected boolean isPortalPage(String url) {
		// Example: the host m.gamesite.example matches, while a URL without a host, such as
		// about:blank, returns false.
		String host = Uri.parse(url).getHost();
		return host != null && host.matches("(.+\\.)?(gamehub|gamesite|gameportal|sample-site)\\.example");
	}
	/**
	 * 别的网站的网页交给浏览器打开，不在带 js 接口的 WebView 里加载
	 * @return 是否已交给浏览器
	 */
	protected boolean openOtherSite(String url) {
		// URLs that don't start with http (https passes the test) and portal pages return false,
		// so the caller keeps them in the WebView. Anything else opens in an external viewer.
		if (!url.startsWith("http") || isPortalPage(url))
			return false;
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		return true;
	}
	/**
	 * 网络连接状况
	 * @return
	 */
	protected boolean isNetWorkConnected(){
		// True for any of these three states; every other NetWorkType value counts as offline.
		return application.netWorkType == NetWorkType.TYPE_AVAILABLE || application.netWorkType == NetWorkType.TYPE_MOBILE || application.netWorkType == NetWorkType.TYPE_WIFI;
	}
	/**
	 * 获取是否登录
	 * @return 登录状态
	 */
	protected boolean isLogin(){
		return PreferencesUtils.getBoolean(application, "is_login",false);
	}
	/**
	 * 配置官方页面 属性 如：js、缓存、浮动滚动条隐藏等
	 * 
	 * @param webView 加载数据的控件
	 * @param object js 调用java 的接口 android 自定义接口
	 */
	protected void configWebView(WebView webView, Object object) {
		int currentapiVersion = CURRENT_SDK_INT;
		if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB) {
			webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
		}
		if (currentapiVersion > Build.VERSION_CODES.FROYO) {
			webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setAllowContentAccess(true);
		}
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);// 支持插件
		// Exposes object to page scripts under the name android.
		webView.addJavascriptInterface(object, "android");// 添加js监听 这样html就能调用客户端
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		// 这些都是优化webview加载速度的
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);// 提高渲染优先级
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); // 默认缓存模式
		
		// 通过js代码读取或保存数据
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database and the app cache share one directory under the app's files dir.
		String cacheDirPath = getFilesDir().getAbsolutePath() + "/webcache";
		webView.getSettings().setDatabasePath(cacheDirPath);
		webView.getSettings().setAppCachePath(cacheDirPath);
		webView.getSettings().setAppCacheEnabled(true);
		// Appends the channel, version name, device id, a client marker and the model to the
		// default user agent, so the server can read them from each request.
		String USER_AGENT_STRING = webView.getSettings().getUserAgentString()
				+ ";{extendID:"+ SystemUtils.getMetaDataInApplication(application, "channel")+ "}"
				+ ";{version:" + SystemUtils.getVersionName(application) + "}" 
				+ ";{miei:" + getMIEI() + "}"
				+ ";{mo365-client}"
				+ ";{model:" + getModel() +"}";
		webView.getSettings().setUserAgentString(USER_AGENT_STRING);
	}
	
	protected String getLocalGamesInfo(){
		List<InstalledGameInfo> list = localGameManager.getInstalledInfoList();
		String versions = "";
		// Example: games (1, 2.0, a.b) and (5, 1.1, c.d) give "@1#2.0#a.b@5#1.1#c.d@"; a null or
		// empty list gives an empty string.
		if (list != null && list.size() > 0) {
			for(InstalledGameInfo info : list){
				versions = versions.concat("@"+info.getId());
				versions = versions.concat("#"+info.getVersion());
				versions = versions.concat("#"+info.getPname());
			}
			versions = versions.concat("@");
		}
		return versions;
	}
	protected String getLocalGamesInfo2(){
		List<InstalledGameInfo> list = localGameManager.getInstalledInfoList();
		String versions = "";
		if (list != null && list.size() > 0) {
			for(InstalledGameInfo info : list){
				versions = versions.concat("@"+info.getId());
				versions = versions.concat("#"+info.getVersion());
				versions = versions.concat("#"+info.getPname());
				versions = versions.concat("#"+info.getLast_time());
			}
			// Also adds last_time, drops the leading @ and has no trailing one, so the same games
			// give "1#2.0#a.b#t1@5#1.1#c.d#t2".
			versions = versions.substring(1,versions.length());
		}
		return versions;
	}
	/**
	 * 展示视图
	 * @param t
	 */
	protected <T extends View> void showView(T t){
		t.setVisibility(View.VISIBLE);
	}
	/**
	 * 隐藏视图
	 * @param t
	 */
	protected <T extends View> void hideView(T t){
		t.setVisibility(View.GONE);
	}
	
	@Override
	protected void onResume() {
		// Stats and push are told of resume and pause before super runs.
		StatService.onResume(this);
		JPushInterface.onResume(this);
		super.onResume();
	}
	@Override
	protected void onPause() {
		StatService.onPause(this);
		JPushInterface.onPause(this);
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		// 结束时SDK的释放
		ShareSDK.stopSDK(getApplicationContext());
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // BACK on key-down finishes at once and consumes the event; other keys go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
	}
	
	public String getMIEI() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	public String getModel() {
		return Build.MODEL;
	}
	
	protected boolean isGameDetailPage(String mUrl){
		boolean result = false;
		for(String url : detail_condition){
			// This test ignores the loop variable, so a URL with both parts exits on the first
			// pass and returns false, even though it contains a listed fragment.
			if (mUrl.contains("/games/201") && mUrl.contains("/dongtai/share")) {
				break;
			}
			// Example: ".../games/news/3" contains "/games/news" and returns true.
			if (mUrl.contains(url)) {
				result = true;
				break;
			}
		}
		return result;
	}
}
