/*
 * Turns the outcome of a platform authorization into a short toast: each callback posts an empty
 * message whose code marks error, completion or cancel, and the handler maps that code to a
 * message.
 */
package com.belnetec.mo365.share;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.belnetec.mo365.bean.ContentValue;

import java.util.HashMap;

public class AuthorizePlatformListener implements PlatformActionListener,
		ContentValue {
	
	private Context mAppContext;

	public AuthorizePlatformListener(Context mAppContext) {
		this.mAppContext = mAppContext;
	}

	@Override
	public void onCancel(Platform platform, int action) {
		handler.sendEmptyMessage(MSG_AUTHORIZE_CANCEL);
	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		handler.sendEmptyMessage(MSG_AUTHORIZE_COMPLETE);

	}

	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		handler.sendEmptyMessage(MSG_AUTHORIZE_ERROR);
	}

	/**
	 * The callbacks post here instead of showing a toast themselves, so the toast runs on the
	 * thread that created this handler, which is the one that built the listener; codes other than
	 * these three are ignored.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_AUTHORIZE_ERROR:
				showToast("授权失败");
				break;
			case MSG_AUTHORIZE_COMPLETE:
				showToast("授权成功,再次点击分享即可");
				break;
			case MSG_AUTHORIZE_CANCEL:
				showToast("授权取消");
				break;
			}
		};
	};

	public void showToast(String msg) {
		Toast.makeText(mAppContext, msg, Toast.LENGTH_SHORT).show();
	}

}
