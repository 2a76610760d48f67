/*
 * Static helpers for the download flow: percent and speed text, launching the package installer,
 * and the duplicate check that DownloadTask runs before queueing. queryDownload reads both the
 * task table and the uninstalled finished list, and checkDownload puts a download behind a
 * mobile-data confirmation.
 */
package momo.android.download;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

import momo.android.bean.DownloadFinishedItem;
import momo.android.bean.DownloadItem;
import momo.android.bean.Entity;
import momo.android.main.activity.MainApplication;
import momo.android.utils.SystemUtils;

public class DownloadUtils {
	/**
	 * Shared formatter from MainApplication, read once when the class loads.
	 */
	public static DecimalFormat df = MainApplication.getInstance().df;

	public static String getNotiPercent(long progress, long max) {
		int rate = 0;
		// 30 of 120 gives 25%; progress beyond max is clamped to 100%, and a zero or negative
		// value gives 0%.
		if (progress > 0 && max > 0) {
			if (progress > max) {
				rate = 100;
			} else {
				rate = (int) (((double) progress / max) * 100D);
			}
		}
		return new StringBuilder(16).append(rate).append("%").toString();

	}

	/**
	 * 安装游戏,传入安装路径
	 * 
	 * @param context
	 *            调用的安装Activity
	 * @param filePath
	 *            游戏绝对路径
	 */
	public static boolean install(Context context, String filePath) {
		boolean result = false;
		// 检查合法性
		Intent i = new Intent(Intent.ACTION_VIEW);
		File file = new File(filePath);
		// The file must exist, be a regular file and be non-empty, otherwise false is returned and
		// nothing starts; NEW_TASK is needed because callers may pass a non-activity context.
		if ((null == file) || (file.length() <= 0) || (!file.exists()) || (!file.isFile())) {
			return result;
		}
		i.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
		result = true;
		return result;
	}

	/**
	 * 查询下载信息
	 * 
	 * @param game_id
	 *            游戏ID
	 */
	public static Entity queryDownload(String game_id) {
		Entity entity = new Entity();
		// Flag stays 0 when the game is in neither list; 1 means a queued task has this movieId; 2
		// means an uninstalled finished item with this gameId still has its file. A finished match
		// whose file is gone ends the search with flag 0, so it can be downloaded again.
		entity.flag = 0;
		// 查询下载列表和下载完成列表
		MainApplication application = MainApplication.getInstance();
		Class<DownloadItem> clazz1 = DownloadItem.class;

		List<DownloadItem> download_items = application.fb1.findAll(clazz1);
		List<DownloadFinishedItem> finished_items = SystemUtils.getUnInstalledList(application, SystemUtils.queryDownloadFinishedSize());

		if (download_items == null || download_items.size() == 0) {
		} else {
			for (DownloadItem item : download_items) {
				if (item.getMovieId() == null)
					continue;
				if (item.getMovieId().equals(game_id)) {
					entity.gameId = item.getMovieId();
					entity.flag = 1;
					return entity;
				}
			}
		}

		if (finished_items == null || finished_items.size() == 0) {

		} else {
			for (DownloadFinishedItem item : finished_items) {
				if (item.getGameId() == null)
					continue;
				if (item.getGameId().equals(game_id)) {
					entity.gameId = item.getGameId();
					entity.path = item.getFilePath();
					File file = new File(item.getFilePath());
					if (file.exists()) {
						entity.flag = 2;
						return entity;
					} else {
						entity.flag = 0;
						break;
					}
				}
			}
		}
		return entity;
	}

	public static void checkDownload(final Context context, final DownloadItem d, final String gameId) {
		ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobNetInfo = connectMgr.getActiveNetworkInfo();
		// Only a connected non-WiFi network shows the prompt, and only its 是 button, in the
		// negative slot, runs DownloadTask on the executor; on WiFi or with no active network this
		// method does nothing.
		if (mobNetInfo != null) {
			if (mobNetInfo.getType() != ConnectivityManager.TYPE_WIFI) {
				AlertDialog dialog = new AlertDialog.Builder(context).setNegativeButton("是", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						MainApplication.getInstance().service.execute(new DownloadTask(context, d, gameId));
					}
				}).setPositiveButton("否", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				}).setTitle("下载提示").setMessage("当前为非WIFI网络,是否要继续下载?(可能会产生流量费用)").create();
				dialog.show();
			}
		}
	}

	/**
	 * 下载速度
	 * 
	 * @param size
	 *            字节数
	 * @return 带单位的速度文字
	 */
	public static String speed(long size) {
		String speed = "0.0KB/S";

		// Chooses the unit from the byte count before df formatting: 2048 passes the second test
		// and becomes 2048 / 1024 = 2 with KB/S, while 500 falls to the last branch as plain B/S.
		if (size > 943718.4) {
			speed = df.format((float) size / 1024 / 1024) + "MB/S";
		} else if (size <= 943718.4 && size > 1024) {
			speed = df.format((float) size / 1024) + "KB/S";
		} else if (size <= 1024 && size > 921.6) {
			speed = df.format((float) size / 1024) + "K/S";
		} else if (size <= 921.6) {
			speed = df.format(size) + "B/S";
		}
		return speed;
	}
}
