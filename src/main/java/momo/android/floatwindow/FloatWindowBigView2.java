/*
 * Builds the expanded floating window, which shows a game topic page for the current game_id in a
 * WebView. One button steps back through page history and another collapses the window to the
 * small floating ball. Inflating the layout also records its configured size in the static
 * viewWidth and viewHeight.
 */
package momo.android.floatwindow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.belnetec.mo365.R;

import momo.android.main.activity.MainApplication;

/**
 * 浮窗大窗口的布局逻辑
 */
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
		// These are the layout's declared sizes, read before any layout pass has run.
		viewWidth = view.getLayoutParams().width;
		viewHeight = view.getLayoutParams().height;
		Button close = (Button) findViewById(R.id.close2);
		final Button back = (Button) findViewById(R.id.back2);
		final WebView webView = (WebView) findViewById(R.id.webview2);
		webView.getSettings().setJavaScriptEnabled(true);
		close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MyWindowManager.removeBigWindow2(context);
				MyWindowManager.createSmallWindow(context);
			}
		});
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (webView.canGoBack()) {
					webView.goBack();
				}
			}
		});
		// Loading each link in this same view and returning true keeps navigation inside the
		// floating window.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		// game_id comes from the services' isMyGame.
		webView.loadUrl("http://m.gamehub.example/article/topic.php?bottom=hide&from=2&gid="+MainApplication.getInstance().game_id);
	}

}
