/*
 * Holds the download, finished-download, local-game and update-game managers as static, lazily
 * created instances shared by every caller in the process. Each getter first calls
 * SystemUtils.checkServiceRunning with the given context, then builds its manager on first use, so
 * all callers see the same list state. When the service is destroyed it stops active downloads and
 * writes every manager that was ever created back to the database.
 */
package com.belnetec.mo365.download;

import android.content.Context;
import android.content.Intent;

import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.belnetec.mo365.base.MyBaseService;
import com.belnetec.mo365.mygame.LocalGameManager;
import com.belnetec.mo365.mygame.UpdateGameManager;
import com.belnetec.mo365.utils.SystemUtils;

public class DownloadService extends MyBaseService {

	// 下载管理
	private static DownloadManager DOWNLOAD_MANAGER;
	// 已下载完成管理
	private static DownFinishedManager DOWNLOAD_FINISHED_MANAGER;

	private static LocalGameManager LOCAL_GAME_MANAGER;
	
	private static UpdateGameManager UPDATE_GAME_MANAGER;

	/**
	 * 如果DownloadManager已经初始化则在直接返回,如果没有则重新初始化
	 * 
	 * @return
	 */
	public static DownloadManager getDownloadManager(Context appContext) {
		SystemUtils.checkServiceRunning(appContext);
		// The manager is created on the first request with that caller's context; later calls
		// return the same instance whatever context they pass.
		if (DOWNLOAD_MANAGER == null) {
			DOWNLOAD_MANAGER = new DownloadManager(appContext);
		}
		return DOWNLOAD_MANAGER;
	}

	/**
	 * 如果DonwFinishedManager已经初始化则在直接返回,如果没有则重新初始化
	 * 
	 * @return
	 */
	public static DownFinishedManager getDownFinishedManager(Context appContext) {
		SystemUtils.checkServiceRunning(appContext);
		if (DOWNLOAD_FINISHED_MANAGER == null) {
			DOWNLOAD_FINISHED_MANAGER = new DownFinishedManager(appContext);
		}
		return DOWNLOAD_FINISHED_MANAGER;
	}

	/**
	 * 如果未初始化，则初始化
	 * 
	 * @param appContext
	 * @return
	 */
	public static LocalGameManager getLocalGameManager(Context appContext) {
		SystemUtils.checkServiceRunning(appContext);
		if (LOCAL_GAME_MANAGER == null) {
			LOCAL_GAME_MANAGER = new LocalGameManager(appContext);
		}
		return LOCAL_GAME_MANAGER;
	}

	public static UpdateGameManager getUpdateGameManager(Context appContext) {
		SystemUtils.checkServiceRunning(appContext);
		if (UPDATE_GAME_MANAGER == null) {
			UPDATE_GAME_MANAGER = new UpdateGameManager(appContext);
		}
		return UPDATE_GAME_MANAGER;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		try {
			// Managers that were never requested stay null and are skipped. Downloads are stopped
			// before the backup, so none is still running while its records are written.
			if (DOWNLOAD_MANAGER != null) {
				DOWNLOAD_MANAGER.stopAllDownload();
				// 备份下载
				DOWNLOAD_MANAGER.backupDownloadInfoList();
			}
			if (DOWNLOAD_FINISHED_MANAGER != null) {
				DOWNLOAD_FINISHED_MANAGER.backupDownFinishedInfoList();
			}
			if (LOCAL_GAME_MANAGER != null) {
				LOCAL_GAME_MANAGER.backInstalledInfoList();
			}
			if (UPDATE_GAME_MANAGER != null) {
				UPDATE_GAME_MANAGER.stopAllDownload();
				UPDATE_GAME_MANAGER.backupDownloadInfoList();
			}
		} catch (DbException e) {
			LogUtils.e(e.getMessage(), e);
		}
		super.onDestroy();
	}
}
