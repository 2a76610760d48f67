/*
 * Customises ShareSDK's authorization screen when it is created: the SDK logo, its pop-up
 * animation and the title bar are turned off, and the body's parent slides in from the left over
 * 200 ms.
 */
package momo.android.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;

public class MyAdapter extends AuthorizeAdapter {
	
	@Override
	public void onCreate() {
		hideShareSDKLogo();
		disablePopUpAnimation();
		getTitleLayout().setVisibility(View.GONE);
		View rv = (View) getBodyView().getParent();
		TranslateAnimation ta = new TranslateAnimation(
		Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0,
		Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		ta.setDuration(200);
		rv.setAnimation(ta);
		}
		@Override
		public void onDestroy() {
		super.onDestroy();
		}
		@Override
		public boolean onFinish() {
		return super.onFinish();
		}
}
