/*
 * Turns a pipe-separated ad reply into an AdEntity and posts it to the Handler as
 * LOAD_IMG_URL_SUCCESS. HTTP errors and replies that are too short post LOAD_IMG_URL_FAIL instead.
 */
package com.belnetec.mo365.callback;

import android.os.Handler;
import android.os.Message;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.belnetec.mo365.bean.AdEntity;
import com.belnetec.mo365.bean.ContentValue;

public class ObtainUrlCallBack extends RequestCallBack<String> implements
		ContentValue {
	private Handler handler;

	public ObtainUrlCallBack(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onFailure(HttpException exception, String msg) {
		handler.sendEmptyMessage(LOAD_IMG_URL_FAIL);
	}

	@Override
	public void onSuccess(ResponseInfo<String> responseInfo) {
		Message msg = Message.obtain();
		msg.what = LOAD_IMG_URL_SUCCESS;
		// For example, 'a.png|New game|g/12' splits into image, title and link. With fewer than
		// three parts the reply is treated as a failure, and any parts after the third are
		// ignored.
		String[] split = responseInfo.result.split("\\|");
		if (split.length < 3) {
			onFailure(null, responseInfo.result);
			return;
		}
		AdEntity adEntity = new AdEntity();
		adEntity.image_url = split[0];
		adEntity.title = split[1];
		adEntity.game_url = split[2];
		msg.obj = adEntity;
		handler.sendMessage(msg);
	}
}
