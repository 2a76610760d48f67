/*
 * Parses the version file fetched from the update address and stores the latest version, download
 * link and release notes on MyApplication. When the remote version differs from the installed one,
 * it marks an update and broadcasts MAIN_ACTIVITY_ACTION. Otherwise it deletes any apk already
 * downloaded for that link. A failed request leaves the application fields unchanged.
 */
package com.belnetec.mo365.callback;

import android.content.Context;
import android.content.Intent;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.belnetec.mo365.base.MyApplication;
import com.belnetec.mo365.bean.ContentValue;
import com.belnetec.mo365.utils.StringUtils;
import com.belnetec.mo365.utils.SystemUtils;

import java.io.File;

public class UpdateAppCallBack extends RequestCallBack<String> implements
		ContentValue {
	MyApplication application = MyApplication.getInstance();
	private Context mAppContext;
	
	public UpdateAppCallBack(Context AppContext) {
		this.mAppContext = AppContext;
	}
	
	@Override
	public void onFailure(HttpException exception, String msg) {

	}

	@Override
	public void onSuccess(ResponseInfo<String> responseInfo) {
		String result = responseInfo.result;
		if (result != null) {
			// Splitting on '<' leaves pieces like 'tag>text'. Pieces 3, 7 and 9 are read, taking
			// the text after '>'; for example, 'version>1.2' gives 1.2. A reply with fewer than
			// ten pieces is ignored.
			String[] split = result.split("\\<");
			if (split.length < 10) {
				return;
			}
			application.version = split[3].split("\\>")[1];
			application.updateUrl = split[7].split("\\>")[1];
			// Release notes arrive as one '|'-separated string and are split into separate lines.
			application.updateText = split[9].split("\\>")[1].split("\\|");

			// Any difference from the installed version name counts as an update, not only a
			// higher version.
			if (!application.version.equals(SystemUtils.getVersionName(mAppContext))) {
				application.isUpdate = true;
				
				Intent intent = new Intent(MAIN_ACTIVITY_ACTION);
				intent.putExtra(KEY_UPDATE_STATE_TARGET, KEY_UPDATE_STATE_TARGET);
				mAppContext.sendBroadcast(intent);
				
			} else {
				File file = new File(StringUtils.obtainTarget(application.updateUrl));
				if (file.exists())file.delete();
			}
		}
	}
}
