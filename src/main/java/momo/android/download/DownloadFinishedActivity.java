/*
 * Lists downloads that finished but are not yet installed, and keeps that list in step with a
 * shared list held on the application object. onCreate builds the list, stores it on the
 * application and starts a runnable that rereads it every 500 ms, refreshes the adapter and empty
 * view, and broadcasts the item count. A tap opens the game's detail screen. A long press asks for
 * confirmation, then removes the entry's database row, its file and its list item.
 */
package momo.android.download;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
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

import com.belnetec.mo365.R;

import java.io.File;
import java.util.List;

import momo.android.adapter.DownloadFinishedAdapter;
import momo.android.base.BaseActivity;
import momo.android.bean.DownloadFinishedItem;
import momo.android.common.activity.GameDetailActivity;
import momo.android.main.activity.MainApplication;
import momo.android.utils.DialogUtils;
import momo.android.utils.FileUtils;
import momo.android.utils.SystemUtils;
import momo.android.view.MyDialog;

import net.tsz.afinal.annotation.view.ViewInject;

public class DownloadFinishedActivity extends BaseActivity {

	@ViewInject(id = R.id.relative_no_download)
	private RelativeLayout relative_no_download;
	
	@ViewInject(id = R.id.btn_find_game)
	private Button btn_find_game;

	private Context context;

	private List<DownloadFinishedItem> listdata;

	private DownloadFinishedAdapter adapter;

	private ListView listView;
	
	private Handler handler = new Handler();
	
	private Intent myBroadcast;
	
	private Dialog dialog;

	private MainApplication application = MainApplication.getInstance();

	/**
	 * Reloads from application.unInstalledList, updates the adapter and empty view, broadcasts the
	 * count, then re-posts itself every 500 ms. Polling stops when finish() or onDestroy removes it.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// The field is re-pointed at the shared list on every tick, so any other code that
			// changes that list shows up here within 500 ms.
			listdata = application.unInstalledList;
			adapter.setDownloadedData(listdata);
			setNoDownload(listdata.size());
			
			sendMyBroadcast(listdata.size());
			handler.postDelayed(this, 500);
		}
	};
	
	private OnClickListener onClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Uses the same action as the count broadcast from sendMyBroadcast, so receivers tell
			// the two apart by the "to_find_game" extra.
			Intent intent = new Intent("momo.android.download.DOWNLOAD_BROADCAST_NAME");
			intent.putExtra("to_find_game", "to_find_game");
			sendBroadcast(intent);
		}
	};
	
	private OnItemClickListener onItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// Entries whose package name contains "com.mo365" open no detail screen on tap.
			if(!adapter.getItems().get(arg2).getPackageName().contains("com.mo365")){
				Intent intent = new Intent();
				intent.setClass(context, GameDetailActivity.class);
				intent.putExtra("game", adapter.getItems().get(arg2).getGameName());
				intent.putExtra("gico", adapter.getItems().get(arg2).getGameIconUrl());
				intent.putExtra("id", adapter.getItems().get(arg2).getGameId());
				// Position is always passed as the string "0", not the tapped row's index.
				intent.putExtra("position", "0");
				intent.putExtra("is_single_game", adapter.getItems().get(arg2).getSingleGame());
				
				startActivity(intent);
			}
			
		}
	};
	
	private OnItemLongClickListener onItemLongClickListener = new OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			dialog = new MyDialog(context, R.style.MyDialog);
			DialogUtils.showMyDialog(dialog, "删除", listdata.get(position).getGameName()
					+ "还未安装,您确定要删除吗?", new MyOnClickListener(position));
			// Returning true consumes the long press, so the tap listener does not also open the
			// detail screen.
			return true;
		}
	};
	
	/**
	 * Handles both dialog buttons for the row index captured at long-press time.
	 */
	public class MyOnClickListener implements View.OnClickListener{
		
		private int position;
		
		public MyOnClickListener(int position){
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.btn_cancel)
				if(dialog!=null)
					dialog.dismiss();

			if(v.getId() == R.id.btn_ok){
				if(dialog!=null)
					dialog.dismiss();

				// The steps below all read listdata.get(position), so the list item has to be
				// removed last, after the database row, info update, broadcast and file deletion.
				String sql = "delete from downloadfinished where gameId=?;";
				SQLiteDatabase db = SQLiteDatabase.openDatabase(application.dbpath, null, SQLiteDatabase.OPEN_READWRITE);
				db.execSQL(sql, new Object[] { listdata.get(position).getGameId() });
				db.close();
				FileUtils.updateInfos(listdata.get(position).getGameId());
				//下载完成列表改变时，也发广播
				sendBroadcast(new Intent("momo.android.setting.mygame.UPDATE_GAME_BROADCAST_NAME"));
				File file = new File(listdata.get(position).getFilePath());
				if(file.exists())
					file.delete();

				// listdata is normally the application's shared list, so this removal also changes
				// what the polling runnable reads on its next tick.
				listdata.remove(position);
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_download_finished);
		context = this;
		
		myBroadcast = new Intent("momo.android.download.DOWNLOAD_BROADCAST_NAME");
		
		listView = (ListView) findViewById(R.id.list_finished);
		listView.setOnItemClickListener(onItemClickListener);
		listView.setOnItemLongClickListener(onItemLongClickListener);

		
		btn_find_game.setOnClickListener(onClickListener);
		
		// The result becomes the shared list that the runnable rereads, and the adapter starts
		// from the same list.
		listdata = SystemUtils.getUnInstalledList(context, SystemUtils.queryDownloadFinishedSize());
		application.unInstalledList = listdata;
		adapter = new DownloadFinishedAdapter(context,listdata);
		listView.setAdapter(adapter);
		
		// A zero delay runs the first refresh on the next loop pass, which shows the empty view
		// and sends the count right away.
		handler.postDelayed(runnable, 0);
	}
	
	public void setNoDownload(int size){
		if(size == 0){
			relative_no_download.setVisibility(View.VISIBLE);
		}else{
			relative_no_download.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void finish() {
		// Removing the callback here stops polling as soon as the activity finishes, before
		// onDestroy runs.
		handler.removeCallbacks(runnable);
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}
	
	/**
	 * One Intent is reused, and putExtra replaces the previous count under the same key on each
	 * call.
	 */
	public void sendMyBroadcast(int downloadfinishedcount){
		myBroadcast.putExtra("downloadfinishedcount", downloadfinishedcount);
		sendBroadcast(myBroadcast);
	}

}
