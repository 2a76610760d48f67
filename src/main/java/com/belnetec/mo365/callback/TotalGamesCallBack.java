/*
 * Loads the full game catalogue, keeps only the games installed on this phone and records them in
 * the LocalGameManager. On success it then posts each installed game's id and version to the
 * update-check endpoint, whose reply LocalGamesCallBack handles. It also saves the catalogue to
 * ABS_APP_INFO_PATH on the app executor. On failure it reads that saved copy, or the bundled asset
 * if none exists yet, and records installed games but sends no update check.
 */
package com.belnetec.mo365.callback;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.belnetec.mo365.base.MyApplication;
import com.belnetec.mo365.bean.Constant;
import com.belnetec.mo365.bean.ContentValue;
import com.belnetec.mo365.download.DownloadService;
import com.belnetec.mo365.mygame.InstalledGameInfo;
import com.belnetec.mo365.mygame.LocalGameManager;
import com.belnetec.mo365.utils.FileUtils;
import com.belnetec.mo365.utils.SystemUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;

public class TotalGamesCallBack extends RequestCallBack<String> implements
		ContentValue {
	private Gson gson;
	private List<InstalledGameInfo> allGames, localGames;
	protected LocalGameManager localGameManager;
	private Context mAppContext;
	private LocalGamesCallBack localGamesCallBack;

	public TotalGamesCallBack(Context mAppContext, Handler handler) {
		localGameManager = DownloadService.getLocalGameManager(mAppContext);
		// The Handler is only passed on to LocalGamesCallBack; this class never sends it a message
		// itself.
		localGamesCallBack = new LocalGamesCallBack(mAppContext, handler);
		gson = new Gson();
		this.mAppContext = mAppContext;
	}

	@Override
	public void onSuccess(ResponseInfo<String> responseInfo) {
		LogUtils.i("====数据在线获取成功!");
		String content = responseInfo.result;
		Type listType = new TypeToken<LinkedList<InstalledGameInfo>>() {
		}.getType();
		allGames = gson.fromJson(content, listType);
		// Filters the catalogue down to games whose packages are installed; localGames then feeds
		// both the database and the update check.
		localGames = SystemUtils.checkInstalledApplication(mAppContext,
				allGames);
		LogUtils.i("====本手机已安装游戏数量:" + localGames.size());

		try {
			localGameManager.addAllInstalledGame(localGames);
		} catch (DbException e) {
			LogUtils.e(e.getMessage(), e);
		}

		checkUpdateLocalGame();

		// Writing the catalogue runs off the callback thread; the saved file later serves as the
		// offline source in onFailure.
		MyApplication.getInstance().service.execute(runnable);
	}

	@Override
	public void onFailure(HttpException exception, String msg) {
		LogUtils.i("====数据在线获取失败!");
		String content;
		// Falls back in two steps: first the copy saved by an earlier success, otherwise the
		// AppInfo.txt shipped in assets.
		if (new File(ABS_APP_INFO_PATH).exists()) {
			content = FileUtils.readToText(ABS_APP_INFO_PATH);
		} else {
			content = FileUtils.getFromAssets("AppInfo.txt", mAppContext);
		}
		Type listType = new TypeToken<LinkedList<InstalledGameInfo>>() {
		}.getType();
		allGames = gson.fromJson(content, listType);
		localGames = SystemUtils.checkInstalledApplication(mAppContext,
				allGames);
		LogUtils.i("====本手机已安装游戏数量:" + localGames.size());
		try {
			localGameManager.addAllInstalledGame(localGames);
		} catch (DbException e) {
			LogUtils.e(e.getMessage(), e);
		}
	}

	protected void checkUpdateLocalGame() {
		StringBuffer sb = new StringBuffer();
		if (localGames.size() > 0) {
			for (InstalledGameInfo installedGameInfo : localGames) {
				String id = installedGameInfo.getId();
				String localVersionName = SystemUtils.getVersionName(
						mAppContext, installedGameInfo.getPname());
				sb.append(id + "@" + localVersionName + "|");
			}
			RequestParams params = new RequestParams();
			params.addBodyParameter("ids", sb.substring(0, sb.length() - 1));
			MyApplication.getInstance().httpUtils.send(POST, Constant.CHECK_URL,
					params, localGamesCallBack);
		}
	}

	/**
	 * Reads the allGames field when it runs, so it writes whichever catalogue was parsed last.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			FileUtils.writerToText(gson.toJson(allGames), ABS_APP_INFO_PATH);
		}
	};
}
