/*
 * Customizes the ShareSDK authorization page. onCreate hides the logo, the pop-up animation and
 * the title bar, then slides the page in from the left. The other overrides only defer to the base
 * class.
 */
package com.belnetec.mo365.setting;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;

public class MyShareAdapter extends AuthorizeAdapter {

	public void onCreate() {
		hideShareSDKLogo();
		
		disablePopUpAnimation();
		
		getTitleLayout().setVisibility(View.GONE);
		
		 View pageView = (View)getBodyView().getParent();  
         // A from-X of -1 relative to self starts the page one full width to the left, and it ends
         // in place after 200 ms.
         TranslateAnimation myAnim = new TranslateAnimation(
                 Animation.RELATIVE_TO_SELF, -1,
                 Animation.RELATIVE_TO_SELF, 0,
                 Animation.RELATIVE_TO_SELF, 0,
                 Animation.RELATIVE_TO_SELF, 0);  
         myAnim.setDuration(200);  
         pageView.setAnimation(myAnim); 
		 
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	


	public boolean onFinish() {
		
		return super.onFinish();
	}
	
}
