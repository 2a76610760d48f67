/*
 * Runs the home screen: a pull-to-refresh WebView whose five bottom tabs each load the entry of
 * URLS at the same index, plus a floating button placed straight on the WindowManager that opens
 * the download list. Pages call back through JsObject, which configWebView attaches. Its methods
 * switch tabs, open detail pages, start the login flow, and store pipe-separated game details that
 * downloadListener later reads. onCreate injects the views, then initializationViews wires the
 * WebView and tabs, then initializationValue measures views, places the float window and registers
 * receivers; onDestroy undoes the registrations and the window. The field position is the shared
 * selected tab that reloads, refresh and search all read.
 */
package com.belnetec.mo365.activity;

import static com.lidroid.xutils.http.client.HttpRequest.HttpMethod.GET;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.belnetec.mo365.R;
import com.belnetec.mo365.base.MyApplication;
import com.belnetec.mo365.base.MyBaseActivity;
import com.belnetec.mo365.bean.NetWorkType;
import com.belnetec.mo365.callback.UpdateAppCallBack;
import com.belnetec.mo365.download.DownloadInfo;
import com.belnetec.mo365.download.DownloadTask;
import com.belnetec.mo365.download.ui.DownloadIndexActivity;
import com.belnetec.mo365.floatwindow.FloatView;
import com.belnetec.mo365.mygame.ui.GameIndexActivity;
import com.belnetec.mo365.service.ShareResultReceiver;
import com.belnetec.mo365.share.ShareUtills;
import com.belnetec.mo365.utils.DialogUtils;
import com.belnetec.mo365.utils.DownloadUtils;
import com.belnetec.mo365.utils.NetworkUtils;
import com.belnetec.mo365.utils.PreferencesUtils;
import com.belnetec.mo365.utils.StringUtils;
import com.belnetec.mo365.utils.SystemUtils;
import com.belnetec.mo365.view.ImageTextButton;
import com.belnetec.mo365.view.PullToRefreshBase;
import com.belnetec.mo365.view.PullToRefreshWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * @Desc 首页
 */
public class MainActivity extends MyBaseActivity {
    /**
     * Starting coordinates of the float window. initializationValue computes them and createView
     * copies them into the window params. Being static, they are shared by every instance of the
     * activity.
     */
    public static int x = 0;
    public static int y = 0;
    /*布局*/
    @ViewInject(R.id.webView)
    private PullToRefreshWebView ptWebView;
    @ViewInject(R.id.editext)
    private EditText editext;
    @ViewInject(R.id.dynamic)
    private ImageView dynamic;
    @ViewInject(R.id.progressbar)
    private ProgressBar progressBar;
    @ViewInject(R.id.share_1)
    private ImageView share_1;
    @ViewInject(R.id.relative_top)
    private RelativeLayout relative_top;
    @ViewInject(R.id.imageview)
    private ImageView imageview;
    @ViewInject(R.id.text_dynamic)
    private TextView text_dynamic;
    @ViewInject(R.id.linear_footer)
    private LinearLayout linear_footer;
    @ViewInject(R.id.image_move)
    private ImageView image_move;

    /*************************** vars ***************************/

    /*布局*/
    private FloatView floatView;
    /**
     * Set to this in onCreate and used as the Context everywhere, including inside JsObject
     * methods that run off the UI thread.
     */
    private Activity mAppContext;
    private WebView webView;
    /*bottom buttons*/
    private int[] btn_ids = {R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5};
    private ImageTextButton[] buttons = new ImageTextButton[btn_ids.length];

    /**
     * Icons for unselected tabs; image_ids_2 holds the selected icons at the same indexes.
     */
    private int[] image_ids_1 = {R.drawable.open_1, R.drawable.gift_1, R.drawable.abc_1,
            R.drawable.game_1, R.drawable.dynamic_1};
    private int[] image_ids_2 = {R.drawable.open_2, R.drawable.gift_2, R.drawable.abc_2,
            R.drawable.game_2, R.drawable.dynamic_2};
    /**
     * COLOR_1 is the unselected text color, COLOR_2 the selected text color, COLOR_3 the selected
     * background and COLOR_4 the unselected background, as applied in changeBottom.
     */
    private int COLOR_1 = Color.parseColor("#d1d1d1");
    private int COLOR_2 = Color.parseColor("#ffffff");
    private int COLOR_3 = Color.parseColor("#ff5d3e");
    private int COLOR_4 = Color.parseColor("#222222");

    /*游戏信息*/
    private String gameName, iconUrl, gameId, gameSize, webUrl;

    /**
     * isSignIn and isZhuanbi are set by waitingLogin. They are read and reset to false by the
     * delayed runnable in loginReceiver once a login broadcast arrives.
     */
    private boolean isSignIn = false;
    private boolean isZhuanbi = false;
    /**
     * Selected tab index, valid from 0 to 4; buttons[position] and URLS[position] throw outside
     * that range. Defaults to tab 2 unless the launching intent carries POSITION.
     */
    private int position = 2;
    private JsObject object = new JsObject();
    /**
     * Measured height of linear_footer, used to keep the float window above the footer.
     */
    private int height = 0;
    private int statusBarHeight = 0;
    private int float_view_height;
    private ShareResultReceiver shareResultReceiver;
    /**
     * Pixel margin between the float window and the left edge and bottom area.
     */
    private int padding = 10;

    private int loadcount = 0;

    /*************************** override ***************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_main);
        mAppContext = this;
        // Must run before initializationViews, because every @ViewInject field is null until the
        // injection fills it.
        ViewUtils.inject(mAppContext);
        initializationViews();
        // Comes after initializationViews because it measures floatView, which is created there.
        initializationValue();
    }

    protected void initializationValue() {
        // Screen size is stored on the application object; downloadListener later uses it to turn
        // the float position into center-relative offsets.
        application.SCREEN_WIDTH = application.wm.getDefaultDisplay().getWidth();
        application.SCREEN_HEIGHT = application.wm.getDefaultDisplay().getHeight();
        statusBarHeight = SystemUtils.getStatusBarHeight(mAppContext);

        // The views are not laid out yet, so an UNSPECIFIED spec of size 0 lets each report its
        // natural size. floatView has not been attached to any window at this point either.
        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        linear_footer.measure(w, h);
        floatView.measure(w, h);
        height = linear_footer.getMeasuredHeight();
        float_view_height = floatView.getMeasuredHeight();

        x = padding;
        // Places the float window just above the footer. Example: screen height 1920, float 150,
        // footer 120, status bar 60, padding 10 gives y = 1920-150-120-60-10 = 1580, with x = 10.
        y = application.SCREEN_HEIGHT - float_view_height - height - statusBarHeight - padding;


        IntentFilter filter = new IntentFilter();
        filter.addAction("MAIN_ACTIVITY_ACTION");
        // loginReceiver handles the update and login broadcasts sent with this action; onDestroy
        // unregisters it.
        registerAppReceiver(loginReceiver, filter);

        shareResultReceiver = new ShareResultReceiver();
        IntentFilter shareResultIntentFilter = new IntentFilter("SHARE_RESULT_ACTION");
        registerAppReceiver(shareResultReceiver, shareResultIntentFilter);

        // Must follow the x and y computation, since createView copies them into the window
        // params.
        createView();
        // Launch counter kept in preferences. It is written back only when it equals 1. The first
        // launch reads 0, stores 1 and runs checkFloatWindow. Every later launch reads 1, computes
        // 2 and stores nothing, so the check runs once.
        mCount = PreferencesUtils.getInt(mAppContext, "mCount", 0);
        mCount++;
        if (mCount == 1) {
            PreferencesUtils.putInt(mAppContext, "mCount", mCount);
            checkFloatWindow();
        }
        // Starts the version check; UpdateAppCallBack handles the response asynchronously.
        UpdateAppCallBack updateAppCallBack = new UpdateAppCallBack(mAppContext);
        application.httpUtils.send(GET, "http://update.gameportal.example/android/versioninfo.xml",
                updateAppCallBack);
    }

    protected void initializationViews() {
        Intent intent = getIntent();
        // A POSITION extra selects the starting tab. Removing it means this intent object no
        // longer carries it after being read here.
        if (null != intent && intent.hasExtra("POSITION")) {
            position = intent.getIntExtra("POSITION", 0);
            intent.removeExtra("POSITION");
        }

        ptWebView.setOnRefreshListener(webWiewRefreshListener);
        ptWebView.setPullRefreshEnabled(true);
        webView = ptWebView.getRefreshableView();
        configWebView(webView, object);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        webView.setDownloadListener(downloadListener);
        // setLayerType only exists from API 11, hence the version guard.
        if (CURRENT_SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Created here but only shown once createView adds it to the WindowManager.
        floatView = new FloatView(mAppContext);
        floatView.setImageResource(R.drawable._float_1);
        floatView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(mAppContext, DownloadIndexActivity.class));
            }
        });
        String[] titles = getResources().getStringArray(R.array.bottom);
        // The tag i set in this loop is what onBottomClickListener reads back to know which tab
        // was tapped.
        for (int i = 0; i < btn_ids.length; i++) {
            buttons[i] = (ImageTextButton) findViewById(btn_ids[i]);
            buttons[i].setImageResource(image_ids_1[i]);
            buttons[i].setText(titles[i]);
            buttons[i].setTextColor(COLOR_1);
            buttons[i].setOnClickListener(onBottomClickListener);
            buttons[i].setTag(i);
        }
        // Highlights the starting tab. Unlike changeBottom, this does not set COLOR_4 on the other
        // buttons' backgrounds.
        buttons[position].setBackgroundColor(COLOR_3);
        buttons[position].setTextColor(COLOR_2);
        buttons[position].setImageResource(image_ids_2[position]);

        webView.loadUrl(URLS[position]);
        // With focus disabled, the field acts only as a button that opens the search page; the
        // keyboard never opens here.
        editext.clearFocus();//去掉edittext的光标
        editext.setFocusable(false);//去掉自动获取焦点
        editext.setFocusableInTouchMode(false);//去掉自动获取焦点
        editext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mAppContext, NewsActivity.class);
                String mSearch = "/s/g/";
                // The search path depends on the current tab. Tabs 2, 3 and 4 all end up with
                // "/s/g/", because tab 4 keeps the default.
                if (position == 0) {
                    mSearch = "/s/f/";
                } else if (position == 1) {
                    mSearch = "/s/a/";
                } else if (position == 2) {
                    mSearch = "/s/g/";
                } else if (position == 3) {
                    mSearch = "/s/g/";
                }
                intent.putExtra("M_URL", mSearch);
                intent.putExtra("M_TITLE", "搜索");
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });
    }

    /**
     * 动态
     */
    @OnClick(R.id.dynamic)
    public void dynamic(View v) {
        // Calls a function defined by the loaded page; it has effect only if the current page
        // defines it.
        webView.loadUrl("javascript:MO365.Dgt.open();");
    }

    /**
     * 分享
     */
    @OnClick(R.id.share_1)
    public void share(View v) {
        ShareUtills.showShareDialog(mAppContext);
    }

    /*判断系统的悬浮窗口权限*/
    protected void checkFloatWindow() {
        // Compares the first line returned by getSystemProperty with "V6". On a match it shows a
        // dialog whose negative button (labelled yes) opens the permission editor, while the
        // positive button only dismisses.
        if (getSystemProperty().equals("V6")) {
            AlertDialog dialog = new AlertDialog.Builder(mAppContext)
                    .setTitle("浮窗设置")
                    .setMessage("检测到您的系统为MIUI V6系统，可能无法显示浮窗，这将直接影响本应用的正常使用，是否立即前往设置？(您也可以手动打开该应用的权限管理界面来显示浮窗)")
                    .setNegativeButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            openMiuiPermissionActivity(mAppContext);
                        }
                    })
                    .setPositiveButton("否", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            dialog.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Double back press to exit. Example: a press at t=10000 ms shows the toast and sets
        // exitTime=10000. A press at 11500 is 1500 ms later, so the activity finishes. A press at
        // 12500 would instead show the toast again and reset exitTime.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                toastSomething("再按一次退出程序", Toast.LENGTH_SHORT);
                exitTime = System.currentTimeMillis();
            } else {
                overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                // The float view belongs to the WindowManager, not to this layout, so it has to be
                // removed explicitly; onDestroy checks getParent so it does not remove it a second
                // time.
                application.wm.removeView(floatView);
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        // The float window is shown only on tabs 0 and 2, the same rule changeBottom applies. Its
        // icon switches to _float_2 whenever the download manager has any entries.
        if (position == 0 || position == 2) {
            floatView.setVisibility(View.VISIBLE);
        }
        if (downloadManager.getDownloadInfoListCount() == 0) {
            floatView.setImageResource(R.drawable._float_1);
        } else {
            floatView.setImageResource(R.drawable._float_2);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The window is a system alert, independent of this activity, so it is hidden here or it
        // would stay over other screens.
        floatView.setVisibility(View.GONE);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (null != loginReceiver)
            unregisterReceiver(loginReceiver);
        if (null != shareResultReceiver)
            unregisterReceiver(shareResultReceiver);
        // After onKeyDown has removed the view its parent is null, so this guard skips a second
        // removal.
        if (floatView.getParent() != null)
            application.wm.removeView(floatView);
        try {
            // A failure while clearing the cache is only logged, so super.onDestroy still runs.
            clearWebViewCache();
        } catch (Exception e) {
            LogUtils.e(e.getMessage(), e);
        }
        super.onDestroy();
    }

    /**
     * Resets all five buttons to the unselected style, then highlights the chosen one. The
     * parameter shadows the field, so callers assign the field in the same expression.
     */
    public void changeBottom(int position) {
        for (int i = 0; i < btn_ids.length; i++) {
            buttons[i].setImageResource(image_ids_1[i]);
            buttons[i].setTextColor(COLOR_1);
            buttons[i].setBackgroundColor(COLOR_4);
        }
        buttons[position].setImageResource(image_ids_2[position]);
        buttons[position].setTextColor(COLOR_2);
        buttons[position].setBackgroundColor(COLOR_3);

        // Tab 4 swaps the header to the dynamic title and turns on double-tap-to-top; every other
        // tab restores the search header.
        if (position == 4) hideView();
        else showView();

        if (floatView != null) {
            if (position == 2 || position == 0) {
                floatView.setVisibility(View.VISIBLE);
            } else {
                floatView.setVisibility(View.GONE);
            }
        }


        webView.loadUrl(URLS[position]);
    }

    /**
     * Deletes depth first: children first, then the directory itself, since a non-empty directory
     * cannot be removed. For a plain file delete runs twice, and the second call just returns
     * false.
     */
    public void deleteFile(File file) {
        Log.i(getPackageName(), "delete file path=" + file.getAbsolutePath());
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
            file.delete();
        } else {
            Log.e(getPackageName(), "delete file no exists " + file.getAbsolutePath());
        }
    }

    /**
     * Removes the two WebView databases, then the two cache directories under the files and cache
     * dirs. A failure deleting the databases is printed and the directories are still processed.
     */
    public void clearWebViewCache() throws Exception {
        try {
            this.deleteDatabase("webview.db");
            this.deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }
        //清空所有Cache
        File appCacheDir = new File(this.getFilesDir().getAbsolutePath() + "/webcache");
        Log.i(getPackageName(), "appCacheDir path=" + appCacheDir.getAbsolutePath());

        File webviewCacheDir = new File(this.getCacheDir().getAbsolutePath() + "/webviewCache");
        Log.i(getPackageName(), "webviewCacheDir path=" + webviewCacheDir.getAbsolutePath());

        if (webviewCacheDir.exists()) {
            deleteFile(webviewCacheDir);
        }
        if (appCacheDir.exists()) {
            deleteFile(appCacheDir);
        }
    }

    /*************************** self ***************************/

    private void createView() {
        // TYPE_SYSTEM_ALERT gives the button its own window outside the activity. NOT_FOCUSABLE
        // leaves key events, such as back, with the activity, and NOT_TOUCH_MODAL passes touches
        // outside the button to the windows below. LEFT|TOP gravity makes x and y offsets from the
        // top-left corner.
        WindowManager.LayoutParams windowManagerParams = MyApplication.getInstance().getWindowParams();
        windowManagerParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        windowManagerParams.format = PixelFormat.RGBA_8888;
        // 设置Window flag
        windowManagerParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowManagerParams.gravity = Gravity.LEFT | Gravity.TOP;
        windowManagerParams.x = x;
        windowManagerParams.y = y;
        windowManagerParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowManagerParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        application.wm.addView(floatView, windowManagerParams);
    }

    /**
     * Returns the top activity of the first running task; get(0) assumes the returned list is not
     * empty.
     */
    public static ComponentName getTopComponentName(Context context) {
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningTasks(1).get(0).topActivity;
    }

    /*打开miui的权限管理界面*/
    public void openMiuiPermissionActivity(Context context) {
        // Targets an explicit component in another package and passes this app's package name, so
        // the permission screen opens for this app.
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setClassName("com.miui.securitycenter",
                "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
        intent.putExtra("extra_pkgname", context.getPackageName());
        context.startActivity(intent);
    }

    /*判断系统版本*/
    public String getSystemProperty() {
        // Runs getprop as a separate process and returns the first line of its output. If the
        // process cannot be started, it logs and returns "UNKNOWN".
        String line;
        BufferedReader input = null;
        try {
            Process p = Runtime.getRuntime().exec("getprop ro.miui.ui.version.name");
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            return line;
        } catch (IOException ex) {
            LogUtils.e(ex.getMessage(), ex);
            line = "UNKNOWN";
        }
        return line;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isMiuiFloatWindowOpAllowed(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return (context.getApplicationInfo().flags & (1 << 27)) == 1;
        } else {
            return false;
        }
    }

    /**
     * Header layout for tab 4. It also attaches the double-tap listener to the top bar, and
     * showView detaches it.
     */
    public void hideView() {
        imageview.setVisibility(View.INVISIBLE);
        editext.setVisibility(View.GONE);
        share_1.setVisibility(View.GONE);
        text_dynamic.setVisibility(View.VISIBLE);
        dynamic.setVisibility(View.VISIBLE);
        relative_top.setOnTouchListener(listener);

    }

    public void showView() {
        imageview.setVisibility(View.VISIBLE);
        editext.setVisibility(View.VISIBLE);
        share_1.setVisibility(View.VISIBLE);
        text_dynamic.setVisibility(View.GONE);
        dynamic.setVisibility(View.GONE);

        relative_top.setOnTouchListener(null);

    }


    /*************************** inners ***************************/

    public class JsObject {
        /**
         * Runs on the WebView's JavaScript thread, not the UI thread. It expects
         * "name|icon|id|size|path", split on a literal pipe (escaped because split takes a regex),
         * and prefixes the site base to the path. Fewer than five parts throws
         * ArrayIndexOutOfBoundsException.
         */
        @JavascriptInterface
        public void getDownloadInfo(String msg) {
            String[] details = msg.split("\\|");
            gameName = details[0];
            iconUrl = details[1];
            gameId = details[2];
            gameSize = details[3];
            webUrl = "http://m.gameportal.example".concat(details[4]);
        }

        /**
         * JavaScript calls arrive off the UI thread, so the reload is posted to it; WebView
         * methods must run on the UI thread.
         */
        @JavascriptInterface
        public void reload() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(URLS[position]);
                }
            });
        }

        /**
         * The title string is parsed as a tab index and stored in position before changeBottom
         * runs. A non-numeric value throws NumberFormatException inside the posted runnable.
         */
        @JavascriptInterface
        public void setTitle(final String title) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    changeBottom(position = Integer.valueOf(title));
                }
            });
        }

        /**
         * Sets flags by substring match, then opens WaitingLogin. The flags are consumed when
         * loginReceiver gets KEY_LOGIN_STATE_TARGET.
         */
        @JavascriptInterface
        public void waitingLogin(String msg) {
            if (msg.contains("qiandao")) isSignIn = true;
            if (msg.contains("zhuanbi")) isZhuanbi = true;
            if (msg.contains("user1")) {
                application.isUser = true;
            }
            Intent intent = new Intent(mAppContext, WaitingLogin.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }

        @JavascriptInterface
        public void hideFloatView () {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    floatView.setVisibility(View.GONE);
                }
            });
        }

        /**
         * Expects "title|path". isGameDetailPage picks GameDetailActivity or NewsActivity, and the
         * path is prefixed with the site base.
         */
        @JavascriptInterface
        public void openWeb(String detail) {
            String[] details = detail.split("\\|");
            Intent intent = new Intent();
            if (isGameDetailPage(details[1]))
                intent.setClass(mAppContext, GameDetailActivity.class);
            else
                intent.setClass(mAppContext, NewsActivity.class);
            intent.putExtra("M_TITLE", details[0]);
            intent.putExtra("M_URL", "http://m.gameportal.example".concat(details[1]));
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }

        @JavascriptInterface
        public void setAccessNetwork() {
            NetworkUtils.setNetworkMethod(mAppContext);
        }

        /**
         * Reloads the current tab only when the network is connected; otherwise it does nothing.
         */
        @JavascriptInterface
        public void refreshWebView() {
            if (isNetWorkConnected())
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(URLS[position]);
                    }
                });
        }

        @JavascriptInterface
        public void copyText(String content) {
            SystemUtils.copyTextToClip(mAppContext, content);
        }

        /**
         * getLaunchIntentForPackage returns null when the package has no launchable activity, so
         * nothing starts in that case.
         */
        @JavascriptInterface
        public void runGame(String packageName) {
            PackageManager packageManager = mAppContext.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            // the package may no longer be installed
            if (intent != null) {
                mAppContext.startActivity(intent);
            }
        }

        @JavascriptInterface
        public void ManagerGame() {
            skipPage(GameIndexActivity.class);
        }
    }

    /**
     * Launch counter read from and written to preferences in initializationValue.
     */
    int mCount = 0;
    private ButtonOnTouchListener listener = new ButtonOnTouchListener();

    /**
     * Detects a double tap within 500 ms on the top bar and scrolls the WebView to the top.
     * Example: downs at 1000 and 1300 ms differ by 300, so it scrolls and resets. Downs at 1000
     * and 1700 reset count first, because 700 > 500, so the second down counts as a new first tap.
     * Returning false leaves the touch for other handlers.
     */
    private class ButtonOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (firstClick != 0 && System.currentTimeMillis() - firstClick > 500) {
                    count = 0;
                }
                count++;
                if (count == 1) {
                    firstClick = System.currentTimeMillis();
                } else if (count == 2) {
                    lastClick = System.currentTimeMillis();
                    if (lastClick - firstClick < 500) {
                        webView.scrollTo(0, 0);
                    }
                    clear();
                }
            }
            return false;
        }

        private void clear() {
            count = 0;
            firstClick = 0;
            lastClick = 0;

        }
    }

    /**
     * The tag is the button index set in initializationViews. It is stored in position, then the
     * tab bar and page are updated.
     */
    private View.OnClickListener onBottomClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            changeBottom(position = (Integer) v.getTag());
        }
    };

    /* 监听网页handler Method ########### start */

    private WebViewClient webViewClient = new WebViewClient() {

        // openOtherSite gets the first chance to handle the URL. Otherwise it loads in this same
        // WebView. Returning true in both cases stops the system from handling the URL itself.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (openOtherSite(url))
                return true;
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        // Ends a pull refresh, labelling it with the current time. Then, after every page load, it
        // passes local game info to the page's JavaScript, wrapped in single quotes.
        @Override
        public void onPageFinished(WebView view, String url) {

            if (ptWebView != null && ptWebView.isPullRefreshing()) {
                String time = SystemUtils.formatDateTime(System.currentTimeMillis());
                ptWebView.setLastUpdatedLabel(time);
                ptWebView.onPullDownRefreshComplete();
            }
            // 注入js方法
            webView.loadUrl("javascript:MO365.App.mygame('" + getLocalGamesInfo2() + "');");
            webView.loadUrl("javascript:MO365.App.appHave('" + getLocalGamesInfo() + "');");

        }
    };

    /**
     * Three specific pages reload themselves; any other URL returns to the current tab's page.
     * When offline, or when the WebView has no URL, it shows the bundled no-wifi page.
     */
    private PullToRefreshBase.OnRefreshListener<WebView> webWiewRefreshListener = new PullToRefreshBase.OnRefreshListener<WebView>() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<WebView> refreshView) {
            String url = webView.getUrl();
            if (isNetWorkConnected() && null != url) {
                if ("http://m.gameportal.example/act/mygifts.html".equals(url)) {
                    webView.loadUrl("http://m.gameportal.example/act/mygifts.html");
                } else if ("http://m.gameportal.example/act/myyuding.html".equals(url)) {
                    webView.loadUrl("http://m.gameportal.example/act/myyuding.html");
                } else if ("http://m.gameportal.example/kc/".equals(url)) {
                    webView.loadUrl("http://m.gameportal.example/kc/");
                } else {
                    webView.loadUrl(URLS[position]);
                }
            } else {
                webView.loadUrl("file:///android_asset/no-wifi.html");
            }
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<WebView> refreshView) {
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {

        // The bar is hidden at 100 percent and shown for any lower value.
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (null != progressBar) {
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.invalidate();
                super.onProgressChanged(view, newProgress);
            }
        }
    };

    /**
     * Builds the download record from the URL and the game fields last set by getDownloadInfo. The
     * float position is converted to offsets from the screen center, with integer division before
     * the float subtraction. Example: on 1080x1920, getX 100 and getY 200 give (-440, -760). An x
     * of 0 gives (-540, -960).
     */
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                    String mimetype, long contentLength) {
            DownloadInfo downloadInfo = new DownloadInfo(url, StringUtils
                    .obtainFileName(url), StringUtils.obtainTarget(url), gameId,
                    gameName, StringUtils.obtainGameSize(contentLength), iconUrl, webUrl);
            float x = floatView.getX();
            float y = floatView.getY();

            if (x == 0) {
                x = -application.SCREEN_WIDTH / 2;
                y = -application.SCREEN_HEIGHT / 2;
            } else {
                x = x - application.SCREEN_WIDTH / 2;
                y = y - application.SCREEN_HEIGHT / 2;
            }

            try {
                DownloadUtils.addNewDownloadTask(mAppContext, downloadInfo, image_move, floatView, x, y);
            } catch (DbException e) {
                // A database error while adding the task is only logged; the download is then not
                // queued.
                LogUtils.e("DOWNLOAD_ERROE", e);
            }
        }
    };

    /* 监听网页handler Method ########### stop */

    /*************************** boardcast ***************************/

    protected BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        // Handles three extras independently, so one intent may trigger several actions. An update
        // check downloads in the background on Wi-Fi and otherwise asks with a dialog. A finished
        // Wi-Fi download shows the install dialog.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.hasExtra("KEY_UPDATE_STATE_TARGET")) {
                    LogUtils.i("====检查更新");
                    if (application.netWorkType == NetWorkType.TYPE_WIFI) {
                        LogUtils.i("====WIFI");
                        application.service.execute(new DownloadTask(context, application.updateUrl,
                                "DOWN_TYPE_WIFI"));
                    } else {
                        AlertDialog updateDialog = new AlertDialog.Builder(context).create();
                        DialogUtils.showUpdateDialog(context, updateDialog);
                        LogUtils.i("====不是WIFI");
                    }
                }
                if (intent.hasExtra("KEY_UPDATE_STATE_TARGET_WIFI")) {
                    AlertDialog installDialog = new AlertDialog.Builder(context).create();
                    String target = intent.getStringExtra("KEY_UPDATE_STATE_TARGET_WIFI");
                    DialogUtils.showUpdateDialogWIFI(context, installDialog, target);
                }
                if (intent.hasExtra("KEY_LOGIN_STATE_TARGET")) {

                    // Loads the URL sent with the login result. After 600 ms it opens the sign-in
                    // and/or earn pages requested via waitingLogin, reloads the current tab and
                    // clears both flags.
                    String url = intent.getStringExtra("KEY_LOGIN_STATE_TARGET");
                    webView.loadUrl(url);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isSignIn) {
                                Intent intent = new Intent(mAppContext, NewsActivity.class);
                                intent.putExtra("M_TITLE", "签到");
                                intent.putExtra("M_URL", "http://m.gameportal.example".concat("/qiandao/"));
                                startActivity(intent);
                            }
                            if (isZhuanbi) {
                                Intent intent = new Intent(mAppContext, NewsActivity.class);
                                intent.putExtra("M_TITLE", "赚M币");
                                intent.putExtra("M_URL", "http://m.gameportal.example".concat("/zhuanbi/"));
                                startActivity(intent);
                            }
                            webView.loadUrl(URLS[position]);
                            isSignIn = false;
                            isZhuanbi = false;
                        }
                    }, 600);
                }
            }
        }
    };

    /**
     * Double-tap state for ButtonOnTouchListener: the tap count and the times of the first and
     * second taps, in milliseconds since the epoch; clear resets all three to 0.
     */
    private int count = 0;
    private long firstClick = 0;
    private long lastClick = 0;
}
