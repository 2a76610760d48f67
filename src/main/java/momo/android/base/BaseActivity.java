package momo.android.base;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;

import com.baidu.mobstat.StatService;

import momo.android.bean.ContentValue;
import momo.android.main.activity.MainApplication;

import net.tsz.afinal.FinalActivity;

/**
 * Base for the app's activities; each instance registers itself in the shared application activity
 * list on creation.
 */
public class BaseActivity extends FinalActivity implements ContentValue {

	protected String tag = "momo.android.base";

	protected String DOWNLOAD_KEY = "DOWNLOAD_KEY";

	protected MainApplication application = MainApplication.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application.activities.add(this);
	}

	protected void skipPage(Class<?> _class) {
		Intent intent = new Intent(this, _class);
		startActivity(intent);
	}

	protected void toastSomething(String content) {
		// The toast uses the application context, so it holds no reference to this activity.
		Toast toast = Toast.makeText(application, content, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Whether the page is one of the portal's own: a WebView carrying the js interface opens only these
	 * pages, other links go to the browser.
	 */
	protected boolean isPortalPage(String url) {
		String host = Uri.parse(url).getHost();
		return host != null && host.matches("(.+\\.)?(gamesite|gamehub|gamecenter|gamebox)\\.example");
	}

	/**
	 * Opens a web page of another site in the browser instead of the WebView that carries the js
	 * interface; returns whether it did.
	 */
	protected boolean openOtherSite(String url) {
		if (!url.startsWith("http") || isPortalPage(url)) {
			return false;
		}
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Stats and push sessions resume here and pause in onPause, in step with the activity
		// lifecycle.
		StatService.onResume(this);
		JPushInterface.onResume(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		JPushInterface.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Any activity built on this class stops ShareSDK when destroyed, before the superclass
		// teardown runs.
		ShareSDK.stopSDK(getApplicationContext());
		super.onDestroy();
	}
}
