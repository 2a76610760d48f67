/*
 * Downloads one URL to a local path derived from it, then hands the file on according to the
 * download type. When the file already exists the download is skipped and the hand-off happens at
 * once: the no-Wi-Fi type installs it directly, and any other type broadcasts its path to the main
 * activity.
 */
package com.belnetec.mo365.download;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.belnetec.mo365.base.MyApplication;
import com.belnetec.mo365.bean.ContentValue;
import com.belnetec.mo365.utils.PackageUtils;
import com.belnetec.mo365.utils.StringUtils;

import java.io.File;

public class DownloadTask implements Runnable, ContentValue {

	private Context context;
	public String url;
	public String downloadType;

	public DownloadTask(Context context, String url, String downloadType) {
		this.context = context;
		this.url = url;
		this.downloadType = downloadType;
	}

	@Override
	public void run() {
		final String path = StringUtils.obtainTarget(url);
		File file = new File(path);
		if (!file.exists()) {
			// The result arrives on callBack; a finished download only does something for the two
			// named types.
			MyApplication.getInstance().httpUtils.download(url, path, true,
					true, callBack);
		} else if (downloadType.equals("DOWN_TYPE_NO_WIFI")) {
			PackageUtils.installNormal(context, path);
		} else {
			Intent intent = new Intent("MAIN_ACTIVITY_ACTION");
			intent.putExtra("KEY_UPDATE_STATE_TARGET_WIFI", path);
			context.sendBroadcast(intent);
		}
	}

	private RequestCallBack<File> callBack = new RequestCallBack<File>() {

		@Override
		public void onSuccess(ResponseInfo<File> response) {
			if (downloadType.equals("DOWN_TYPE_WIFI")) {
				Intent intent = new Intent("MAIN_ACTIVITY_ACTION");
				intent.putExtra("KEY_UPDATE_STATE_TARGET_WIFI",
						response.result.getAbsolutePath());
				context.sendBroadcast(intent);
			}
			if (downloadType.equals("DOWN_TYPE_NO_WIFI")) {
				PackageUtils.installNormal(context,
						response.result.getAbsolutePath());
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			// A failure only shows a toast; nothing is retried or broadcast.
			Toast.makeText(context, "下载失败:" + error.getMessage(),
					Toast.LENGTH_SHORT).show();

		}
	};
}
