/*
 * Reacts to package install and removal broadcasts by matching the package name against
 * download-finished records read through application.fb, then bringing the shared application
 * state in line. On install it deletes the matching installer file, rebuilds unInstalledList,
 * updates the download table and sends a broadcast carrying the package name and game id. On
 * removal it first deletes the database row and then rebuilds the list from a fresh read. Both
 * paths then request the update list again; that list arrives asynchronously and is announced by
 * another broadcast.
 */
package momo.android.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;

import momo.android.bean.Constant;
import momo.android.bean.DownloadFinishedItem;
import momo.android.bean.UpdateGame;
import momo.android.main.activity.MainApplication;
import momo.android.utils.FileUtils;
import momo.android.utils.SystemUtils;

import net.tsz.afinal.http.AjaxCallBack;

public class BootReceiver extends BroadcastReceiver {

	private List<DownloadFinishedItem> list;
	
	private MainApplication application = MainApplication.getInstance();

	private Class<DownloadFinishedItem> clazz = DownloadFinishedItem.class;
	/**
	 * This action string is the same as Constant.UPDATE_GAME_BROADCAST_NAME.
	 */
	private Intent myBroadcast2 = new Intent(
			"momo.android.setting.mygame.UPDATE_GAME_BROADCAST_NAME");
	private Intent myBroadcast3 = new Intent(
			Constant.MAKE_MONEY_BROADCAST_NAME);
	@Override
	public void onReceive(Context context, Intent intent) {

		// Records are read again on every broadcast, so each event is matched against the current
		// table contents.
		list = application.fb.findAll(clazz);

		if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
			// 安装
			String packageName = intent.getDataString();
			// The data string has the form package:name, so for package:com.example.game the
			// substring from one past the colon yields com.example.game.
			String pname = packageName.substring(packageName.indexOf(":") + 1,
					packageName.length());
			if(pname.contains("com.mo365")){
				application.listgl.add(pname);
			}
			
			
			if (list != null && list.size() > 0) {
				// Every record with the matching package is handled, so duplicate records run
				// these steps more than once.
				for (DownloadFinishedItem df : list) {
					
					if (df.getPackageName().equals(pname)) {
						System.out.println(df.getGameName() + "安装完成");

						// 删掉该游戏的安装包
						deleteFile(context, df);
						// 更新列表
						updateUnInstalledList(context, list);
						// 更新下载表的安装状态
						FileUtils.updateInfos(df.getGameId());
						// 更新我的游戏更新列表
						refreshUpdateGames(context);
						// 发送广播
						sendMyBroadcast(context,pname, df.getGameId());
					}
				}

			}
		}

		if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
			// 卸载
			String packageName = intent.getDataString();
			String pname = packageName.substring(packageName.indexOf(":") + 1,
					packageName.length());
			if(pname.contains("com.mo365") && application.listgl!=null){
				application.listgl.remove(pname);
			}
			if (list != null && list.size() > 0) {
				for (DownloadFinishedItem df : list) {
					if (df.getPackageName().equals(pname)) {
						System.out.println(df.getGameName() + "卸载完成");
						// 从已安装的download表中删除
						deleteRecord(pname);
						// 更新列表（重新读取，已删除的记录不再列入）
						updateUnInstalledList(context, application.fb.findAll(clazz));
						// 更新下载表的安装状态
						FileUtils.updateInfos(df.getGameId());
						// 更新我的游戏更新列表
						refreshUpdateGames(context);
					}
				}
			}
		}
	}

	/**
	 * 安装成功后删除安装包
	 * 
	 * @param df
	 */
	public void deleteFile(Context context, DownloadFinishedItem df) {
		File file = new File(df.getFilePath());
		// The toast is shown only when the file existed beforehand.
		if (file.exists()) {
			file.delete();
			toastSomething(context, "已删除" + df.getGameName() + "安装包");
		}
	}

	/**
	 * Opens the database at application.dbpath for writing, removes the downloadfinished rows
	 * whose packageName matches, and closes it again.
	 */
	public void deleteRecord(String pname) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				application.dbpath, null,
				SQLiteDatabase.OPEN_READWRITE);
		db.delete("downloadfinished", "packageName=?", new String[] { pname });
		db.close();
	}

	/**
	 * 安装列表发生变化，更新列表
	 * 
	 * @param list
	 */
	public void updateUnInstalledList(Context context,
			List<DownloadFinishedItem> list) {

		// Clearing first makes this a full rebuild: the list ends up holding exactly those given
		// records whose package checkApkExist reports as absent.
		application.unInstalledList.clear();

		for (int i = 0; i < list.size(); i++) {
			if (!SystemUtils.checkApkExist(context, list.get(i).getPackageName())) {
				application.unInstalledList.add(list.get(i));
			}
		}
	}

	/**
	 * 更新我的游戏 更新列表
	 */

	public void refreshUpdateGames(final Context context) {
		// The request completes asynchronously. Only onSuccess is overridden here, so update_games
		// is replaced, and listeners are told through the broadcast, only after a successful
		// reply.
		SystemUtils.sendUpdateRequest(context, new AjaxCallBack<String>(){

			@Override
			public void onSuccess(String t) {
				// The anonymous TypeToken subclass keeps the generic type, so Gson builds a
				// LinkedList of UpdateGame objects rather than untyped maps.
				Type listType = new TypeToken<LinkedList<UpdateGame>>() {
				}.getType();
				application.update_games = application.gson.fromJson(t, listType);
				context.sendBroadcast(myBroadcast2);
			}
			
		});
	}
	
	protected void toastSomething(Context context, String content) {
		Toast toast = Toast.makeText(context, content, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * The same Intent instance is reused, so each call overwrites the pname and id extras left by
	 * the previous one.
	 */
	protected void sendMyBroadcast(Context context, String pname, String id) {
		myBroadcast3.putExtra("pname", pname);
		myBroadcast3.putExtra("id", id);
		context.sendBroadcast(myBroadcast3);
	}

}
