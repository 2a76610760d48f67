/*
 * Stand-in for ShareSDK's AuthorizeAdapter, the hook an app uses to restyle the authorization
 * page. The stand-in shows no authorization page, so nothing calls an adapter; the members the
 * app's adapters call are here so they build.
 */
package cn.sharesdk.framework.authorize;

import android.view.View;

public abstract class AuthorizeAdapter {

	private View titleLayout;
	private View bodyView;

	public void onCreate() {
	}

	public void onDestroy() {
	}

	public boolean onFinish() {
		return false;
	}

	public void hideShareSDKLogo() {
	}

	public void disablePopUpAnimation() {
	}

	public View getTitleLayout() {
		return titleLayout;
	}

	public View getBodyView() {
		return bodyView;
	}
}
