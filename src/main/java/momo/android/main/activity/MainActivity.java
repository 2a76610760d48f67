/*
 * Hosts one WebView inside a five-tab bottom bar: a tab index picks an icon pair, a title and a
 * root page from parallel arrays, and changeBottom applies all three. Pages call back through
 * JsObject, registered as "android", to switch tabs, open detail or news screens, record game data
 * for later downloads, and receive data through javascript: URLs. onCreate sets fields, then
 * views, then the first tab, then receivers, and unless started with a position it fetches version
 * info and posts for the game list, whose callback chains a further update query. Network
 * broadcasts update application.success and reload the current tab after a load error.
 */
package momo.android.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.belnetec.mo365.R;

import java.io.File;
import java.lang.reflect.Type;
import java.util.LinkedList;

import momo.android.base.BaseActivity;
import momo.android.base.BootReceiver;
import momo.android.base.InstalledGame;
import momo.android.bean.Constant;
import momo.android.bean.DownloadItem;
import momo.android.bean.ShareContent;
import momo.android.bean.UpdateGame;
import momo.android.common.activity.GameDetailActivity;
import momo.android.common.activity.NewsActivity;
import momo.android.common.activity.WaitingLogin;
import momo.android.download.DownloadTask;
import momo.android.download.DownloadUtils;
import momo.android.utils.FileUtils;
import momo.android.utils.NetworkUtils;
import momo.android.utils.PreferencesUtils;
import momo.android.utils.ShareUtills;
import momo.android.utils.SystemUtils;
import momo.android.utils.TimeUtils;
import momo.android.view.PullToRefreshBase;
import momo.android.view.PullToRefreshWebView;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;

/**
 * 主界面，由三部分组成（底部导航，主题色彩，显示内容）
 */
public class MainActivity extends BaseActivity {

    // 上下文
    private Context context;
    /**
     * Created in initializationValue, which must run before initializationView registers it with
     * the WebView, or a null object would be added.
     */
    private JsObject object;
    // UI控件
    @ViewInject(id = R.id.webView)
    private PullToRefreshWebView ptWebView;
    @ViewInject(id = R.id.progressbar_2)
    private ProgressBar progressBar;
    @ViewInject(id = R.id.linearBottom)
    private RelativeLayout layout_footer;
    @ViewInject(id = R.id.text_message)
    private TextView text_message;
    @ViewInject(id = R.id.text_down_message)
    private TextView text_down_message;
    @ViewInject(id = R.id.image_user)
    private ImageView image_user;
    @ViewInject(id = R.id.image_share)
    private ImageView image_share;
    @ViewInject(id = R.id.image_move)
    private ImageView image_move;
    @ViewInject(id = R.id.image_search)
    private ImageView image_search;
    @ViewInject(id = R.id.image_download)
    private ImageView image_download;
    @ViewInject(id = R.id.text_title_1)
    private TextView text_title_1;
    @ViewInject(id = R.id.linear_left_1)
    private LinearLayout linear_left_1;
    /**
     * Filled in initializeView. Index i in these three arrays matches index i in drawable_1,
     * drawable_2, titleStr and the first five urls.
     */
    private RelativeLayout[] relatives;
    private ImageView images[];
    private TextView textviews[];
    // 常量
    private final int[] drawable_1 = { R.drawable.home_1, R.drawable.gift_1,
            R.drawable.open_1, R.drawable.game_1, R.drawable.play_1 };
    private final int[] drawable_2 = { R.drawable.home_2, R.drawable.gift_2,
            R.drawable.open_2, R.drawable.game_2, R.drawable.play_2 };
    private final String[] titleStr = { "摸摸手游帮" ,"游戏礼包", "开服表", "游戏分类", "好玩推荐" };
    /**
     * Entries 0 to 4 are the tab root pages. Entry 5 is the local page shown on load errors.
     * onKeyDown and onPageFinished treat all six as root pages for the back-to-exit rule and the
     * footer.
     */
    private final String[] urls = { "http://m.gamehub.example/?from=2", "http://m.gamehub.example/act/","http://m.gamehub.example/kf/", 
            "http://m.gamehub.example/games/","http://m.gamehub.example/haowan.html","file:///android_asset/no-wifi.html"};

    // 游戏信息
    private String game_name;
    private String game_id;
    private String head_icon_url;
    private String issingle;
    
    /**
     * Current tab index, 0 to 4. It also picks the page loaded by changeBottom, reload,
     * pull-to-refresh and network recovery.
     */
    private int position = 0;
    /**
     * Only the first finished load sends the saved login data to the page; later loads only add to
     * this count.
     */
    private int count = 0;// 用来记录webView加载完成的次数
    /**
     * Time of the last first back press. A second press within 2000 ms of it closes the app.
     */
    private long exitTime = 0;
    private AlertDialog update_dialog;
    /**
     * Set when a load fails and the error page is shown; the network receiver reloads the tab and
     * clears it once a connection returns.
     */
    private boolean isFailed = false;
    /**
     * True when the launch intent carried a position extra; onCreate then skips the version check
     * and the game list sync.
     */
    private boolean isInitialization = false;
    private BootReceiver bootReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_main);
        // Order matters: initializationValue creates the JS object and reads the start tab,
        // initializationView builds views and sets up the WebView, and only then can changeBottom
        // load a page.
        initializationValue();
        initializationView();
        changeBottom(position);
        SystemUtils.openMakeGoldService(context);     
        SystemUtils.openFloatWindowService(context);
        registerReceiver();
        if(!isInitialization){//带position启动时不再检查更新和对接游戏
            // callBack1 parses the reply and sets the update flags that onPageFinished checks
            // before showing the update dialog.
            application.finalHttp.get("http://update.gamehub.example/android/versioninfo.xml", callBack1);
            // Runs on application.service; the post's callback, callBack2, loads the game list and
            // then sends the update query handled by callBack3.
            application.service.execute(initialization);
        }
    }

    /** 初始化UI控件*/
    protected void initializeView() {
        // 设置底部导航模块
        int[] relative_id = { R.id.btn_home, R.id.btn_gift, R.id.btn_open,
                R.id.btn_game, R.id.btn_play };
        // Tabs are looked up by id, in the same order as the drawable and title arrays, and all
        // share onClickListener, which switches on the view id.
        relatives = new RelativeLayout[relative_id.length];
        for (int i = 0; i < relative_id.length; i++) {
            relatives[i] = (RelativeLayout) findViewById(relative_id[i]);
            relatives[i].setOnClickListener(onClickListener);
        }
        int[] image_id = { R.id.image_home, R.id.image_gift, R.id.image_open,
                R.id.image_game, R.id.image_play };
        images = new ImageView[image_id.length];
        for (int i = 0; i < image_id.length; i++) {
            images[i] = (ImageView) findViewById(image_id[i]);
        }
        int[] text_id = { R.id. text_home, R.id.text_gift, R.id.text_open,
                R.id.text_game, R.id.text_play };
        textviews = new TextView[text_id.length];
        for (int i = 0; i < text_id.length; i++) {
            textviews[i] = (TextView) findViewById(text_id[i]);
        }
        // 设置顶部导航模块
        image_user.setOnClickListener(onClickListener);
        image_share.setOnClickListener(onClickListener);
        image_download.setOnClickListener(onClickListener);
        image_search.setOnClickListener(onClickListener);
        // 设置中间主内容模块
        ptWebView.setOnRefreshListener(webWiewRefreshListener);
        // The inner WebView is stored on application, so other code here reads it as
        // application.webView. It must be set before initializationView changes its settings.
        application.webView = ptWebView.getRefreshableView();
        application.webView.setWebViewClient(webViewClient);
        application.webView.setWebChromeClient(webChromeClient);
        application.webView.setDownloadListener(downloadListener);
        // One dialog is created and reused: downloadUpdate fills it only while it is not showing.
        update_dialog = new AlertDialog.Builder(context).create();
    }

    @SuppressWarnings("deprecation")
    /** 记录屏幕尺寸并设置WebView*/
    private void initializationView() {
        // Screen size is stored on application before the views are set up.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        application.SCREEN_WIDTH = wm.getDefaultDisplay().getWidth();
        application.SCREEN_HEIGHT = wm.getDefaultDisplay().getHeight();
        initializeView();//1.控件
        if(Build.VERSION.SDK_INT >= 11){
            // On API 11 and later the WebView is drawn in software and its over-scroll glow is
            // turned off.
            application.webView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
            application.webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        if(Build.VERSION.SDK_INT > 8){
            application.webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            application.webView.getSettings().setAllowFileAccess(true);
            application.webView.getSettings().setAllowContentAccess(true);
        }
        application.webView.getSettings().setJavaScriptEnabled(true);
        application.webView.getSettings().setLoadWithOverviewMode(true);
        // Under the name "android", page scripts can call JsObject's annotated methods, as in
        // javascript:android.openWeb(...) from the search button.
        application.webView.addJavascriptInterface(object, "android");
        application.webView.setVerticalScrollBarEnabled(false);
    }

    /** 初始化变量*/
    protected void initializationValue() {
        context = this;
        object = new JsObject();
        // The position extra is removed after reading, so later reads of this same intent no
        // longer see it. Any launch with the extra sets isInitialization to true.
        Intent i = getIntent();
        if (i != null) {
            if (i.hasExtra("position")) {
                this.position = i.getIntExtra("position", 0);
                i.removeExtra("position");
                isInitialization = true;
            }else{
                isInitialization = false;
            }
        }
    }

    @Override
    /** 响应物理按键 */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a held key is handled, and a repeat count of 0 marks that first
        // event.
        int REPEAT_COUNT = 0;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (event.getRepeatCount() == REPEAT_COUNT) {
                    // On any root page, the first press shows a toast and records the time. A
                    // second press within 2 seconds finishes every activity in
                    // application.activities and clears application.listgl.
                    for (int i = 0; i < urls.length; i++) {
                        if(application.webView.getUrl()!=null&&application.webView.getUrl().equals(urls[i])){
                            if ((System.currentTimeMillis() - exitTime) > 2000) {
                                toastSomething("再按一次退出摸摸手游帮");
                                exitTime = System.currentTimeMillis();
                                return true;
                            }else{
                                for(Activity activity : application.activities){
                                    activity.finish();
                                }
                                application.listgl = null;
                                overridePendingTransition(R.anim.out_to_right,R.anim.in_from_left);
                            }
                        }
                    }
                    // Off the home page, the back key moves back one page in WebView history; on
                    // the home page it only drives the exit toast.
                    if(!application.webView.getUrl().equals(urls[0])){//不在首页时返回上一页
                        application.webView.goBack();
                    }
                    return true;
                }
            } catch (Exception e) {
                // Any exception while handling back ends the whole process instead of falling
                // through to the default back handling.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 切换底部导航的选中项，并更新标题和加载对应页面
     */
    public void changeBottom(int positon) {
        // Every tab is reset to its unselected icon and a grey label first, so exactly one tab
        // ends up highlighted.
        for (int i = 0; i < relatives.length; i++) {
            relatives[i].setSelected(false);
        }
        for (int i = 0; i < images.length; i++) {
            images[i].setImageResource(drawable_1[i]);
        }
        for (int i = 0; i < textviews.length; i++) {
            textviews[i].setTextColor(Color.rgb(95, 95, 95));
        }
        // The download badge follows application.downloadSize: it is shown for any positive count
        // and hidden at 0.
        if (application.downloadSize>0) {
            text_down_message.setVisibility(View.VISIBLE);
        } else {
            text_down_message.setVisibility(View.GONE);
        }
        // The argument must be 0 to 4, or the array reads throw.
        relatives[positon].setSelected(true);
        images[positon].setImageResource(drawable_2[positon]);
        textviews[positon].setTextColor(Color.WHITE);
        text_title_1.setText(titleStr[positon]);
        // The page comes from the position field, not the argument; every caller here assigns
        // position before the call, for example changeBottom(position = 2) loads the third root
        // page.
        application.webView.loadUrl(urls[position]);
    }

    /**
     * 为Js接口提供对象
     */
    public class JsObject {
        /**
         * WebView calls these methods on a thread other than the UI thread, so methods that touch
         * views or the WebView post their work with runOnUiThread.
         */
        @JavascriptInterface
        public void reload(){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String url = application.webView.getUrl();
                    if("http://m.gamehub.example/act/mygifts.html".equals(url)){
                        application.webView.loadUrl("http://m.gamehub.example/act/mygifts.html");
                    }else if("http://m.gamehub.example/act/myyuding.html".equals(url)){
                        application.webView.loadUrl("http://m.gamehub.example/act/myyuding.html"); 
                    }else if("http://m.gamehub.example/kc/".equals(url)){
                        application.webView.loadUrl("http://m.gamehub.example/kc/");
                    }else{
                        application.webView.loadUrl(urls[position]);
                    }
                }
            });
        }
        @JavascriptInterface
        public void skipGame(String msg) {
            Intent intent = new Intent(MainActivity.this,GameDetailActivity.class);
            String[] details = msg.split("\\|");
            intent.putExtra("game", details[0]);
            intent.putExtra("gico", details[1]);
            intent.putExtra("id", details[2]);
            intent.putExtra("position", details[3]);
            intent.putExtra("is_single_game", details[4]);
            MainActivity.this.startActivity(intent);    
        }
        @JavascriptInterface
        public void setTitle(final String title) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The title string is parsed as a tab index, so "3" selects the category tab
                    // and loads its root page. Text that is not a number, or a number outside 0 to
                    // 4, throws.
                    changeBottom(position = Integer.valueOf(title));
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
        public void waitingLogin() {
            context.startActivity(new Intent(context, WaitingLogin.class));
        }
        @JavascriptInterface
        public void isClient() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Sets a flag in the page's App object so the page knows it is running inside
                    // this app.
                    application.webView.loadUrl("javascript:App.isAndroidApp=true;");
                }
            });
        }
        @JavascriptInterface
        public void setMsgCount(String count) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The message indicator is shown only when the is_login preference is true.
                    // This method never hides it.
                    if(PreferencesUtils.getBoolean(context,"is_login",false)){
                        text_message.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        @JavascriptInterface
        public void setAccessNetwork(){
            NetworkUtils.setNetworkMethod(context);
        }
        @JavascriptInterface
        public void copyText(final String content){
            runOnUiThread(new Runnable() {
                @SuppressWarnings("deprecation")
                @Override
                public void run() {
                    // Before API 11 only the older text ClipboardManager exists, so that branch
                    // uses setText.
                    if (Build.VERSION.SDK_INT >= 11) {//得到剪切板管理器
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("label", content);
                        clipboard.setPrimaryClip(clip);
                    } else {
                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);  
                        clipboard.setText(content);     
                    }
                }
            });
        }
        @JavascriptInterface
        public void openWeb(String detail){
            // detail is "title|url". Example: "搜索|/search.php" opens NewsActivity with the title
            // 搜索 and the URL /search.php.
            String[] details = detail.split("\\|");
            Intent intent = new Intent(MainActivity.this,NewsActivity.class);
            intent.putExtra("title", details[0]);
            intent.putExtra("url", details[1]);
            // Constant.isNotDown is set only when the tab is the gift tab, and Constant.isNotShare
            // only when it is the category tab. NewsActivity reads them, and they are never
            // cleared here.
            if(titleStr[position].equals("游戏礼包")){
                Constant.isNotDown = true;
            }
            if(titleStr[position].equals("游戏分类")){
                Constant.isNotShare = true;
            }
            MainActivity.this.startActivity(intent);
            overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
        }
        @JavascriptInterface
        public void changeTitle(final String title){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    text_title_1.setText(title);   
                }
            });
        }
        @JavascriptInterface
        public void refreshWebView(){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The page is reloaded only while the network receiver reports a connection.
                    if(application.success){
                        application.webView.loadUrl(urls[position]);
                    }
                }
            });
        }
        @JavascriptInterface
        public void getLocalGames(){
            // The installed list is built on the calling thread. Only the javascript: call that
            // passes it to the page's setids function, as a single-quoted string, runs on the UI
            // thread.
            final String info =  SystemUtils.getInstalledList(application.existGames,context);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    System.out.println("------->"+info);
                    application.webView.loadUrl("javascript:setids('"+ info +"');");
                }
            });
        }
        @JavascriptInterface
        public void runGame(String packageName){
            PackageManager packageManager = context.getPackageManager();  
            // Null is returned for packages that have no launcher entry, so nothing starts for
            // those.
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);  
            if (intent != null) {//未安装的游戏没有启动入口
                context.startActivity(intent);
            }
        }
    }

    /** 设置监听事件*/
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.image_user:
                Intent intent = new Intent(context,MyAccountActivity.class);
                // The account screen is started with FLAG_ACTIVITY_NEW_TASK; the download screen
                // is not.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainActivity.this.startActivity(intent);
                break;
            case R.id.image_search:
                // Search goes through the page's own bridge call, so it opens NewsActivity the
                // same way as a link inside the page.
                application.webView.loadUrl("javascript:android.openWeb('搜索|/search.php')");
                break;
            case R.id.image_download:
                startActivity(new Intent(context,DownloadIndexActivity.class));
                break;
            case R.id.image_share:
                openShare();
                break;
            case R.id.btn_home://首页
                // Each tab sets position in the same call, so changeBottom loads the page for the
                // tab that was clicked.
                changeBottom(position = 0);
                break;
            case R.id.btn_gift://游戏礼包
                changeBottom(position = 1);
                break;
            case R.id.btn_open://开服表
                changeBottom(position = 2);
                break;
            case R.id.btn_game://游戏分类
                changeBottom(position = 3);
                break;
            case R.id.btn_play://好玩推荐
                changeBottom(position = 4);
                break;
            default:
                break;
            }
        }
    };

    /** 加载并拦截webview内容，以解决页面跳转问题  */
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (openOtherSite(url)) {
                return true;
            }
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            // After any load error the WebView shows the local error page and isFailed is set, so
            // the network receiver can reload the tab when the connection is back.
            application.webView.setHorizontalScrollBarEnabled(false);
            application.webView.loadUrl("file:///android_asset/no-wifi.html");
            isFailed = true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            count++;
            //首次加载完成且用户已经登陆时，把userdata传给页面
            if(PreferencesUtils.getBoolean(context,"is_login",false)&&count==1){
                // The stored userdata string is placed into the script as-is, as the argument of
                // App.loginWithApp.
                application.webView.loadUrl("javascript:App.loginWithApp("+PreferencesUtils.getString(context, "userdata")+");");
            }
            // Ends a pull-to-refresh that a finished load completes and stamps the current time as
            // the last update label.
            if (ptWebView.isPullRefreshing()) {
                String text = TimeUtils.formatDateTime(System.currentTimeMillis());
                ptWebView.setLastUpdatedLabel(text);
                ptWebView.onPullDownRefreshComplete();
            }
            for (int i = 0; i < urls.length; i++) {//设置底部是否显示
                // Reaching any root page, including the error page, shows the footer, the top-left
                // area, search and user icons. This loop never hides them.
                if(url.equals(urls[i])){
                    layout_footer.setVisibility(View.VISIBLE);
                    linear_left_1.setVisibility(View.VISIBLE);
                    image_search.setVisibility(View.VISIBLE);
                    image_user.setVisibility(View.VISIBLE);
                }
            }
            application.webView.invalidate();   
            // While application.isUpdated stays true, every finished page load calls
            // downloadUpdate again; the dialog buttons clear the flag.
            if(application.isUpdated){
                downloadUpdate();
            }
        }
    };

    /** 处理JS弹窗并显示加载进度  */
    private WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                final JsResult result) {
            Log.i("tag", message);
            // Confirming at once lets the page continue without a dialog; the alert text only goes
            // to the log.
            result.confirm();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
            // At 100 the load is complete, so the bar is hidden; any lower value shows it again.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);// 显示进度条
            }
            progressBar.invalidate();
            super.onProgressChanged(view, newProgress);
        }

    };

    /** 注册webView下载事件监听器  */
    private DownloadListener downloadListener = new DownloadListener() {

        @Override
        public void onDownloadStart(String url, String userAgent,
                String contentDisposition, String mimetype, long contentLength) {
            // The file name is the URL's text after the last "/", for example "game.apk" from
            // ".../dl/game.apk", stored under application.DOWNLOAD_PATH.
            String fileName = url.substring(url.lastIndexOf("/") + 1,
                    url.length());
            String gameName = game_name;
            String isSingle = issingle;
            String gameId = game_id;
            String icon_url = head_icon_url;
            // The args string is always built from the game_id field, for example "gid=12&from=2"
            // when game_id is "12".
            String website_args = "gid="+ game_id +"&from=2";
            // contentLength is converted from bytes to megabytes: 5242880 / 1024 / 1024 = 5.0,
            // formatted by application.df with "MB" added. An unknown length of -1 gives a tiny
            // negative value.
            String fileSize = application.df.format((float) contentLength/ 1024 / 1024)+ "MB";
            DownloadItem d = new DownloadItem();            
            d.setDownloadUrl(url);
            d.setFileSize(fileSize);
            d.setSingleGame(isSingle);
            d.setMovieName(gameName);
            d.setFilePath(application.DOWNLOAD_PATH + fileName);
            d.setArgs(website_args);
            d.setMovieId(gameId);
            d.setWebsiteIconUrl(icon_url);
            d.setMovieHeadImagePath(icon_url);
            d.setDownloadState(4);
            // When the isNotify preference is true, the item goes through
            // DownloadUtils.checkDownload; otherwise a DownloadTask is queued on
            // application.service.
            if(PreferencesUtils.getBoolean(context, "isNotify",false)){//系统通知栏提示
                DownloadUtils.checkDownload(context, d,gameId);
            }else{
                application.service.execute(new DownloadTask(context,d,gameId));
            }
            application.webView.requestFocusFromTouch();
            // The flying-icon animation ends in animationListener, which hides image_move and
            // shows the download badge.
            SystemUtils.startAnimation(context, image_move, 100f, icon_url, animationListener);
        }
    };

    /** webView刷新监听器*/
    private PullToRefreshBase.OnRefreshListener<WebView> webWiewRefreshListener = new PullToRefreshBase.OnRefreshListener<WebView>() {
        @Override
        public void onPullDownToRefresh(
                PullToRefreshBase<WebView> refreshView) {
            // Same reload rules as JsObject.reload. Pull-up refresh does nothing.
            String url = application.webView.getUrl();
            if("http://m.gamehub.example/act/mygifts.html".equals(url)){
                application.webView.loadUrl("http://m.gamehub.example/act/mygifts.html");
            }else if("http://m.gamehub.example/act/myyuding.html".equals(url)){
                application.webView.loadUrl("http://m.gamehub.example/act/myyuding.html"); 
            }else if("http://m.gamehub.example/kc/".equals(url)){
                application.webView.loadUrl("http://m.gamehub.example/kc/");
            }else{
                application.webView.loadUrl(urls[position]);
            }
        }
        @Override
        public void onPullUpToRefresh(PullToRefreshBase<WebView> refreshView) {
        }
    };

    /** 设置注册广播  */
    public void registerReceiver(){
        IntentFilter filter = new IntentFilter();
        // Network changes drive application.success, the broadcast sent by sendNetWorkReceiver and
        // the reload after a failure.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION); //添加动作，监听网络  
        this.registerReceiver(networkReceiver, filter);  
        bootReceiver = new BootReceiver();
        IntentFilter filter3 = new IntentFilter();
        filter3.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter3.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package added and removed broadcasts carry a package: data URI, so the filter must name
        // that scheme to match them.
        filter3.addDataScheme("package"); 
        this.registerReceiver(bootReceiver, filter3); 
    }

    /** 获得服务器更新信息回调函数  */
    private AjaxCallBack<String> callBack1 = new AjaxCallBack<String>() {
        @Override
        public void onSuccess(String content) {
            if(content!=null){
                // The reply is split at every "<", and each field is read from the text after the
                // first ">" of pieces 3, 7 and 9. Example: in "<v>2.1</v>" split at "<", the piece
                // "v>2.1" gives "2.1".
                String[] update_info = content.split("\\<");
                application.version = update_info[3].split("\\>")[1];
                application.update_url = update_info[7].split("\\>")[1];
                // Notes are "|"-separated. "A|B" becomes a header line followed by "A" and "B",
                // each with a blank line around it.
                String[] text = update_info[9].split("\\>")[1].split("\\|");
                StringBuilder builder = new StringBuilder();
                builder.append("\n摸摸手游帮V"+application.version+ "版 更新说明:\n");
                for (String string : text) {
                    builder.append("\n");
                    builder.append(string);
                    builder.append("\n");
                }
                application.update_text = builder.toString();
                String local_version = SystemUtils.getVersionName(context);
                // The versions are compared by string equality, so any different version string
                // sets both update flags, not only a newer one.
                if (!application.version.equals(local_version)) {
                    application.isUpdated = true;
                    application.isUpdated2 = true;
                }
            }
        }   
    };

    /**从服务器获取得游戏列表信息，并且校验本地游戏 回调函数*/
    private AjaxCallBack<String> callBack2 = new AjaxCallBack<String>() {
        @SuppressWarnings("unchecked")
        @Override
        public void onSuccess(String content) {
            try {
                // The reply is parsed as a JSON list of InstalledGame, checked against installed
                // apps, and then cached to app_info_path_2 for the failure path.
                Type listType = new TypeToken<LinkedList<InstalledGame>>() {}.getType();
                application.allGames = application.gson.fromJson(content, listType);
                SystemUtils.checkApplication(application.allGames, context);
                // The update query is sent only after the game list has been checked, and its
                // reply goes to callBack3.
                SystemUtils.sendUpdateRequest(context, callBack3);
                System.out.println("====对接成功");
                System.out.println("====本手机已安装游戏数量:"+ application.existGames.size());    
                long time = System.currentTimeMillis();
                FileUtils.writerTotxt(application.gson.toJson(application.allGames),application.app_info_path_2);
                System.out.println("====写入文档成功,所花时间:"+(System.currentTimeMillis()-time));
            } catch (Exception e) {
                toastSomething("获取数据失败!");
            }
        }
        @SuppressWarnings("unchecked")
        @Override
        public void onFailure(Throwable t, String strMsg) {
            System.out.println("====数据在线获取失败!");
            // When the fetch fails, the list comes from the cache written by a previous success,
            // or from the bundled AppInfo2.txt asset when there is no cache.
            String content=null;
            File file = new File(application.app_info_path_2);
            if(file.exists()){
                content = FileUtils.readToString(application.app_info_path_2);
            }else{
                content = FileUtils.getFromAssets("AppInfo2.txt", context);
            }
            Type listType = new TypeToken<LinkedList<InstalledGame>>() {}.getType();
            application.allGames = application.gson.fromJson(content, listType);
            SystemUtils.checkApplication(application.allGames, context);
            System.out.println("====本手机已安装游戏数量:"+ application.existGames.size());    
        }
    };

    /** 服务器更新监测返回信息回调函数  */
    private AjaxCallBack<String> callBack3 = new AjaxCallBack<String>() {
        @Override
        public void onSuccess(String content) {
            @SuppressWarnings("unchecked")
            Type listType = new TypeToken<LinkedList<UpdateGame>>() {}.getType();
            try{
                // When parsing fails, application.update_games keeps its earlier value.
                application.update_games = application.gson.fromJson(content, listType);
            }catch (Exception e) {

            }
        }
    };

    /** 执行游戏对接  */
    private Runnable initialization = new Runnable() {
        @Override
        public void run() {
            // Runs on application.service from onCreate and is skipped when the activity was
            // started with a tab position.
            application.finalHttp.post("http://m.gamehub.example/game/post.php?action=update_game",callBack2);
        }
    };

    /** 下载动画结束后显示下载提示 */
    private Animation.AnimationListener animationListener =new Animation.AnimationListener() {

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

    /** 监听点击事件 */
    private View.OnClickListener listener = new View.OnClickListener() {//下载最新apk

        @Override
        public void onClick(View v) {
            // Both buttons clear application.isUpdated, which stops onPageFinished from opening
            // the dialog again.
            if(v.getId() == R.id.btn_0){
                application.isUpdated = false;
                update_dialog.dismiss();
            }
            if(v.getId() == R.id.btn_2){       
                application.isUpdated = false;
                update_dialog.dismiss();
                // The APK is saved under application.DOWNLOAD_PATH using the text after the last
                // "/" of update_url, so "a/b/app.apk" becomes DOWNLOAD_PATH + "app.apk". When the
                // download succeeds, ajaxCallBack hands the file to the installer.
                String path = application.DOWNLOAD_PATH+ application.update_url.substring(application.update_url.lastIndexOf("/")+1,application.update_url.length());
                application.finalHttp.download(application.update_url,path, ajaxCallBack);
                toastSomething("开始下载...");
            }
        }
    };

    /** 异步下载响应回调函数 内部调用手机的应用程序惊醒安装*/
    private AjaxCallBack<File> ajaxCallBack = new AjaxCallBack<File>() {
        @Override
        public void onSuccess(File t) {
            DownloadUtils.install(context, t.getAbsolutePath());
        }
    };

    /*网络连接状态响应广播*/
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            //没有该网卡的设备（如只有Wi-Fi的平板）取到的是null
            NetworkInfo.State state1 = wifiInfo == null ? null : wifiInfo.getState();
            NetworkInfo.State state2 = mobileInfo == null ? null : mobileInfo.getState();
            // Either connection counts as online. Going online also broadcasts to other screens
            // and, after a failed load, reloads the current tab.
            if (NetworkInfo.State.CONNECTED == state1 || NetworkInfo.State.CONNECTED == state2) { 
                System.out.println("=========网络可用");
                application.success = true;
                sendNetWorkReceiver(context);
                if(isFailed){
                    hasFailed();
                }
            } else {
                application.success = false;
            }
        }
    };

    /** 提示网络好了  */
    public void hasFailed() {
        toastSomething("网络已恢复");
        // Reloads the root page of the current tab, not the URL that failed.
        application.webView.loadUrl(urls[position]);
        isFailed = false;
    }

    /**弹出更新框，设置各控件的内容*/
    public void downloadUpdate() {
        // The guard stops repeated page loads from building the dialog again while it is open.
        if (!update_dialog.isShowing()) {
            update_dialog.setCanceledOnTouchOutside(false);
            update_dialog.show();
            Window window = update_dialog.getWindow();
            // The custom layout is set after show(), so it replaces the dialog's default content,
            // and the view lookups below search that layout.
            window.setContentView(R.layout.layout_dialog_2);
            window.setBackgroundDrawableResource(R.color.white);	    		
            TextView textView = (TextView) window.findViewById(R.id.text_message_1);
            textView.setText(application.update_text);
            Button btn_0 = (Button)window.findViewById(R.id.btn_0);
            Button btn_2 = (Button)window.findViewById(R.id.btn_2);
            btn_0.setOnClickListener(listener);
            btn_2.setOnClickListener(listener);
        }
    }

    /** 网络可用时发送广播通知  */
    public void sendNetWorkReceiver(Context context){
        // The action string and the "network" extra must match what the receiving screen listens
        // for.
        Intent myReceiver = new Intent("momo.android.setting.mygame.UPDATE_GAME_BROADCAST_NAME");
        myReceiver.putExtra("network", "network");
        context.sendBroadcast(myReceiver);
    }

    /**打开分享渠道   */
    public void openShare() {
        AlertDialog dialog_1 = new AlertDialog.Builder(context).create();
        AlertDialog dialog_2 = new AlertDialog.Builder(context).create();
        ShareContent shareContent = new ShareContent();
        shareContent.text = "骚年，我刚刚发现了一款基友必备神器，摸摸手游帮，好基友，一辈子。http://m.gamehub.example/app/";
        shareContent.url = "http://m.gamehub.example/app/";
        shareContent.image_url = "http://m.gamehub.example/public/images/appico.png";
        // ShareUtills keeps the dialogs it shows, and onResume cancels any that are still open
        // when this screen returns.
        ShareUtills.showShareDialog(this, dialog_1,dialog_2, shareContent);
    }

    @Override
    protected void onResume() {
        // Refreshes application.downloadSize before the badge check below reads it.
        SystemUtils.queryDownloadingSize();
        // When Constant.LOGIN_WAY is 2, it is reset to 1 and the current page reloads once.
        if(Constant.LOGIN_WAY == 2){//登录方式为2时重载当前页面
            Constant.LOGIN_WAY = 1;
            application.webView.reload();
        }
        if(application.downloadSize>0){
            text_down_message.setVisibility(View.VISIBLE);
        }else{
            text_down_message.setVisibility(View.GONE);
        }
        if(ShareUtills.dialog_1!=null&&ShareUtills.dialog_1.isShowing()){
            ShareUtills.dialog_1.cancel();
        }
        if(ShareUtills.dialog_2!=null&&ShareUtills.dialog_2.isShowing()){
            ShareUtills.dialog_2.cancel();
        }
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        // Both receivers are registered in onCreate through registerReceiver(), so both are always
        // registered by the time this runs.
        unregisterReceiver(networkReceiver);
        unregisterReceiver(bootReceiver);
        super.onDestroy();
    }

    @Override
    public void toastSomething(String content) {
        Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
    }
}
