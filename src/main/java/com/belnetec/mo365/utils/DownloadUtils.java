/*
 * Decides how to start a new game download or a game update from the current list state and the
 * network type kept on the application singleton. addNewDownloadTask checks its cases in this
 * order: already queued, already downloaded with the file still present, no network, mobile
 * network, then Wi-Fi. On mobile, a confirmation dialog appears while the "isNotify" preference is
 * true. Starting a download means adding it to the DownloadManager and playing the fly-in
 * animation. startUpdateDownloadTask follows the same network branches through UpdateGameManager,
 * without animation. A network type matching none of the three branches does nothing.
 */
package com.belnetec.mo365.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.Toast;

import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.belnetec.mo365.base.MyApplication;
import com.belnetec.mo365.bean.ContentValue;
import com.belnetec.mo365.bean.NetWorkType;
import com.belnetec.mo365.download.DownFinishedManager;
import com.belnetec.mo365.download.DownloadInfo;
import com.belnetec.mo365.download.DownloadManager;
import com.belnetec.mo365.download.DownloadService;
import com.belnetec.mo365.mygame.UpdateGameInfo;
import com.belnetec.mo365.mygame.UpdateGameManager;

/**
 * 处理下载相关工具类
 */

public class DownloadUtils implements ContentValue {

	public static void addNewDownloadTask(final Context context,
			final DownloadInfo downloadInfo, final ImageView image_move,
			final ImageView imageView, final float x, final float y) throws DbException {
		final DownloadManager downloadManager = DownloadService
				.getDownloadManager(context);
		final DownFinishedManager finishedManager = DownloadService
				.getDownFinishedManager(context);
		MyApplication application = MyApplication.getInstance();
		// 检验当前下载列表状态
		if (downloadManager.hasDownloadInfo(downloadInfo.getGameId())) {
			Toast.makeText(context, "该游戏已在您的下载列表中，请勿重复下载！",
					Toast.LENGTH_SHORT).show();
		} else if (finishedManager.hasDownloadInfo(downloadInfo.getGameId())&&finishedManager.isExists(downloadInfo.getTarget())) {
			// The negative button carries the confirming label and installs, while the positive
			// one only dismisses.
			AlertDialog dialog = new AlertDialog.Builder(context)
					.setNegativeButton("是",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									dialog.dismiss();
									PackageUtils.installNormal(context,downloadInfo.getTarget());
								}
							})
					.setPositiveButton("否",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									dialog.dismiss();
								}
							}).setTitle("下载提示")
					.setMessage("你已下载过该游戏,是否现在安装？").create();
			// Only the buttons close the dialog, so the user must choose explicitly.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else if (application.netWorkType == NetWorkType.TYPE_NONE) {
			LogUtils.d("当前无可用网络");
			// Nothing is queued; control passes to NetworkUtils so the user can enable a
			// connection.
			NetworkUtils.setNetworkMethod(context);

		} else if (application.netWorkType == NetWorkType.TYPE_MOBILE) {
			LogUtils.d("当前为移动网络");
			// The default of true means that, with no stored preference, the user is asked before
			// a download starts on mobile data.
			if (PreferencesUtils.getBoolean(context, "isNotify", true)) {
				AlertDialog dialog = new AlertDialog.Builder(context)
						.setNegativeButton("是",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										// A click handler cannot throw the checked DbException, so
										// it is caught and logged here; the animation sits after
										// addNewDownload inside the try, so it is skipped when
										// queuing fails.
										try {
											downloadManager
													.addNewDownload(
															downloadInfo,
															null);
											AnimationUtils
													.startAnimation(
															context,
															image_move,
															imageView,
															downloadInfo.getIconUrl(),
															x, y);
										} catch (DbException e) {
											LogUtils.e("DOWNLOAD_ERROE",
													e.getCause());
										}
									}
								})
						.setPositiveButton("否",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).setTitle("下载提示")
						.setMessage("当前为非WIFI网络,是否要继续下载?(可能会产生流量费用)")
						.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			} else {
				// Outside the dialog, a DbException from queuing propagates to the caller through
				// the method's throws clause.
				downloadManager.addNewDownload(downloadInfo, null);
				AnimationUtils.startAnimation(context, image_move, imageView,
						downloadInfo.getIconUrl(), x, y);
			}
		} else if (application.netWorkType == NetWorkType.TYPE_WIFI) {
			LogUtils.d("当前为WIFI网络");
			downloadManager.addNewDownload(downloadInfo, null);
			AnimationUtils.startAnimation(context, image_move, imageView,
					downloadInfo.getIconUrl(), x, y);
		}

	}

	/**
	 * Starts an update download with the same network rules as addNewDownloadTask, but skips the
	 * queue checks and the animation.
	 */
	public static void startUpdateDownloadTask(final Context context,
			final UpdateGameInfo updateGameInfo) throws DbException {
		final UpdateGameManager updateGameManager = DownloadService
				.getUpdateGameManager(context);
		MyApplication application = MyApplication.getInstance();
		if (application.netWorkType == NetWorkType.TYPE_NONE) {
			LogUtils.d("当前无可用网络");
			NetworkUtils.setNetworkMethod(context);

		} else if (application.netWorkType == NetWorkType.TYPE_MOBILE) {
			LogUtils.d("当前为移动网络");
			if (PreferencesUtils.getBoolean(context, "isNotify", true)) {
				AlertDialog dialog = new AlertDialog.Builder(context)
						.setNegativeButton("是",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										// Caught for the same reason as in addNewDownloadTask: the
										// listener cannot rethrow a checked exception.
										try {
											updateGameManager
													.startDownloadTask(
															updateGameInfo,
															null);
										} catch (DbException e) {
											LogUtils.e("UPDATE_ERROE",
													e.getCause());
										}
									}
								})
						.setPositiveButton("否",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).setTitle("更新提示")
						.setMessage("当前为非WIFI网络,是否要继续更新?(可能会产生流量费用)")
						.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			} else {
				// With the prompt turned off, the update starts directly and any DbException
				// reaches the caller.
				updateGameManager.startDownloadTask(updateGameInfo, null);
			}
		} else if (application.netWorkType == NetWorkType.TYPE_WIFI) {
			LogUtils.d("当前为WIFI网络");
			updateGameManager.startDownloadTask(updateGameInfo, null);
		}

	}

}
