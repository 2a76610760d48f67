/*
 * Reports a finished share task to the server when its broadcast arrives, sending the saved user
 * id so coins can be credited, but only for a logged-in user.
 */
package com.belnetec.mo365.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.belnetec.mo365.base.MyApplication;
import com.belnetec.mo365.bean.Constant;
import com.belnetec.mo365.bean.ContentValue;
import com.belnetec.mo365.utils.PreferencesUtils;

/**
 * 任务领币BroadcastReceiver
 *
 */
public class ShareResultReceiver extends BroadcastReceiver implements ContentValue {
	/**
	 * Set at the start of onReceive because isLogin reads preferences through it; before that
	 * assignment it is null.
	 */
	private Context mAppContext;
	@Override
	public void onReceive(Context context, Intent intent) {
		mAppContext = context;
		if (isLogin()) {
			RequestParams params = new RequestParams();
			params.addBodyParameter("uid", PreferencesUtils.getString(context, "user_id"));
			MyApplication.getInstance().httpUtils.send(POST, Constant.SHARE_RESULT_URL, params, new RequestCallBack<String>() {

				// Failures are dropped without logging, and onSuccess does not inspect the
				// response body.
				@Override
				public void onFailure(HttpException error, String msg) {
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					LogUtils.i("====当前任务金币领取成功");
				}
			});
		}
	}

	protected boolean isLogin(){
		return PreferencesUtils.getBoolean(mAppContext, "is_login", false);
	}
}
