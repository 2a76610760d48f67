/*
 * Stand-in for ShareSDK's Platform: authorize() and share(ShareParams) answer the listener at once
 * with onComplete, as a service that accepted them; isValid() is true once authorized. The last
 * parameters shared are kept. Authorizing runs the app's AuthorizeAdapter (named by the
 * application's meta-data "AuthorizeAdapter") over a plain page of a title bar and a body.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;

import java.util.HashMap;

public class Platform {

	public static final int SHARE_WEBPAGE = 4;
	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_SHARE = 9;

	private final String name;
	private PlatformActionListener listener;
	private boolean valid;
	private ShareParams lastShared;
	private AuthorizeAdapter lastAdapter;
	Context context;

	public Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public boolean isValid() {
		return valid;
	}

	public void authorize() {
		valid = true;
		runAuthorizeAdapter();
		if (listener != null) {
			listener.onComplete(this, ACTION_AUTHORIZING, new HashMap<String, Object>());
		}
	}

	public void share(ShareParams params) {
		lastShared = params;
		if (listener != null) {
			// ShareSDK passes the platform's reply in res; here res is a copy of the parameters
			// that were set.
			listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>(params.values));
		}
	}

	private void runAuthorizeAdapter() {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			String name = info.metaData == null ? null : info.metaData.getString("AuthorizeAdapter");
			if (name == null) {
				return;
			}
			AuthorizeAdapter adapter = (AuthorizeAdapter) Class.forName(name).newInstance();
			FrameLayout page = new FrameLayout(context);
			LinearLayout title = new LinearLayout(context);
			FrameLayout body = new FrameLayout(context);
			page.addView(title);
			page.addView(body);
			adapter.setPage(title, body);
			adapter.onCreate();
			adapter.onFinish();
			adapter.onDestroy();
			lastAdapter = adapter;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The adapter the last authorization ran, or null. */
	public AuthorizeAdapter getLastAdapter() {
		return lastAdapter;
	}

	/** What share() was last given, or null. */
	public ShareParams getLastShared() {
		return lastShared;
	}

	public static class ShareParams {
		final HashMap<String, Object> values = new HashMap<String, Object>();

		public void setText(String text) {
			values.put("text", text);
		}

		public void setUrl(String url) {
			values.put("url", url);
		}

		public void setImageUrl(String imageUrl) {
			values.put("imageUrl", imageUrl);
		}

		public void setTitle(String title) {
			values.put("title", title);
		}

		public void setTitleUrl(String titleUrl) {
			values.put("titleUrl", titleUrl);
		}

		public void setSite(String site) {
			values.put("site", site);
		}

		public void setSiteUrl(String siteUrl) {
			values.put("siteUrl", siteUrl);
		}

		public void setShareType(int shareType) {
			values.put("shareType", shareType);
		}

		/** A value set above, by its setter's name without "set" ("text", "url", ...). */
		public Object get(String key) {
			return values.get(key);
		}
	}
}
