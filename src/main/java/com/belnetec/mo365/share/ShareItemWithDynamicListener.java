/*
 * Handles taps in the eight-entry share grid, where position 0 asks the caller to post a dynamic
 * and positions 1 to 7 are the platforms of ShareItemClickListener shifted by one. The two
 * handlers are kept apart: mHandler2 receives every tap, while mHandler is the caller's handler,
 * which receives the dynamic request and is passed on to the platform shares.
 */
package com.belnetec.mo365.share;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import com.belnetec.mo365.bean.ContentValue;
import com.belnetec.mo365.bean.ShareContent;
import com.belnetec.mo365.utils.NotificationUtils;

public class ShareItemWithDynamicListener implements AdapterView.OnItemClickListener,ContentValue {

	private Activity mAppContext;
	private ShareContent shareContent;
	private Handler mHandler;
	private Handler mHandler2;

	public ShareItemWithDynamicListener(Activity mAppContext,
			ShareContent shareContent, Handler mHandler,Handler mHandler2) {
		super();
		this.mAppContext = mAppContext;
		this.shareContent = shareContent;
		this.mHandler = mHandler;
		this.mHandler2 = mHandler2;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Every tap, position 0 included, sends the position to mHandler2 first; with the handler
		// from ShareUtills this closes the picker.
		mHandler2.sendEmptyMessage(position);
		switch (position) {
		case 0:
			mHandler.sendEmptyMessage(MSG_SHARE_DYNAMIC);
			break;
		case 1:
			// Passing the caller's handler means a completed share sends it MSG_SHARE_GAME instead
			// of the broadcast.
			SharePlatformUtils.shareToSinaWeibo(mAppContext, shareContent, mHandler);
			break;
		case 2:
			SharePlatformUtils.shareToTencentWeibo(mAppContext, shareContent, mHandler);
			break;
		case 3:
			NotificationUtils.showNotificationStart(mAppContext);
			SharePlatformUtils.shareToQZone(mAppContext,shareContent,mHandler);
			break;
		case 4:
			NotificationUtils.showNotificationStart(mAppContext);
			SharePlatformUtils.shareToQQ(mAppContext,shareContent,mHandler);
			break;
		case 5:
			NotificationUtils.showNotificationStart(mAppContext);
			SharePlatformUtils.shareToWechat(mAppContext,shareContent,mHandler);
			break;
		case 6:
			NotificationUtils.showNotificationStart(mAppContext);
			SharePlatformUtils.shareToWechatMoments(mAppContext,shareContent,mHandler);
			break;
		case 7:
			SharePlatformUtils.shareToMore(mAppContext, shareContent);
			break;
		}
		
	}

}
