/*
 * Tracks unfinished game downloads as DownloadInfo objects held in one list that mirrors the
 * downloadinfo table. Callers start or resume a download through start, which wraps their callback
 * in ManagerCallBack. That wrapper writes each event's state and bytes to the row, broadcasts
 * progress, and on success moves the record to DownFinishedManager. Methods that change the list's
 * size send the task count afterwards, and state queries fall back to the finished and installed
 * game lists when a game is not here.
 */
package com.belnetec.mo365.download;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.belnetec.mo365.base.MyApplication;
import com.belnetec.mo365.bean.ContentValue;
import com.belnetec.mo365.utils.PackageUtils;
import com.belnetec.mo365.utils.StringUtils;
import com.belnetec.mo365.utils.SystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The game downloads in progress, stopped or failed, kept in memory and in the database. A
 * finished download moves to DownFinishedManager. Progress and state go out with the
 * "NEWS_ACTIVITY_ACTION" broadcast, the count with "DOWNLOAD_INDEX_ACTIOIN".
 */
public class DownloadManager implements ContentValue {

	private Context mAppContext;
	private DbUtils db;
	private List<DownloadInfo> downloadInfoList;

	public DownloadManager(Context context) {
		mAppContext = context;
		db = MyApplication.getInstance().dbUtils;
		// UpdateGameManager registers the converter the stored State column is read with.
		DownloadService.getUpdateGameManager(context);
		try {
			// A read error is only logged and leaves the list null, which the next step turns into
			// an empty list.
			downloadInfoList = db.findAll(Selector.from(DownloadInfo.class));
		} catch (DbException e) {
			LogUtils.e(e.getMessage(), e);
		}
		if (downloadInfoList == null) {
			downloadInfoList = new ArrayList<DownloadInfo>();
		}
		// No request outlives the process: what was running comes back stopped.
		for (DownloadInfo info : downloadInfoList) {
			if (info.getState() != HttpHandler.State.FAILURE) {
				// Changed in memory only; the rows keep their old state until the next save.
				info.setState(HttpHandler.State.CANCELLED);
			}
		}
	}

	public int getDownloadInfoListCount() {
		return downloadInfoList.size();
	}

	/** A copy, so that a page's list changes only when the page refreshes. */
	public List<DownloadInfo> getDownloadInfoList() {
		return new ArrayList<DownloadInfo>(downloadInfoList);
	}

	/** Returns null when the game is not in the list. */
	public DownloadInfo getDownloadInfo(String gameId) {
		for (DownloadInfo info : downloadInfoList) {
			// Linear search that returns the first match, so every stored record needs a non-null
			// gameId.
			if (info.getGameId().equals(gameId)) {
				return info;
			}
		}
		return null;
	}

	public boolean hasDownloadInfo(String gameId) {
		return getDownloadInfo(gameId) != null;
	}

	public void addNewDownload(DownloadInfo downloadInfo, RequestCallBack<File> callback) throws DbException {
		downloadInfoList.add(downloadInfo);
		// The request starts before the row is saved so the row gets the handler's state, and
		// saveBindingId then fills in the id.
		start(downloadInfo, callback);
		db.saveBindingId(downloadInfo);
		sendNumberOfTasksBroadcast();
	}

	public void resumeDownload(DownloadInfo downloadInfo, RequestCallBack<File> callback) throws DbException {
		// The record must already be in the list; only its request and its row are renewed.
		start(downloadInfo, callback);
		db.saveOrUpdate(downloadInfo);
	}

	private void start(DownloadInfo downloadInfo, RequestCallBack<File> callback) {
		// true asks the library to continue from the bytes already in the target file, and false
		// keeps that file name unchanged.
		HttpHandler<File> handler = MyApplication.getInstance().httpUtils.download(downloadInfo.getUrl(),
				downloadInfo.getTarget(), true, false, new ManagerCallBack(downloadInfo, callback));
		downloadInfo.setHandler(handler);
		downloadInfo.setState(handler.getState());
	}

	public void stopDownload(DownloadInfo downloadInfo) throws DbException {
		HttpHandler<File> handler = downloadInfo.getHandler();
		// A live request is cancelled and its onCancelled callback saves the state; with no live
		// request the state is set here.
		if (handler != null && !handler.isCancelled()) {
			handler.cancel();
		} else {
			downloadInfo.setState(HttpHandler.State.CANCELLED);
		}
		db.saveOrUpdate(downloadInfo);
	}

	/** Drops the download, its row and the part of the file received. */
	public void removeDownload(DownloadInfo downloadInfo) throws DbException {
		HttpHandler<File> handler = downloadInfo.getHandler();
		if (handler != null && !handler.isCancelled()) {
			handler.cancel();
		}
		downloadInfoList.remove(downloadInfo);
		db.delete(downloadInfo);
		// Runs even when the file is missing; the result of delete is ignored.
		new File(downloadInfo.getTarget()).delete();
		sendNumberOfTasksBroadcast();
	}

	public void stopAllDownload() throws DbException {
		for (DownloadInfo downloadInfo : downloadInfoList) {
			HttpHandler<File> handler = downloadInfo.getHandler();
			if (handler != null && !handler.isCancelled()) {
				handler.cancel();
			} else if (downloadInfo.getState() != HttpHandler.State.FAILURE) {
				downloadInfo.setState(HttpHandler.State.CANCELLED);
			}
		}
		db.saveOrUpdateAll(downloadInfoList);
	}

	public void backupDownloadInfoList() throws DbException {
		for (DownloadInfo downloadInfo : downloadInfoList) {
			HttpHandler<File> handler = downloadInfo.getHandler();
			if (handler != null) {
				// Records with no handler, such as those loaded at start, keep the state they
				// already have.
				downloadInfo.setState(handler.getState());
			}
		}
		db.saveOrUpdateAll(downloadInfoList);
	}

	/**
	 * The game's download state: SUCCESS once it is among the finished downloads, UPDATE for an
	 * installed game not downloaded, which the pages show as 启动, WAITING for any other game.
	 */
	public HttpHandler.State getState(String gameId) throws DbException {
		// Checked in this order, so a game still in this list reports its own state even if it is
		// also installed.
		DownloadInfo downloadInfo = getDownloadInfo(gameId);
		if (downloadInfo != null) {
			return downloadInfo.getState();
		}
		if (DownloadService.getDownFinishedManager(mAppContext).hasDownloadInfo(gameId)) {
			return HttpHandler.State.SUCCESS;
		}
		if (DownloadService.getLocalGameManager(mAppContext).hasGame(gameId)) {
			return HttpHandler.State.UPDATE;
		}
		return HttpHandler.State.WAITING;
	}

	/** Percent received as text, such as "45.5%". */
	public String getDownloadPercent(String gameId) {
		return StringUtils.obtainPrecent(percent(getDownloadInfo(gameId)));
	}

	/** Percent received, 0 to 100. */
	public int getCurrentProgress(String gameId) throws DbException {
		return (int) percent(getDownloadInfo(gameId));
	}

	private double percent(DownloadInfo downloadInfo) {
		if (downloadInfo == null || downloadInfo.getFileLength() <= 0) {
			return 0;
		}
		// A progress of 450 with a fileLength of 1000 gives 45.0; getCurrentProgress truncates
		// 45.9 to 45.
		return downloadInfo.getProgress() * 100.0 / downloadInfo.getFileLength();
	}

	/** Opens the installer for the game's downloaded APK. */
	public void installApk(String gameId) {
		String target = null;
		for (DownFinishedInfo info : DownloadService.getDownFinishedManager(mAppContext).getFinishedInfoList()) {
			// The loop does not stop at a match, so with several records for one game the last
			// one's path is used; no record means no installer opens.
			if (info.getGameId().equals(gameId)) {
				target = info.getTarget();
			}
		}
		if (target != null) {
			PackageUtils.installNormal(mAppContext, target);
		}
	}

	protected void sendNumberOfTasksBroadcast() {
		Intent intent = new Intent(DOWNLOAD_INDEX_ACTIOIN);
		intent.putExtra(KEY_DOWNLOADING_COUNT, getDownloadInfoListCount());
		mAppContext.sendBroadcast(intent);
	}

	private void sendProgressBroadcast(DownloadInfo downloadInfo) {
		Intent intent = new Intent(DOWNLOAD_ACTIVITY_ACTION);
		intent.putExtra("gameid", downloadInfo.getGameId());
		// getState must be non-null here, and each caller sets or reads the state first.
		intent.putExtra("state", downloadInfo.getState().name());
		intent.putExtra("progress", getDownloadPercent(downloadInfo.getGameId()));
		mAppContext.sendBroadcast(intent);
	}

	/**
	 * Keeps the stored state and bytes in step with each event, tells the pages, and moves a
	 * finished download to the finished ones; then forwards the event to the caller's callback.
	 */
	private class ManagerCallBack extends RequestCallBack<File> {

		private DownloadInfo downloadInfo;
		private RequestCallBack<File> baseCallBack;
		/**
		 * Time of the previous event, used as the start of each speed interval.
		 */
		private long lastTime;

		private ManagerCallBack(DownloadInfo downloadInfo, RequestCallBack<File> baseCallBack) {
			this.downloadInfo = downloadInfo;
			this.baseCallBack = baseCallBack;
		}

		/**
		 * Copies the handler's state first so the row stores what the library reports; a database
		 * error is logged and the event continues.
		 */
		private void save() {
			HttpHandler<File> handler = downloadInfo.getHandler();
			if (handler != null) {
				downloadInfo.setState(handler.getState());
			}
			try {
				db.saveOrUpdate(downloadInfo);
			} catch (DbException e) {
				LogUtils.e(e.getMessage(), e);
			}
		}

		@Override
		public void onStart() {
			// Starts the first speed interval; on a resume, the first interval measures from the
			// stored progress.
			lastTime = SystemClock.uptimeMillis();
			save();
			sendProgressBroadcast(downloadInfo);
			if (baseCallBack != null) baseCallBack.onStart();
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			long now = SystemClock.uptimeMillis();
			if (now > lastTime) {
				// Progress still holds the previous count here, which is why setProgress comes
				// after: 300000 minus 200000 bytes over 500 ms gives 200000 bytes a second. Equal
				// times leave the old speed.
				downloadInfo.setSpeed((current - downloadInfo.getProgress()) * 1000 / (now - lastTime));
			}
			lastTime = now;
			downloadInfo.setFileLength(total);
			downloadInfo.setProgress(current);
			save();
			sendProgressBroadcast(downloadInfo);
			if (baseCallBack != null) baseCallBack.onLoading(total, current, isUploading);
		}

		@Override
		public void onCancelled() {
			downloadInfo.setSpeed(0);
			save();
			sendProgressBroadcast(downloadInfo);
			if (baseCallBack != null) baseCallBack.onCancelled();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			downloadInfo.setSpeed(0);
			save();
			sendProgressBroadcast(downloadInfo);
			if (baseCallBack != null) baseCallBack.onFailure(error, msg);
		}

		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			downloadInfo.setState(HttpHandler.State.SUCCESS);
			// Makes the final progress broadcast show 100 percent.
			downloadInfo.setProgress(downloadInfo.getFileLength());
			sendProgressBroadcast(downloadInfo);
			String target = downloadInfo.getTarget();
			// An APK that can't be read gets its path as package name, which matches no package.
			String packageName = SystemUtils.getApkFilePackageName(mAppContext, target);
			try {
				// The record leaves this list and its table row before the finished record is
				// added, so the count sent next is already one lower.
				downloadInfoList.remove(downloadInfo);
				db.delete(downloadInfo);
				DownloadService.getDownFinishedManager(mAppContext).addFinishedDownload(new DownFinishedInfo(
						downloadInfo.getGameId(), downloadInfo.getGameName(), downloadInfo.getGameSize(),
						downloadInfo.getIconUrl(), downloadInfo.getWebUrl(), target,
						packageName != null ? packageName : target));
			} catch (DbException e) {
				LogUtils.e(e.getMessage(), e);
			}
			sendNumberOfTasksBroadcast();
			// Listeners get the game name and file path of the completed download.
			Intent intent = new Intent(DOWNLOAD_FINISHED_ACTION);
			intent.putExtra(KEY_DOWN_FINISHED_NAME, downloadInfo.getGameName());
			intent.putExtra(KEY_DOWN_FINISHED_TARGET, target);
			mAppContext.sendBroadcast(intent);
			if (baseCallBack != null) baseCallBack.onSuccess(responseInfo);
		}
	}
}
