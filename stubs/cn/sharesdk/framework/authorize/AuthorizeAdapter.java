/*
 * Stand-in for ShareSDK's AuthorizeAdapter, the hook an app uses to restyle the authorization
 * page: Platform.authorize() hands it the page's title bar and body, then calls onCreate,
 * onFinish and onDestroy.
 */
package cn.sharesdk.framework.authorize;

import android.view.View;

public abstract class AuthorizeAdapter {

	private View titleLayout;
	private View bodyView;

	public void setPage(View titleLayout, View bodyView) {
		this.titleLayout = titleLayout;
		this.bodyView = bodyView;
	}

	public void onCreate() {
	}

	public void onDestroy() {
	}

	public boolean onFinish() {
		return false;
	}

	/**
	 * Empty here; ShareSDK hides its logo on the authorization page.
	 */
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
