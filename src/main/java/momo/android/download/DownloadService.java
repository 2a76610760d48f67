/*
 * Runs the download queue as a started service: intents carrying a servicetype code add, pause,
 * resume, delete or reload tasks, and nearly every path ends in startDownloadMovie, which scans
 * items and starts waiting entries while fewer than three are running. Running tasks are keyed by
 * uuid in currentDownloadItems, while items is the full list that a timer republishes to
 * MainApplication every 500 ms. The downloadtask table (db) mirrors unfinished tasks and
 * downloadfinished (db2) receives completed ones; both handles are opened in onCreate and closed
 * in onDestroy, so the download methods rely on onCreate having run.
 */
package momo.android.download;

import android.app.AlertDialog;
import android.app.Service;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import momo.android.bean.ContentValue;
import momo.android.bean.DownloadItem;
import momo.android.main.activity.MainApplication;
import momo.android.utils.FileUtils;
import momo.android.utils.PackageUtils;
import momo.android.utils.PreferencesUtils;
import momo.android.utils.SystemUtils;

import net.tsz.afinal.http.AjaxCallBack;

/**
 * 下载核心服务
 * 
 */
public class DownloadService extends Service implements ContentValue {
	private SQLiteDatabase db;// downloadtask
	private SQLiteDatabase db2;// downloadfinished
	/**
	 * Every known task, running or waiting; startDownloadMovie scans it in order, so list position
	 * decides which waiting task gets a free slot first.
	 */
	private List<DownloadItem> items = new ArrayList<DownloadItem>();
	private Handler handler = new Handler();
	private MainApplication m = MainApplication.getInstance();
	private Class<DownloadItem> clazz = DownloadItem.class;

	/**
	 * Re-posts itself every 500 ms, handing the live list to MainApplication so observers see the
	 * progress fields the download callbacks change in place; only onDestroy removes it.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			m.setDownloadItems(items);
			handler.postDelayed(this, 500);
		}
	};

	/**
	 * Tasks with a transfer in progress, keyed by uuid; its size is the running count that
	 * startDownloadMovie caps at three, and stopDownload only acts on tasks found here.
	 */
	private Map<Long, DownloadItem> currentDownloadItems = new HashMap<Long, DownloadItem>();

	@Override
	public void onCreate() {

		// OPEN_READWRITE does not create a database, so both files must already exist at these
		// application paths before the service starts.
		this.db = SQLiteDatabase.openDatabase(m.dbpath1, null, SQLiteDatabase.OPEN_READWRITE);
		this.db2 = SQLiteDatabase.openDatabase(m.dbpath, null, SQLiteDatabase.OPEN_READWRITE);
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		this.handler.removeCallbacks(runnable);
		db.close();
		db2.close();
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		System.out.println("=====下载服务开启");
		if (intent != null) {
			// A missing extra yields -1, which matches no case, so the intent is ignored.
			int code = intent.getIntExtra("servicetype", -1);
			switch (code) {
			case 3:// 暂停
				// Pause, resume and delete take their target from the item MainApplication holds,
				// not from the intent, so the caller must set it before starting the service.
				DownloadItem stopdmi = m.getStopOrStartDownloadMovieItem();
				if (stopdmi != null) {
					stopDownload(stopdmi, false);
				}
				break;
			case 7:// 从暂停状态恢复
				DownloadItem startDmiByPausing = m.getStopOrStartDownloadMovieItem();
				if (startDmiByPausing != null) {
					startPausingDownload(startDmiByPausing);
				}
				break;
			case 8:
				DownloadItem delDownload = m.getStopOrStartDownloadMovieItem();
				// Passing true also deletes the file on disk when it exists.
				deleteDownload(delDownload, true);
				break;
			case 10:// 列表为空时,从downloadtask表把下载的条目加载到列表内
				if (items != null && items.size() != 0) {
					// 已加载
				} else {
					// Persisted tasks are loaded only when the in-memory list is empty; every
					// loaded task except those in state 6 is forced to state 3, so nothing resumes
					// by itself after a reload.
					items = m.fb1.findAll(clazz);
					if (items != null && items.size() != 0) {
						for (int i = 0; i < items.size(); i++) {
							if (items.get(i).getDownloadState() != 6) {
								items.get(i).setDownloadState(3);
							}
						}
					}
					SystemUtils.removeDuplicate(items);
					m.setDownloadItems(items);
				}

				break;
			case 99:// 开始下载
				// The item is appended, and the scan in startDownloadMovie starts it only if its
				// state is already 4 or 12.
				DownloadItem startdmi = (DownloadItem) intent.getSerializableExtra("downloadurl");
				items.add(startdmi);
				startDownloadMovie(startdmi);
				startTimerUpdateProgress();
				break;
			}
		}

	}

	/**
	 * @param dmi 下载的条目
	 */
	private void stopDownload(DownloadItem dmi, boolean isDel) {
		// Only a task present in currentDownloadItems can be paused; a waiting or unknown item
		// falls to the else branch and nothing changes. After marking it state 3, halting the
		// transfer and freeing the slot, the row is saved unless a delete follows, then
		// startDownloadMovie(null) lets a waiting task take the freed slot.
		DownloadItem sdmi = currentDownloadItems.get(dmi.getUuid());
		if (sdmi != null) {
			sdmi.setDownloadState(3);
			if (sdmi.getDownloadFile() != null) {
				sdmi.getDownloadFile().stopDownload();
				sdmi.setSpeed("0KB/S");
			}
			currentDownloadItems.remove(sdmi.getUuid());
			if (!isDel) {
				updateSQL(sdmi);
			}
			startDownloadMovie(null);
		} else {
			System.out.println("暂停失败,原因是未知的下载状态");
		}
	}

	/**
	 * 删除
	 * 
	 * @param dmi 任务条目
	 * @param allDel 是否删除文件
	 */
	private void deleteDownload(DownloadItem dmi, boolean allDel) {
		// Stops first so the transfer is halted and its slot freed before the list entry and the
		// downloadtask row are removed; the row is matched by movieName, so every row with that
		// name goes.
		stopDownload(dmi, true);
		String delPath = dmi.getFilePath();
		File delFile = new File(delPath);
		items.remove(dmi);
		currentDownloadItems.remove(dmi.getUuid());
		String sql = "DELETE from downloadtask WHERE movieName=?;";
		db.execSQL(sql, new Object[] { String.valueOf(dmi.getMovieName()) });
		// With allDel false, as after a finished download, the file stays; the toast is skipped
		// for state 5, and the broadcast reports that the file set changed.
		if (delFile.exists() && allDel) {
			delFile.delete();
			if (dmi.getDownloadState() != 5) {
				toastSomething("已删除:" + dmi.getMovieName());
			}
			FileUtils.updateInfos(dmi.getMovieId());
			sendBroadcast(new Intent("momo.android.setting.mygame.UPDATE_GAME_BROADCAST_NAME"));
		}

	}

	/**
	 * 暂停后重新恢复开始下载
	 * 
	 * @param dmi 下载条目
	 */
	private void startPausingDownload(DownloadItem dmi) {
		// Matches by uuid, two nulls counting as equal; the match is set to state 4 and saved by
		// uuid, and startDownloadMovie then scans the whole list, so the resumed task only starts
		// if fewer than three are running.
		for (int i = 0; i < items.size(); i++) {
			Long uuid = items.get(i).getUuid();
			if (dmi.getUuid() == null ? uuid == null : dmi.getUuid().equals(uuid)) {
				items.get(i).setDownloadState(4);
				toastSomething("开始下载:" + dmi.getMovieName());
				System.out.println(dmi.getUuid() + "任务开始:" + dmi.getCurrentProgress());
				db.update("downloadtask", setDbValues(items.get(i)), "uuid=?", new String[] { items.get(i).getUuid() + "" });
				startDownloadMovie(items.get(i));
			}
		}
	}

	private void startTimerUpdateProgress() {
		// Starts the 500 ms publishing loop of runnable.
		handler.postDelayed(runnable, 500);
	}

	public void startDownloadMovie(DownloadItem dmid) {
		int size = items.size();
		for (int g = 0; g < size; g++) {
			// States 4 and 12 mark tasks waiting to run; each one found while fewer than three are
			// running is switched to 2 and started, so a single call can start several.
			if (items.get(g).getDownloadState() == 4 || items.get(g).getDownloadState() == 12) {
				if (currentDownloadItems.size() < 3) {
					final DownloadItem dmi = items.get(g);
					dmi.setDownloadState(2);
					if (dmi.getUuid() == null) {
						// A task without uuid gets the low 64 bits of a random UUID, which then
						// keys it in currentDownloadItems and in its downloadtask row.
						Long id = UUID.randomUUID().getLeastSignificantBits();
						dmi.setUuid(id);
					}
					if (dmi.getUuid() != null) {
						currentDownloadItems.put(dmi.getUuid(), dmi);
					}
					DownloadFile d = download(dmi.getDownloadUrl(), dmi.getFilePath(), new AjaxCallBack<File>() {

						@Override
						public void onStart() {
							dmi.setDownloadState(2);
							try {
								// The row is inserted only if no stored task has this uuid, so
								// restarting a paused task does not add a second row.
								if (checkDownloadTask(dmi)) {
									db.insert("downloadtask", null, setDbValues(dmi));
								}
							} catch (Exception e) {
								toastSomething("抱歉,下载遇到了错误!请删除后重试下载.");
							}
						}

						@Override
						public void onLoading(long count, long current) {
							// Speed is the bytes received since the previous onLoading call, taken
							// from the last position stored in preferences under movieId; storing
							// current at the end sets the base for the next call.
							long speed = current - PreferencesUtils.getLong(m, dmi.getMovieId(), 0);
							dmi.setProgressCount(count);
							dmi.setCurrentProgress(current);
							dmi.setSpeed(DownloadUtils.speed(speed));
							if (count != 0) {
								// Multiplying before dividing keeps integer precision: current 50
								// of count 200 gives 5000 / 200 = 25, shown as 25%; a zero count
								// skips the division.
								int p = (int) (100L * current / count);
								dmi.setPercentage(p + "%");
							} else {
								dmi.setPercentage("0%");
							}
							dmi.setDownloadState(2);
							PreferencesUtils.putLong(m, dmi.getMovieId(), current);
						}

						@Override
						public void onSuccess(File t) {
							toastSomething("下载完成:" + dmi.getMovieName());
							// The slot is freed and deleteDownload with false drops the task but
							// keeps the file; the row then moves into downloadfinished and the
							// finished and uninstalled lists are refreshed before installing.
							currentDownloadItems.remove(dmi.getUuid());

							deleteDownload(dmi, false);
							db2.insert("downloadfinished", null, setDbValues2(dmi));
							SystemUtils.queryDownloadFinishedSize();
							m.unInstalledList = SystemUtils.getUnInstalledList(m, m.downloadFinishedItems);

							// Silent install runs on the application's executor only when
							// auto-install is enabled and root is available; otherwise the normal
							// installer is launched.
							if (PreferencesUtils.getBoolean(m, "isAutoInstall", false) && m.isRoot) {
								toastSomething("正在安装:" + dmi.getMovieName());
								m.service.execute(new InstallingTask(dmi));
							} else {
								PackageUtils.installNormal(m, dmi.getFilePath());
							}
							// Pulls the next waiting task into the freed slot.
							startDownloadMovie(null);

						}

						@Override
						public void onFailure(Throwable t, String strMsg) {
							try {
								// The failure is classified by substrings of strMsg: timeout and
								// permission errors pause the task and keep its row for a later
								// resume; a file already in the download folder drops the task and
								// offers to install it; anything else drops the task and its file.
								// Any exception thrown here, including from a null strMsg, ends in
								// the generic toast.
								if (strMsg.contains("ETIMEDOUT")) {
									if (dmi != null) {
										stopDownload(dmi, false);
									}
									toastSomething("下载失败:无可用网络");
								} else if (strMsg.contains("EACCES")) {
									if (dmi != null) {
										stopDownload(dmi, false);
									}
									toastSomething("下载失败:sdcard不可用");
								} else if (checkApkExist(dmi.getFilePath())) {
									toastSomething("下载失败:文件已经存在");
									if (dmi != null) {
										deleteDownload(dmi, false);
									}
									showInstallTips(dmi.getFilePath());
								} else {
									toastSomething("下载失败:原因未知");
									if (dmi != null) {
										deleteDownload(dmi, true);
									}
									startDownloadMovie(null);
								}
							} catch (Exception e) {
								toastSomething("文件下载失败!");
							}

						}
					});
					// Kept on the item so stopDownload can halt this transfer later.
					dmi.setDownloadFile(d);
				} else if (dmid != null && items.get(g) == dmid) {
					dmid.setDownloadState(12);
					db.insert("downloadtask", null, setDbValues(dmid));
				}
			}
		}
	}

	/**
	 * Maps every task field to a downloadtask column; used for the inserts and for the uuid-keyed
	 * update in startPausingDownload.
	 */
	private ContentValues setDbValues(DownloadItem dmi) {
		ContentValues values = new ContentValues();
		values.put("id", dmi.getId());
		values.put("movieName", dmi.getMovieName());
		values.put("fileSize", dmi.getFileSize());
		values.put("currentProgress", dmi.getCurrentProgress());
		values.put("percentage", dmi.getPercentage());
		values.put("filePath", dmi.getFilePath());
		values.put("downloadUrl", dmi.getDownloadUrl());
		values.put("uuid", dmi.getUuid());
		values.put("progressCount", dmi.getProgressCount());
		values.put("downloadState", dmi.getDownloadState());
		values.put("movieId", dmi.getMovieId());
		values.put("movieHeadImagePath", dmi.getMovieHeadImagePath());
		values.put("args", dmi.getArgs());
		values.put("websiteIconUrl", dmi.getWebsiteIconUrl());
		values.put("singleGame", dmi.getSingleGame());

		return values;
	}

	private ContentValues setDbValues2(DownloadItem dmi) {
		ContentValues values = new ContentValues();

		// The package name is read from the APK on disk, so the file must still be present;
		// movieId and movieName are stored as gameId and gameName.
		String packageName = SystemUtils.getApkFilePackageName(m, dmi.getFilePath());
		values.put("id", dmi.getId());
		values.put("gameId", dmi.getMovieId());
		values.put("gameSize", dmi.getFileSize());
		values.put("gameName", dmi.getMovieName());
		values.put("gameIconUrl", dmi.getMovieHeadImagePath());
		values.put("websiteIconUrl", dmi.getWebsiteIconUrl());
		values.put("filePath", dmi.getFilePath());
		values.put("packageName", packageName);
		values.put("args", dmi.getArgs());
		values.put("singleGame", dmi.getSingleGame());
		return values;
	}

	/**
	 * 下载核心
	 * 
	 * @param url 下载地址
	 * @param toPath 保存到本地的路径
	 * @param downCallBack 文件下载回调AjaxCallBack<File>
	 */
	private DownloadFile download(String url, String toPath, AjaxCallBack<File> downCallBack) {
		return new DownloadFile().startDownloadFileByUrl(url, toPath, downCallBack);
	}

	public boolean checkApkExist(String path) {
		boolean result = false;
		// Compares the given path with the absolute paths of files directly inside DOWNLOAD_PATH,
		// so a relative path or a file in a subfolder never matches.
		File file = new File(m.DOWNLOAD_PATH);
		if (file.exists()) {
			for (File f : file.listFiles()) {
				if (f.getAbsolutePath().equals(path)) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * 检测到重复下载进行进行提示是否安装
	 * 
	 * @param path 准备安装的游戏的路径
	 */
	public void showInstallTips(final String path) {
		// The install action sits on the negative-slot button labeled 确定, and the cancel on the
		// positive one.
		AlertDialog dialog = new AlertDialog.Builder(m).setTitle("安装提示").setMessage("你已下载过该游戏,是否现在安装?").setNegativeButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				DownloadUtils.install(m, path);
				dialog.cancel();
			}
		}).setPositiveButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).create();
		// A service has no activity window, so the dialog is given the system alert window type to
		// be shown at all.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}

	/**
	 * toast提示
	 * 
	 * @param content 文字内容
	 */
	public void toastSomething(String content) {
		Toast.makeText(m, content, Toast.LENGTH_SHORT).show();
	}

	public boolean checkDownloadTask(DownloadItem dmi) throws Exception {
		boolean result = true;
		// The uuid text is the where argument; the returned rows are checked again for an equal
		// uuid, two nulls counting as equal, and any match yields false.
		List<DownloadItem> list = m.fb1.findAllByWhere(clazz, String.valueOf(dmi.getUuid()));
		if (list != null && list.size() > 0) {
			for (DownloadItem downloadItem : list) {
				Long uuid = downloadItem.getUuid();
				if (uuid == null ? dmi.getUuid() == null : uuid.equals(dmi.getUuid())) {
					result = false;
					break;
				}

			}
		}
		return result;
	}

	/**
	 * 更新下载任务的信息
	 * 
	 * @param sdmi
	 */
	protected void updateSQL(DownloadItem sdmi) {
		// Rows are matched by movieName, not uuid; String.valueOf turns null fields into the text
		// null.
		String sql = "UPDATE downloadtask SET movieId=?," + "movieName=?," + "fileSize=?," + "currentProgress=?," + "percentage=?," + "filePath=?," + "downloadUrl=?," + "uuid=?," + "progressCount=?,"
				+ "downloadState=?," + "movieHeadImagePath=?," + "args=?," + "websiteIconUrl=?" + " WHERE movieName=?";
		System.out.println(sql);
		this.db.execSQL(sql, new Object[] { String.valueOf(sdmi.getMovieId()), String.valueOf(sdmi.getMovieName()), String.valueOf(sdmi.getFileSize()), sdmi.getCurrentProgress(),
				String.valueOf(sdmi.getPercentage()), String.valueOf(sdmi.getFilePath()), String.valueOf(sdmi.getDownloadUrl()), sdmi.getUuid(), sdmi.getProgressCount(), sdmi.getDownloadState(),
				String.valueOf(sdmi.getMovieHeadImagePath()), String.valueOf(sdmi.getArgs()), String.valueOf(sdmi.getWebsiteIconUrl()), String.valueOf(sdmi.getMovieName()) });
	}

	/**
	 * Calls PackageUtils.installSilent for one finished item on the application's executor, so the
	 * success callback does not wait for the install.
	 */
	public class InstallingTask implements Runnable {
		private DownloadItem dmi;

		public InstallingTask(DownloadItem dmi) {
			this.dmi = dmi;
		}

		@Override
		public void run() {
			PackageUtils.installSilent(m, dmi.getFilePath());
		}

	}

}
