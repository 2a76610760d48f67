/*
 * Shows the app's downloads in a list, keeping it current by polling the download manager every
 * 500 ms on the main thread. Each poll swaps in the latest list and refreshes the adapter, the
 * empty-state view and a broadcast carrying the download count. Tapping an item may open its
 * detail page; a long press asks before removing that download. onCreate must inject the views
 * before initializeView starts polling, and onDestroy stops the polling.
 */
package com.belnetec.mo365.download.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.belnetec.mo365.R;

import java.util.List;

import com.belnetec.mo365.activity.GameDetailActivity;
import com.belnetec.mo365.base.MyBaseActivity;
import com.belnetec.mo365.download.DownloadInfo;
import com.belnetec.mo365.utils.DialogUtils;
import com.belnetec.mo365.view.PromptDialog;

/*
 * 下载管理界面
 */
public class DownloadManagerActivity extends MyBaseActivity {

	/**
	 * Empty-state panel, shown only while the polled list is null or empty.
	 */
	@ViewInject(R.id.relative_no_download_2)
	private RelativeLayout relative_no_download_2;
	
	@ViewInject(R.id.btn_find_game_2)
	private Button btn_find_game_2;

	/**
	 * Replaced on every poll; list positions from the click listeners index into whichever list is
	 * current.
	 */
	private List<DownloadInfo> tasks;
	private DownloadAdapter adapter;
	private ListView listView;
	private Context context;

	/**
	 * Created with the activity, so posted runnables run on the main thread's looper.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Set by each long press and read by MyOnClickListener to dismiss the prompt.
	 */
	private Dialog dialog;
	
	private Intent myBroadcast;
	
	/**
	 * Every 500 ms this reads the downloads from the download manager, then creates the adapter on
	 * the first non-null list or refreshes it otherwise. It also shows the empty view and
	 * broadcasts the count. A null list counts as 0. Polling stops only when onDestroy() removes it.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
			
			tasks = downloadManager.getDownloadInfoList();
			if (tasks != null) {
				if (adapter != null) {
					adapter.setTasks(tasks);
					adapter.notifyDataSetChanged();
				} else {
					// The adapter is built lazily on the first non-null list and is handed the
					// ListView.
					adapter = new DownloadAdapter(context, listView, tasks);
				}
			}
			int size = tasks != null ? tasks.size() : 0;
			setNoDownload(size);
			sendMyBroadcast(size);
			
			// Re-posting itself keeps the poll going until the callbacks are removed.
			handler.postDelayed(this, 500);
		}
	};
	
	private OnItemClickListener onItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			DownloadInfo d = tasks.get(arg2);
			// Only items with no id, or with a numeric id of 10000 or less, open the detail page.
			if(d.getGameId() == null || Integer.valueOf(d.getGameId())<=10000 ){
				Intent intent = new Intent(DownloadManagerActivity.this, GameDetailActivity.class);
				intent.putExtra(M_TITLE, d.getGameName());
				intent.putExtra(M_URL, d.getWebUrl());
				
				startActivity(intent);
			}
		}
	};
	
	private OnClickListener onClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Asks the receiver of this action to switch to finding games; the key also serves as
			// its own value.
			Intent intent = new Intent(DOWNLOAD_INDEX_ACTIOIN);
			intent.putExtra(KEY_TO_FIND_GAME, KEY_TO_FIND_GAME);
			sendBroadcast(intent);
		}
	};
	
	private OnItemLongClickListener onItemLongClickListener = new OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {

			dialog = new PromptDialog(context, R.style.MyDialog);
			System.out.println("=========");
			DialogUtils.showMyDialog(dialog, "删除", tasks.get(position).getGameName()
					+ "还在下载,您确定要删除吗?", new MyOnClickListener(position));
			
			// Returning true consumes the long press, so the item click does not fire as well.
			return true;
		}
	};
	
	/**
	 * Handles the prompt's buttons: cancel only dismisses, while OK dismisses and then removes the
	 * download, logging any database error.
	 */
	public class MyOnClickListener implements View.OnClickListener{
		
		private DownloadInfo downloadInfo;
		
		public MyOnClickListener(int position){
			// The DownloadInfo is captured now, so later polls that replace tasks don't change
			// which download is removed.
			this.downloadInfo = tasks.get(position);
		}

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.btn_cancel)
				if(dialog!=null)
					dialog.dismiss();
			
			if(v.getId() == R.id.btn_ok){
				if(dialog!=null)
					dialog.dismiss();
				try {
					downloadManager.removeDownload(downloadInfo);
				} catch (DbException e) {
					LogUtils.e(e.getMessage(), e);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_download_manager);
		// Injection must come before initializeView, which uses btn_find_game_2.
		ViewUtils.inject(this);
		context = this;
		
		myBroadcast = new Intent(DOWNLOAD_INDEX_ACTIOIN);
		
		initializeView();

	}
	
	public void initializeView() {
		
		btn_find_game_2.setOnClickListener(onClickListener);
		
		listView = (ListView) findViewById(R.id.download_listview);
		listView.setOnItemLongClickListener(onItemLongClickListener);
		listView.setOnItemClickListener(onItemClickListener);
		// A zero delay runs the first poll on the next pass of the message loop.
		handler.postDelayed(runnable, 0);
		
	}

	public void setNoDownload(int size) {
		// For example, a size of 0 shows the empty panel, and a size of 3 hides it.
		if (size == 0) {
			relative_no_download_2.setVisibility(View.VISIBLE);
		} else {
			relative_no_download_2.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Without this the self-reposting poll would keep running after the activity is gone.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}
	
	public void sendMyBroadcast(int downloadingcount){
		myBroadcast.putExtra(KEY_DOWNLOADING_COUNT, downloadingcount);
		// The same Intent is reused on every call, and this extra is overwritten each time.
		context.sendBroadcast(myBroadcast);
	}
}
