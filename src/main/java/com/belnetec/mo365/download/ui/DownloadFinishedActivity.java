/*
 * Shows the finished downloads in a list, opens a game's detail screen on tap and offers deletion
 * on long press. It listens for finished-download broadcasts. When the finished file matches a
 * known record, it installs it either silently on a worker or through the normal installer,
 * depending on the isAutoInstall preference. A handler toggles the empty-state view from the
 * current count and also marks an item as installing on the adapter. The receiver registered in
 * onCreate is unregistered in onDestroy, and the count is broadcast at start so other screens can
 * update.
 */
package com.belnetec.mo365.download.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.belnetec.mo365.R;
import com.belnetec.mo365.activity.GameDetailActivity;
import com.belnetec.mo365.base.MyBaseActivity;
import com.belnetec.mo365.download.DownFinishedInfo;
import com.belnetec.mo365.utils.DialogUtils;
import com.belnetec.mo365.utils.PackageUtils;
import com.belnetec.mo365.utils.PreferencesUtils;
import com.belnetec.mo365.view.PromptDialog;

public class DownloadFinishedActivity extends MyBaseActivity {

	@ViewInject(R.id.list_finished)
	private ListView mListView;
	@ViewInject(R.id.relative_no_download)
	private RelativeLayout relative_no_download;
	@ViewInject(R.id.btn_find_game)
	private Button btn_find_game;

	private Context mAppContext;
	private DownloadFinishedAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_download_finished);
		ViewUtils.inject(this);
		mAppContext = this;
		// The adapter reads the same manager this screen uses, so notifyDataSetChanged after a
		// manager change is enough to refresh the list.
		adapter = new DownloadFinishedAdapter(mAppContext, downFinishedManager);
		mListView.setOnItemClickListener(onItemClickListener);
		mListView.setOnItemLongClickListener(onItemLongClickListener);
		mListView.setAdapter(adapter);
		mHandler.sendEmptyMessage(MSG_SHOW_VIEW);
		// Broadcasts the current count right away, using the same action and extra the manager
		// sends after each add or remove.
		Intent intent = new Intent("DOWNLOAD_INDEX_ACTIOIN");
		intent.putExtra("KEY_DOWN_FINISHED_COUNT", getCount());
		sendBroadcast(intent);
		IntentFilter filter = new IntentFilter("DOWNLOAD_FINISHED_ACTION");
		registerReceiver(downfinishedreceiver, filter);
	}

	@OnClick({ R.id.btn_find_game })
	protected void find_game(View view) {
		Intent intent = new Intent("DOWNLOAD_INDEX_ACTIOIN");
		intent.putExtra("KEY_TO_FIND_GAME", "KEY_TO_FIND_GAME");
		sendBroadcast(intent);
	}

	protected int getCount() {
		return downFinishedManager.getFinishedInfoListSize();
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The list position maps directly to the manager's index, because the adapter serves
			// items in manager order.
			DownFinishedInfo finishedInfo = downFinishedManager
					.getDownFinishedInfo(position);
			Intent intent = new Intent(mAppContext, GameDetailActivity.class);
			intent.putExtra("M_TITLE", finishedInfo.getGameName());
			intent.putExtra("M_URL", finishedInfo.getWebUrl());
			startActivity(intent);

		}
	};

	protected Handler mHandler = new Handler() {
		public void handleMessage(final android.os.Message msg) {
			// MSG_SHOW_VIEW shows the no-download layout only when the list is empty. Any other
			// message is treated as an install notice whose obj is the game name.
			if (msg.what == MSG_SHOW_VIEW) {
				if (getCount() == 0) {
					showView(relative_no_download);
				} else {
					hideView(relative_no_download);
				}
			} else {
				// The auto-install path calls handleMessage directly from a worker thread, so the
				// view work is posted to the UI thread here.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						final String name = msg.obj.toString();
						toastSomething("正在安装".concat(name), Toast.LENGTH_SHORT);
						adapter.showInstall(name);
					}
				});
			}
		};
	};

	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			final DownFinishedInfo finishedInfo = downFinishedManager
					.getDownFinishedInfo(position);
			final Dialog dialog = new PromptDialog(mAppContext,
					R.style.MyDialog);
			DialogUtils
					.showMyDialog(dialog, "操作提示",
							finishedInfo.getGameName().concat(
									"还未安装,您确定要删除吗?"),
							new View.OnClickListener() {
								public void onClick(View v) {
									switch (v.getId()) {
									case R.id.btn_cancel:
										dialog.dismiss();
										break;
									case R.id.btn_ok:
										dialog.dismiss();
										try {
											// Removing also deletes the record's file and
											// broadcasts the new count; the empty-state check runs
											// whether or not the removal threw.
											downFinishedManager
													.removeDownload(finishedInfo);
											adapter.notifyDataSetChanged();
										} catch (DbException e) {
											LogUtils.e(e.getMessage(), e);
										}
										mHandler.sendEmptyMessage(MSG_SHOW_VIEW);
									default:
										break;
									}
								}
							});
			// Returning true consumes the long press, so the item click does not also fire.
			return true;
		}
	};

	protected BroadcastReceiver downfinishedreceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("KEY_DOWN_FINISHED_NAME")) {
				final String name = intent
						.getStringExtra("KEY_DOWN_FINISHED_NAME");
				intent.removeExtra("KEY_DOWN_FINISHED_NAME");
				mHandler.sendEmptyMessage(MSG_SHOW_VIEW);
				final String filePath = intent
						.getStringExtra("KEY_DOWN_FINISHED_TARGET");
				// Only targets that match a finished record's path are installed; a missing path
				// or an unknown file stops here after the empty-state refresh.
				if (!isFinishedTarget(filePath)) {
					return;
				}
				boolean isAutoInstall = PreferencesUtils.getBoolean(context,
						"isAutoInstall", false);
				if (isAutoInstall) {
					Runnable runnable = new Runnable() {
						
						@Override
						public void run() {
							Message message = Message.obtain();
							message.what=0;
							message.obj=name;
							mHandler.handleMessage(message);
							PackageUtils.installSilent(mAppContext, filePath);
						}
					};
					// The silent install runs on the application's executor, after the adapter has
					// been told which name to mark as installing.
					application.service.execute(runnable);
				} else {
					PackageUtils.installNormal(mAppContext, filePath);
				}
			} else {
				// Broadcasts without a name only refresh the list and the empty-state view.
				adapter.notifyDataSetChanged();
				mHandler.sendEmptyMessage(MSG_SHOW_VIEW);
			}
		}
	};

	private boolean isFinishedTarget(String filePath) {
		if (filePath == null) {
			return false;
		}
		for (DownFinishedInfo info : downFinishedManager.getFinishedInfoList()) {
			if (filePath.equals(info.getTarget())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onResume() {
		adapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(downfinishedreceiver);
		super.onDestroy();
	}

}
