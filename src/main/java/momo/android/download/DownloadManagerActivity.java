package momo.android.download;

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

import com.belnetec.mo365.R;

import java.util.List;

import momo.android.adapter.DownloadAdapter;
import momo.android.base.BaseActivity;
import momo.android.bean.DownloadItem;
import momo.android.common.activity.GameDetailActivity;
import momo.android.utils.DialogUtils;
import momo.android.view.MyDialog;

import net.tsz.afinal.annotation.view.ViewInject;

/*
 * 下载管理界面
 */
public class DownloadManagerActivity extends BaseActivity {

	@ViewInject(id = R.id.relative_no_download_2)
	private RelativeLayout relative_no_download_2;
	
	@ViewInject(id = R.id.btn_find_game_2)
	private Button btn_find_game_2;

	private List<DownloadItem> tasks;
	private DownloadAdapter adapter;
	private ListView listView;
	private Context context;

	private Handler handler = new Handler();
	
	private Dialog dialog;
	
	private Intent myBroadcast;
	
	/**
	 * Every 500 ms this reads the download items from the application, then creates the adapter on
	 * the first non-null list or refreshes it otherwise. It also shows the empty view, stores the
	 * count in application.downloadSize and broadcasts it. A null list counts as 0. Polling stops
	 * only when finish() removes it.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
			
			tasks = application.getDownloadItems();
			if (tasks != null) {
				if (adapter != null) {
					adapter.setMovies(tasks);
					adapter.notifyDataSetChanged();
				} else {
					// The adapter is built lazily on the first non-null list and is handed the
					// ListView.
					adapter = new DownloadAdapter(context, listView, tasks);
				}
			}
			int size = tasks != null ? tasks.size() : 0;
			setNoDownload(size);
			application.downloadSize = size;
			sendMyBroadcast(size);
			
			handler.postDelayed(this, 500);
		}
	};
	
	private OnItemClickListener onItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			DownloadItem d = tasks.get(arg2);
			// Only items with no id, or with a numeric id of 10000 or less, open the detail page.
			if(d.getMovieId() == null || Integer.valueOf(d.getMovieId())<=10000 ){
				Intent intent = new Intent(DownloadManagerActivity.this, GameDetailActivity.class);
				intent.putExtra("game", d.getMovieName());
				intent.putExtra("gico", d.getMovieHeadImagePath());
				intent.putExtra("id", d.getMovieId());
				intent.putExtra("position", "0");
				intent.putExtra("is_single_game", d.getSingleGame());
				
				startActivity(intent);
			}
		}
	};
	
	private OnClickListener onClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent("momo.android.download.DOWNLOAD_BROADCAST_NAME");
			intent.putExtra("to_find_game", "to_find_game");
			sendBroadcast(intent);
		}
	};
	
	private OnItemLongClickListener onItemLongClickListener = new OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {

			dialog = new MyDialog(context, R.style.MyDialog);
			System.out.println("=========");
			DialogUtils.showMyDialog(dialog, "删除", tasks.get(position).getMovieName()
					+ "还在下载,您确定要删除吗?", new MyOnClickListener(position));
			
			return true;
		}
	};
	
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
				// The item is handed over through the application, not the Intent. It must be set
				// before startService, because the request carries only servicetype 8.
				Intent i = new Intent(context, DownloadService.class);
				i.putExtra("servicetype", 8);
				application.setStopOrStartDownloadMovieItem(tasks.get(position));
				startService(i);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_download_manager);
		context = this;
		
		myBroadcast = new Intent("momo.android.download.DOWNLOAD_BROADCAST_NAME");
		
		initializeView();

	}
	
	public void initializeView() {
		
		btn_find_game_2.setOnClickListener(onClickListener);
		
		listView = (ListView) findViewById(R.id.download_listview);
		listView.setOnItemLongClickListener(onItemLongClickListener);
		listView.setOnItemClickListener(onItemClickListener);
		// When there are no known download items, the service is started with servicetype 10
		// before polling begins.
		if (application.getDownloadItems() == null
				|| application.getDownloadItems().size() == 0) {
			Intent i = new Intent(context, DownloadService.class);
			i.putExtra("servicetype", 10);
			startService(i);
		}
		handler.postDelayed(runnable, 0);
		
	}

	public void setNoDownload(int size) {
		if (size == 0) {
			relative_no_download_2.setVisibility(View.VISIBLE);
		} else {
			relative_no_download_2.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void finish() {
		handler.removeCallbacks(runnable);
		super.finish();
	}
	
	public void sendMyBroadcast(int downloadingcount){
		myBroadcast.putExtra("downloadingcount", downloadingcount);
		// The same Intent is reused on every call, and this extra is overwritten each time.
		context.sendBroadcast(myBroadcast);
	}
}
