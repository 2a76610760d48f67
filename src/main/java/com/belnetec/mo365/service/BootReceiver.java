/*
 * Keeps the app's local game lists in step with package installs and removals reported by the
 * system. On an install it copies the matching finished-download record into the installed list
 * and then drops that record. On a removal it drops the update entry and then the installed entry.
 * Both branches broadcast list actions, and every intent received, matched or not, ends with a
 * POST for game update data.
 */
package com.belnetec.mo365.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.belnetec.mo365.base.MyApplication;
import com.belnetec.mo365.bean.ContentValue;
import com.belnetec.mo365.callback.TotalGamesCallBack;
import com.belnetec.mo365.download.DownFinishedInfo;
import com.belnetec.mo365.download.DownFinishedManager;
import com.belnetec.mo365.download.DownloadManager;
import com.belnetec.mo365.download.DownloadService;
import com.belnetec.mo365.mygame.InstalledGameInfo;
import com.belnetec.mo365.mygame.LocalGameManager;
import com.belnetec.mo365.mygame.UpdateGameInfo;
import com.belnetec.mo365.mygame.UpdateGameManager;

import java.util.Iterator;
import java.util.List;

public class BootReceiver extends BroadcastReceiver implements ContentValue {
	protected MyApplication application;
	protected DownloadManager downloadManager;
	protected DownFinishedManager downFinishedManager;
	protected LocalGameManager localGameManager;
	protected UpdateGameManager updateGameManager;
	/**
	 * Runs when the system creates the receiver, so MyApplication.getInstance() must already hold
	 * the application; all four managers are fetched once here and shared by every helper method.
	 */
	public BootReceiver() {
		super();
		application = MyApplication.getInstance();
		downloadManager = DownloadService.getDownloadManager(application);
		downFinishedManager = DownloadService.getDownFinishedManager(application);
		localGameManager = DownloadService.getLocalGameManager(application);
		updateGameManager = DownloadService.getUpdateGameManager(application);
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		// The data string is the package URI, e.g. "package:com.foo.game", not the bare name,
		// which is why the helpers match with contains or with an added "package:" prefix.
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			String packageName = intent.getDataString();//获取到安装了的包名
			LogUtils.i("====安装了:"+packageName+"包名的程序");

			//程序安装成功，将游戏信息纳入到本地游戏列表
			//并将其从“已完成下载”列表中删除
			try {
				// Order matters: addInstalledGame reads the finished-download record that
				// removeDownFinished deletes. Both share one try, so a DbException in the add
				// skips the removal, while the broadcasts below still go out.
				addInstalledGame(packageName);
			    removeDownFinished(packageName);
			} catch (DbException e) {
				LogUtils.e(e.getMessage(), e);
			}

			//发送广播，通知已完成下载列表和已安装列表
			Intent intent1=new Intent("DOWNLOAD_FINISHED_ACTION");
			context.sendBroadcast(intent1);
	        
	        Intent intent2=new Intent("INSTALLED_GAME_ACTION");
	        context.sendBroadcast(intent2);
		}
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
			String packageName = intent.getDataString();//获取到卸载了的包名
			LogUtils.i("====卸载了:"+packageName+"包名的程序");
			//程序卸载成功，将游戏信息从本地游戏列表删除
			//本地已安装列表和更新列表同时删除
			try {
			    // Swapping these two calls would make removeUpdateGame look up a package name
			    // after its installed entry is gone.
			    removeUpdateGame(packageName);//先删更新：按已安装列表的包名找它
				removeInstalledGame(packageName);
			} catch (DbException e) {
				LogUtils.e(e.getMessage(), e);
			}
	        
	        Intent intent2=new Intent("INSTALLED_GAME_ACTION");
	        context.sendBroadcast(intent2);
	        
	        Intent intent3=new Intent("UPDATE_GAME_ACTION");
	        context.sendBroadcast(intent3);
		}
		
		//请求游戏更新信息
		TotalGamesCallBack totalGamesCallBack = new TotalGamesCallBack(context, null);
		// Reached for every intent, including actions other than the two above.
		application.httpUtils.send(POST, "http://api.example/game/post.php?action=update_game", totalGamesCallBack);
	}
	
	/**
	 * 安装程序的同时，将其从“已完成下载”列表中删除
	 */
	protected void removeDownFinished(String packageName) throws DbException {
		List<DownFinishedInfo> finishedInfoList = downFinishedManager.getFinishedInfoList();
		Iterator<DownFinishedInfo> iterator = finishedInfoList.iterator();
		while (iterator.hasNext()) {
			DownFinishedInfo downFinishedInfo = iterator.next();
			// Substring match: "package:com.foo" contains "com.foo". Only the first matching
			// record is removed.
			if (packageName.contains(downFinishedInfo.getPackageName())) {
				downFinishedManager.removeDownload(downFinishedInfo);
				break;
			}
		}
	}

	/**
	 * 安装程序的同时，将其添加至本地游戏列表
	 */
	protected void addInstalledGame(String packageName) throws DbException {
		List<DownFinishedInfo> finishedInfoList = downFinishedManager.getFinishedInfoList();
		Iterator<DownFinishedInfo> iterator = finishedInfoList.iterator();
		while (iterator.hasNext()) {
			DownFinishedInfo downFinishedInfo = iterator.next();
			// The first match is copied field by field into a new InstalledGameInfo, keeping the
			// record's bare package name rather than the URI string.
			if (packageName.contains(downFinishedInfo.getPackageName())) {
				InstalledGameInfo gameInfo = new InstalledGameInfo();
				
				gameInfo.setGico(downFinishedInfo.getIconUrl());
				gameInfo.setGname(downFinishedInfo.getGameName());
				gameInfo.setGsize(downFinishedInfo.getGameSize());
				gameInfo.setId(downFinishedInfo.getGameId());
				gameInfo.setPname(downFinishedInfo.getPackageName());

				localGameManager.addInstalledGame(gameInfo);
				LogUtils.e("新安装了游戏 已经添加到了本地列表 NAME:"+downFinishedInfo.getGameName());
				break;
			}

		}

	}
	
	/**
	 * 卸载程序的同时，将游戏从本地游戏列表删除
	 */
	protected void removeInstalledGame(String packageName) throws DbException {
		List<InstalledGameInfo> installedInfoList = localGameManager.getInstalledInfoList();
		Iterator<InstalledGameInfo> iterator = installedInfoList.iterator();
		while (iterator.hasNext()) {
			InstalledGameInfo localGame = iterator.next();
			if (packageName.contains(localGame.getPname())) {
				localGameManager.removeInstalledGame(localGame);
				break;
			}
		}
	}
	
	/**
	 * 卸载程序的同时，将其从更新列表中删除
	 */
	protected void removeUpdateGame(String packageName) throws DbException {
		List<UpdateGameInfo> updateInfoList = updateGameManager.getUpdateInfoList();
		Iterator<UpdateGameInfo> iterator = updateInfoList.iterator();
		while (iterator.hasNext()) {
			UpdateGameInfo updateGameInfo = iterator.next();
			// Unlike the other helpers this needs an exact match: the installed package name for
			// the update's game id gets a "package:" prefix to rebuild the URI form, e.g. com.foo
			// becomes "package:com.foo".
			if (packageName.equals("package:" + localGameManager.getPName(updateGameInfo.getGameId()))) {
				updateGameManager.removeDownload(updateGameInfo);
				break;
			}
		}
	}
}
