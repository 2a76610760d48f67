/*
 * Entry point for the share pickers: each method initializes ShareSDK with a connection timeout of
 * 10000, builds the item listener and stores a newly created dialog in the static alertDialog
 * before showing it. The static handler later closes whichever dialog was stored last, so opening
 * a second picker replaces the one it can close.
 */
package com.belnetec.mo365.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

import cn.sharesdk.framework.ShareSDK;

import com.belnetec.mo365.R;
import com.belnetec.mo365.bean.ContentValue;
import com.belnetec.mo365.bean.ShareContent;

public class ShareUtills implements ContentValue {

	static AlertDialog alertDialog;
	
	/**
	 * Read and cleared by SharePlatformListener when a share completes; while true, it stops the
	 * result broadcast for a share started without a handler.
	 */
	public static boolean SHARE_NEWS = false;
	
	public static void showShareDialog(Activity mAppContext) {
		ShareSDK.initSDK(mAppContext);
		ShareSDK.setConnTimeout(10000);
		ShareContent shareContent = new ShareContent();
		// The share content comes from string resources, not from the caller.
		shareContent.text = mAppContext.getString(R.string.share_text);
		shareContent.url = mAppContext.getString(R.string.share_url);
		shareContent.image_url = mAppContext.getString(R.string.share_image);
		
		ShareItemClickListener shareItemClickListener = new ShareItemClickListener(mAppContext, shareContent, handler);
		alertDialog = new AlertDialog.Builder(mAppContext).create();
		AlertDialogUtils.showShareDialog(mAppContext, alertDialog,shareItemClickListener);
	}
	
	public static void showShareDialogWithDynamic(Activity mAppContext,
			ShareContent shareContent, Handler mHandler) {

		ShareSDK.initSDK(mAppContext);
		ShareSDK.setConnTimeout(10000);
		
		ShareItemWithDynamicListener shareItemWithDynamicListener = 
				new ShareItemWithDynamicListener(mAppContext,shareContent, mHandler,handler);
		alertDialog = new AlertDialog.Builder(mAppContext).create();
		AlertDialogUtils.showShareDialogWithDynamic(mAppContext, alertDialog,	shareItemWithDynamicListener);
	
	}

	// Closes the share dialog once an item has been picked
	private static Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The null and isShowing checks make repeated messages harmless once the dialog is
			// already closed.
			if(alertDialog != null && alertDialog.isShowing()){
				alertDialog.dismiss();
			}
		};
	};
}
