/*
 * Handles taps in the seven-entry share grid: it first tells the handler which position was
 * picked, then starts the matching platform share with a null result handler.
 */
package com.belnetec.mo365.share;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import com.belnetec.mo365.bean.ShareContent;
import com.belnetec.mo365.utils.NotificationUtils;

public class ShareItemClickListener implements AdapterView.OnItemClickListener {

	private Activity mAppContext;
	private ShareContent shareContent;
	private Handler handler;

	public ShareItemClickListener(Activity mAppContext,ShareContent shareContent,Handler handler) {
		super();
		this.mAppContext = mAppContext;
		this.shareContent = shareContent;
		this.handler = handler;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position is sent as the message code; with the handler ShareUtills passes in, this
		// closes the picker whatever the code is.
		handler.sendEmptyMessage(position);
		switch (position) {
		case 0:
			SharePlatformUtils.shareToSinaWeibo(mAppContext, shareContent, null);
			break;
		case 1:
			SharePlatformUtils.shareToTencentWeibo(mAppContext, shareContent, null);
			break;
		case 2:
			// Positions 2 to 5 post the start notification here; the two weibo cases leave it to
			// SharePlatformUtils, which shows it only once the platform is authorized. Passing
			// null makes a completed share send the result broadcast.
			NotificationUtils.showNotificationStart(mAppContext);
			SharePlatformUtils.shareToQZone(mAppContext,shareContent,null);
			break;
		case 3:
			NotificationUtils.showNotificationStart(mAppContext);
			SharePlatformUtils.shareToQQ(mAppContext,shareContent,null);
			break;
		case 4:
			NotificationUtils.showNotificationStart(mAppContext);
			SharePlatformUtils.shareToWechat(mAppContext,shareContent,null);
			break;
		case 5:
			NotificationUtils.showNotificationStart(mAppContext);
			SharePlatformUtils.shareToWechatMoments(mAppContext,shareContent,null);
			break;
		case 6:
			SharePlatformUtils.shareToMore(mAppContext, shareContent);
			break;
		}
	}
}
