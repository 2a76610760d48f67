/*
 * Keeps finished downloads in an in-memory list that is loaded once from the database when the
 * object is built, and mirrors each add or remove into the database. Every add or remove also
 * broadcasts the new count so listeners can refresh. Removal also deletes the downloaded file at
 * the record's target path. Callers read the list by index, so an index stays valid only until the
 * next add or remove.
 */
package com.belnetec.mo365.download;

import android.content.Context;
import android.content.Intent;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.belnetec.mo365.base.MyApplication;
import com.belnetec.mo365.bean.ContentValue;
import com.belnetec.mo365.utils.SystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownFinishedManager implements ContentValue {

	private List<DownFinishedInfo> finishedInfoList;
	/**
	 * Read from the application instance when the object is built, so the application must exist
	 * before this manager is created.
	 */
	private DbUtils db = MyApplication.getInstance().dbUtils;
	private Context mAppContext;

	public DownFinishedManager(Context context) {
		try {
			finishedInfoList = db.findAll(Selector.from(DownFinishedInfo.class));
		} catch (DbException e) {
			LogUtils.e(e.getMessage(), e);
		}
		// A failed query leaves the list null; falling back to an empty list keeps the size and
		// lookup calls working.
		if (finishedInfoList == null) {
			finishedInfoList = new ArrayList<DownFinishedInfo>();
		}
		mAppContext = context;
	}

	public int getFinishedInfoListSize() {
		return finishedInfoList.size();
	}

	public DownFinishedInfo getDownFinishedInfo(int index) {
		return finishedInfoList.get(index);
	}

	public List<DownFinishedInfo> getFinishedInfoList() {
		return finishedInfoList;
	}

	/**
	 * 添加下载,保存到数据库中
	 * 
	 * @param finishedInfo
	 * @throws DbException
	 */
	public void addFinishedDownload(DownFinishedInfo finishedInfo)
			throws DbException {
		// The list is updated before the database save, so a DbException from the save still
		// leaves the item in memory.
		finishedInfoList.add(finishedInfo);
		db.saveBindingId(finishedInfo);
		sendNumberOfTasksBroadcast();
	}

	/**
	 * 根据index删除下载
	 * 
	 * @param index
	 * @throws DbException
	 */
	public void removeDownload(int index) throws DbException {
		DownFinishedInfo finishedInfo = finishedInfoList.get(index);
		removeDownload(finishedInfo);
	}

	/**
	 * 删除下载,同时删除数据库中的数据
	 * 
	 * @param finishedInfo
	 * @throws DbException
	 */
	public void removeDownload(DownFinishedInfo finishedInfo)
			throws DbException {
		finishedInfoList.remove(finishedInfo);
		db.delete(finishedInfo);
		File file = new File(finishedInfo.getTarget());
		if (file.exists()) {
			file.delete();
		}
		sendNumberOfTasksBroadcast();
	}

	/**
	 * 备份下载
	 * 
	 * @throws DbException
	 */
	public void backupDownFinishedInfoList() throws DbException {
		db.saveOrUpdateAll(finishedInfoList);
	}

	/**
	 * 不管是添加下载,还是移除下载.发送记录,告诉前台
	 */
	protected void sendNumberOfTasksBroadcast() {
		Intent intent = new Intent("DOWNLOAD_INDEX_ACTIOIN");
		intent.putExtra("KEY_DOWN_FINISHED_COUNT", getFinishedInfoListSize());
		mAppContext.sendBroadcast(intent);
	}

	/**
	 * A linear scan that stops at the first record with an equal game id; an empty list gives
	 * false.
	 */
	public boolean hasDownloadInfo(String gameId) {
		boolean result = false;
		for (DownFinishedInfo info : finishedInfoList) {
			if (info.getGameId().equals(gameId)) {
				result = true;
				return result;
			}
		}
		return result;
	}

	/**
	 * 判断文件是否存在
	 */
	public boolean isExists(String target) {
		return SystemUtils.getUninatllApkInfo(mAppContext, target);
	}

}
