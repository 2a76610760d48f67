/*
 * Reacts to the result of one share: the platform callbacks post a code to this class's own
 * handler, which shows a cancel or finish notification or a failure toast. On completion it
 * notifies the caller's handler if one was given; otherwise it broadcasts a result intent unless
 * ShareUtills.SHARE_NEWS is set.
 */
package com.belnetec.mo365.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.belnetec.mo365.bean.ContentValue;
import com.belnetec.mo365.utils.NotificationUtils;

import java.util.HashMap;

public class SharePlatformListener implements PlatformActionListener,ContentValue {
	
	private Activity mAppContext;
	private Handler mHandler;
	
	public SharePlatformListener(Activity mAppContext,Handler mHandler) {
		super();
		this.mAppContext = mAppContext;
		this.mHandler = mHandler;
	}

	@Override
    public void onCancel(Platform platform, int action) {
		handler.sendEmptyMessage(MSG_SHARE_CANCEL);
	}

    @Override
    public void onComplete(Platform platform, int action,HashMap<String, Object> res) { 
    	handler.sendEmptyMessage(MSG_SHARE_COMPLETE);
	}

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
    	handler.sendEmptyMessage(MSG_SHARE_ERROR);
	}
    
    public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_SHARE_CANCEL:
				NotificationUtils.showNotificationCancel(mAppContext);
				break;
			case MSG_SHARE_COMPLETE:				
				NotificationUtils.showNotificationFinish(mAppContext);
				// SHARE_NEWS suppresses the broadcast only in the null-handler branch and is
				// cleared after every completion in either branch, so it affects at most one
				// completed share.
				if(mHandler != null){
					mHandler.sendEmptyMessage(MSG_SHARE_GAME);
				}else{
					if(!ShareUtills.SHARE_NEWS){
						Intent intent = new Intent("SHARE_RESULT_ACTION");
						mAppContext.sendBroadcast(intent);
					}
				}
				ShareUtills.SHARE_NEWS = false;
				break;
			case MSG_SHARE_ERROR:
				showToast("分享失败");
				break;
			}
		};
	};
	
	public void showToast(String msg){
			Toast.makeText(mAppContext, msg, Toast.LENGTH_SHORT).show();
	}
	
}
