/*
 * Checks on a worker thread whether a game is already queued or downloaded, then acts on the main
 * thread through a Handler: flag 0 sends the item to DownloadService with servicetype 99, flag 1
 * warns about a duplicate, and flag 2 offers to install the existing file.
 */
package momo.android.download;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import momo.android.bean.Constant;
import momo.android.bean.ContentValue;
import momo.android.bean.DownloadItem;
import momo.android.bean.Entity;

/**
 * 下载线程
 * 
 */
public class DownloadTask implements Runnable, ContentValue {
	private DownloadItem downloadItem;
	private String gameId;
	private Entity entity;
	private Context context;

	public DownloadTask(Context context, DownloadItem downloadItem, String gameId) {
		this.downloadItem = downloadItem;
		this.gameId = gameId;
		this.context = context;
	}

	/**
	 * The Handler binds to the looper of the thread that constructs the task, so construction must
	 * happen on the main thread for the toasts and dialog to work.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Intent i = new Intent(context, DownloadService.class);
				i.putExtra("servicetype", 99);
				i.putExtra("downloadurl", downloadItem);
				context.startService(i);
				// Constant.isUpdate only changes the toast text and is reset after one use.
				if (Constant.isUpdate) {
					Toast.makeText(context, "开始下载更新", Toast.LENGTH_SHORT).show();
					Constant.isUpdate = false;
				} else {
					Toast.makeText(context, "任务添加成功", Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:
				Toast.makeText(context, "该游戏已在您的任务列表中,请勿重复添加!", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				AlertDialog dialog = new AlertDialog.Builder(context).setTitle("安装提示").setMessage("你已下载过该游戏,是否现在安装?").setNegativeButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						DownloadUtils.install(context, entity.path);
						dialog.cancel();
					}
				}).setPositiveButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create();

				dialog.show();
				break;
			}

		};
	};

	@Override
	public void run() {
		// entity is written here and read later by the handler's install button, so the dialog
		// uses the path this query found; a flag outside 0 to 2 sends no message.
		entity = DownloadUtils.queryDownload(gameId);
		switch (entity.flag) {
		case 0:
			handler.sendEmptyMessage(0);
			break;
		case 1:
			handler.sendEmptyMessage(1);
			break;
		case 2:
			handler.sendEmptyMessage(2);
			break;
		}
	}
}
