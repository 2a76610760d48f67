/*
 * Binds each DownloadInfo in the task list to one row showing a progress bar, percentage, speed,
 * sizes, name, icon and an action button, and lets that button stop or resume the download. The
 * constructor attaches the adapter to its ListView at once, and getView reuses inflated rows
 * through a ViewHolder kept in the view tag. Both the row text and the click handler read the
 * state of the DownloadInfo. The handler looks the task up again by position when clicked, so it
 * acts on whatever list the adapter holds at that moment. All stop and resume calls go through the
 * DownloadManager taken from DownloadService.
 */
package com.belnetec.mo365.download.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.util.LogUtils;
import com.belnetec.mo365.R;

import java.util.List;

import com.belnetec.mo365.base.MyBaseAdapter;
import com.belnetec.mo365.download.DownloadInfo;
import com.belnetec.mo365.download.DownloadManager;
import com.belnetec.mo365.download.DownloadService;
import com.belnetec.mo365.utils.StringUtils;
import com.belnetec.mo365.view.RoundedImageView;

/**
 * 下载适配器
 * 
 */
public class DownloadAdapter extends MyBaseAdapter {

	/**
	 * Field initializers run after the MyBaseAdapter constructor, so this uses whatever
	 * `application` holds once the superclass is built.
	 */
	private DownloadManager downloadManager = DownloadService.getDownloadManager(application);
	private Context mContext;
	private ListView downloListView;
	private List<DownloadInfo> tasks;

	public DownloadAdapter(Context context, ListView listView,
			List<DownloadInfo> list) {
		this.mContext = context;
		this.downloListView = listView;
		this.tasks = list;
		// The list is stored before this call because setAdapter makes the ListView query getCount
		// straight away.
		downloListView.setAdapter(this);
	}

	@Override
	public int getCount() {
		// Follows whatever list setTasks last stored; setTasks alone does not notify the ListView.
		return tasks.size();
	}

	@Override
	public Object getItem(int position) {
		return tasks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final DownloadInfo d = tasks.get(position);
		View view = convertView;
		ViewHolder holder;

		// A recycled row already carries its holder, so the findViewById lookups run only once per
		// inflated row.
		if (view != null) {
			holder = (ViewHolder) view.getTag();
		} else {
			view = View.inflate(mContext,
					R.layout.layout_download_manager_item, null);
			holder = new ViewHolder();
			holder.current_progress = (TextView) view
					.findViewById(R.id.current_progress);
			holder.download_progressBar = (ProgressBar) view
					.findViewById(R.id.download_progressBar);
			holder.game_size = (TextView) view
					.findViewById(R.id.game_size);
			holder.game_icon = (RoundedImageView) view
					.findViewById(R.id.game_icon);
			holder.game_name = (TextView) view
					.findViewById(R.id.game_name);
			holder.stop_download_bt = (Button) view
					.findViewById(R.id.btn_stop);
			holder.text_progress = (TextView) view
					.findViewById(R.id.text_progress);
			holder.text_speed = (TextView) view.findViewById(R.id.text_speed);
			view.setTag(holder);
		}
		// With a null entry the row is returned unchanged, so a recycled view keeps the previous
		// task's data.
		if (d != null) {
			// Each state sets the button and percentage text; a state without a case keeps what the
			// recycled row last showed.
			switch (d.getState()) {
			case STARTED:
			case LOADING:
				holder.stop_download_bt.setText("暂停");
				// The percentage text is looked up in the manager by game id and not taken from
				// this DownloadInfo.
				holder.current_progress.setText(downloadManager.getDownloadPercent(d.getGameId()));
				holder.text_speed.setText(StringUtils.speed(d.getSpeed()));
				break;
			case CANCELLED:
				holder.stop_download_bt.setText("开始");
				holder.current_progress.setText(downloadManager.getDownloadPercent(d.getGameId()));
				break;
			case FAILURE:
				holder.stop_download_bt.setText("重试");
				holder.current_progress.setText("下载失败");
				break;
			case SUCCESS:
				holder.stop_download_bt.setText("下载完成");
				holder.current_progress.setText(downloadManager.getDownloadPercent(d.getGameId()));
				break;
			case WAITING:
				holder.stop_download_bt.setText("等待");
				holder.current_progress.setText("等待中");
				break;
			default:
				break;

			}
			// Max and progress come from the same two counters, so the bar fraction is their
			// ratio; the casts keep only the low 32 bits of each.
			int count = (int) d.getFileLength();
			int currentPress = (int) d.getProgress();
			// Bytes to megabytes, e.g. 5,242,880 / 1024 / 1024 = 5, formatted by StringUtils
			// and followed by "MB/" and the stored size text.
			String progress = StringUtils.obtainGameSize(d.getProgress()) + "/" + d.getGameSize();

			// The max is set before the progress, so the progress is measured against this task's
			// length and not the previous row's.
			holder.download_progressBar.setMax(count);
			holder.download_progressBar.setProgress(currentPress);
			holder.game_size.setText(d.getGameSize());
			holder.game_name.setText(d.getGameName());
			// Speed is written for every state, not only running ones.
			holder.text_speed.setText(StringUtils.speed(d.getSpeed()));
			holder.text_progress.setText(progress);
			application.imageLoader.displayImage(d.getIconUrl(),
					holder.game_icon);
			// A new listener is made on each bind, holding this row's holder and current position.
			holder.stop_download_bt.setOnClickListener(new MyOnClick(holder, d,
					position));
		}

		return view;
	}

	/**
	 * Click handler for the row button. It keeps the holder so it can change the button text
	 * without a rebind.
	 */
	class MyOnClick implements View.OnClickListener {
		private ViewHolder holder;
		private DownloadInfo dmi;
		private int position;

		public MyOnClick(ViewHolder holder, DownloadInfo dmi, int position) {
			this.holder = holder;
			this.dmi = dmi;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// The list may have shrunk since the row was bound, so a stale position is ignored
			// rather than indexed.
			if (position < tasks.size()) {
				// The task is fetched again, so the current entry at this position is used instead
				// of the one captured at bind time.
				dmi = tasks.get(position);
				HttpHandler.State code = dmi.getState();
				// A running download stops; a stopped or failed one resumes. Any other state does
				// nothing.
				try {
					switch (code) {
					case STARTED:
					case LOADING:
						// The text changes before the manager call and stays even if that call
						// throws.
						holder.stop_download_bt.setText("开始");
						downloadManager.stopDownload(dmi);
						break;
					case CANCELLED:
					case FAILURE:
						holder.stop_download_bt.setText("暂停");
						downloadManager.resumeDownload(dmi, null);
						break;

					default:
						break;
					}
				} catch (DbException e) {
					// A database error from the manager is only logged, so the click leaves no
					// other trace.
					LogUtils.e(e.getMessage(), e);
				}
			}
		}

	}

	public List<DownloadInfo> getTasks() {
		return tasks;
	}

	public void setTasks(List<DownloadInfo> tasks) {
		this.tasks = tasks;
	}

	/**
	 * Filled once per inflated row and stored in its tag.
	 */
	public class ViewHolder {
		RoundedImageView game_icon;// 游戏图标
		TextView game_name;// 游戏名称文本
		TextView game_size;// 游戏总大小文本
		TextView text_progress;// 进度文本
		TextView text_speed;// 下载速度；
		ProgressBar download_progressBar;// 进度条
		TextView current_progress;// 当前进度的整数形式
		Button stop_download_bt;// 暂停或开始按钮

	}

}
