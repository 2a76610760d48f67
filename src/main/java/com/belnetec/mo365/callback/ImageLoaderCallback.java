/*
 * Turns the image loader's outcome into one of two empty messages on the given handler: success on
 * completion, failure on a failed or cancelled load, and nothing when loading starts.
 */
package com.belnetec.mo365.callback;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;

import com.belnetec.mo365.bean.ContentValue;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Tells the handler whether the ad image loaded.
 */
public class ImageLoaderCallback implements ImageLoadingListener, ContentValue {
	private Handler handler;

	/**
	 * The handler must not be null, since every outcome except start sends to it.
	 */
	public ImageLoaderCallback(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		handler.sendEmptyMessage(LOAD_IMG_FAIL);
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		handler.sendEmptyMessage(LOAD_IMG_SUCCESS);
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		handler.sendEmptyMessage(LOAD_IMG_FAIL);
	}
}
