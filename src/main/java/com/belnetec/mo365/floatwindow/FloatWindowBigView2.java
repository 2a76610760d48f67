/*
 * Shows a second large floating window that hosts a WebView, with buttons to close it and to step
 * back through its history. Construction inflates the layout, stores its declared size in static
 * fields, and loads a topic page for the game id held by MyApplication. Closing swaps this window
 * for the small floating window through MyWindowManager. Links clicked inside the page stay in the
 * same WebView.
 */
package com.belnetec.mo365.floatwindow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.belnetec.mo365.R;
import com.belnetec.mo365.base.MyApplication;

public class FloatWindowBigView2 extends LinearLayout {

    /**
     * 记录大悬浮窗的宽度
     */
    public static int viewWidth;

    /**
     * 记录大悬浮窗的高度
     */
    public static int viewHeight;

    public FloatWindowBigView2(final Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.float_window_big_2, this);
        View view = findViewById(R.id.big_window_layout2);
        // Read from layout params, not from a measured size, because no layout pass has run yet
        // inside the constructor. The fields are static, so each new instance overwrites the
        // values left by the previous one.
        viewWidth = view.getLayoutParams().width;
        viewHeight = view.getLayoutParams().height;
        Button close = (Button) findViewById(R.id.close2);
        Button back = (Button) findViewById(R.id.back2);
        final WebView webView= (WebView) findViewById(R.id.webview2);
        webView.getSettings().setJavaScriptEnabled(true);
//关闭按钮：
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The big window is removed before the small one is created, so both are never
                // shown at once.
                MyWindowManager.removeBigWindow2(context);
                MyWindowManager.createSmallWindow(context);
            }
        });
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the first page of history there is nothing to go back to, so the press does
                // nothing.
                if (webView.canGoBack()){
                    webView.goBack();
                }

            }
        });
        webView.setWebViewClient(new WebViewClient(){
            // 链接在当前WebView内打开
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps navigation inside this WebView
                // instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
        // gameId is read once at construction, so a later change to it does not reload this page.
        webView.loadUrl("http://m.gameportal.example/article/topic.php?bottom=hide&from=2&gid="+ MyApplication.getInstance().gameId);
    }
}
