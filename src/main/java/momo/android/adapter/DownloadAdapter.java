package momo.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnetec.mo365.R;

import java.util.List;

import momo.android.base.MyBaseAdapter;
import momo.android.bean.DownloadItem;
import momo.android.download.DownloadService;
import momo.android.main.activity.MainApplication;
import momo.android.view.RoundedImageView;

/**
 * 下载适配器
 * 
 */
public class DownloadAdapter extends MyBaseAdapter {

	private MainApplication application = MainApplication.getInstance();
	private Context mContext;
	private ListView downloListView;
	private List<DownloadItem> movies;

	/**
	 * Binds itself to the given ListView, so constructing the adapter is enough to attach it. The
	 * list is kept by reference, not copied.
	 */
	public DownloadAdapter(Context context, ListView listView,
			List<DownloadItem> list) {
		this.mContext = context;
		this.downloListView = listView;
		this.movies = list;
		downloListView.setAdapter(this);
	}

	/**
	 * The list must not be null; an empty list shows no rows.
	 */
	@Override
	public int getCount() {
		return movies.size();
	}

	/**
	 * Rows are recycled through the ViewHolder kept as the view's tag. A null item returns the row
	 * with whatever it showed before.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final DownloadItem d = movies.get(position);
		View view = convertView;
		ViewHolder holder;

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
			holder.movie_file_size = (TextView) view
					.findViewById(R.id.movie_file_size);
			holder.movie_headimage = (RoundedImageView) view
					.findViewById(R.id.movie_headimage);
			holder.movie_name_item = (TextView) view
					.findViewById(R.id.movie_name_item);
			holder.stop_download_bt = (Button) view
					.findViewById(R.id.stop_download_bt);
			holder.text_progress = (TextView) view
					.findViewById(R.id.text_progress);
			holder.text_speed = (TextView) view.findViewById(R.id.text_speed);
			view.setTag(holder);
		}
		if (d != null) {
			// Only states 2, 3, 5, 6 and 12 set the button and percentage text; any other state
			// keeps what the recycled row last showed.
			switch (d.getDownloadState()) {
			case 2:
				holder.stop_download_bt.setText("暂停");
				holder.current_progress.setText(d.getPercentage());
				holder.text_speed.setText(d.getSpeed());
				break;
			case 3:
				holder.stop_download_bt.setText("开始");
				holder.current_progress.setText(d.getPercentage());
				break;
			case 5:
				holder.stop_download_bt.setText("重试");
				holder.current_progress.setText("下载失败");
				break;
			case 6:
				holder.stop_download_bt.setText("下载完成");
				holder.current_progress.setText(d.getPercentage());
				break;
			case 12:
				holder.stop_download_bt.setText("等待");
				holder.current_progress.setText("等待中");
				break;
			default:
				break;

			}
			// Max and progress come from the same two counters, so the bar fraction is their
			// ratio; intValue keeps only the low 32 bits of each.
			int count = d.getProgressCount().intValue();
			int currentPress = d.getCurrentProgress().intValue();
			// Bytes to megabytes, e.g. 5,242,880 / 1024 / 1024 = 5, formatted by application.df
			// and followed by "MB/" and the stored size text.
			String progress = application.df.format(d.getCurrentProgress().longValue() / 1024f
					/ 1024f) + "MB/" + d.getFileSize();

			holder.download_progressBar.setMax(count);
			holder.download_progressBar.setProgress(currentPress);
			holder.movie_file_size.setText(d.getFileSize());
			holder.movie_name_item.setText(d.getMovieName());
			// Runs for every state, so the speed text always follows the item, including in states
			// that skip it above.
			holder.text_speed.setText(d.getSpeed());
			holder.text_progress.setText(progress);
			application.imageLoader.displayImage(d.getMovieHeadImagePath(),
					holder.movie_headimage, application.options);
			// A fresh listener on each bind ties the button to the row's current position.
			holder.stop_download_bt.setOnClickListener(new MyOnClick(holder, d,
					position));
		}

		return view;
	}

	class MyOnClick implements View.OnClickListener {
		private ViewHolder holder;
		private DownloadItem dmi;
		private int position;

		public MyOnClick(ViewHolder holder, DownloadItem dmi, int position) {
			this.holder = holder;
			this.dmi = dmi;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// The item is read again from the list at click time; the size check skips positions
			// the list no longer has.
			if (position < movies.size()) {
				dmi = (DownloadItem) movies.get(position);
				Intent i = new Intent(mContext, DownloadService.class);
				int code = dmi.getDownloadState();
				// State 2 becomes 3 with service type 3; state 3 becomes 4 with service type 7.
				// Any other state still starts the service, with no servicetype extra.
				switch (code) {
				case 2:
					holder.stop_download_bt.setText("暂停");
					dmi.setDownloadState(3);
					i.putExtra("servicetype", 3);
					break;
				case 3:
					holder.stop_download_bt.setText("开始");
					i.putExtra("servicetype", 7);
					dmi.setDownloadState(4);
					break;

				default:
					break;
				}

				// The item is handed to the application before the service is started.
				application.setStopOrStartDownloadMovieItem(dmi);
				mContext.startService(i);
			}
		}

	}

	public List<DownloadItem> getMovies() {
		return movies;
	}

	/**
	 * Does not call notifyDataSetChanged; the caller must refresh the list.
	 */
	public void setMovies(List<DownloadItem> movies) {
		this.movies = movies;
	}

	public class ViewHolder {
		RoundedImageView movie_headimage;// 影片头像
		TextView movie_name_item;// 影片名称文本
		TextView movie_file_size;// 影片总大小文本
		TextView text_progress;// 进度文本
		TextView text_speed;// 下载速度；
		ProgressBar download_progressBar;// 进度条
		TextView current_progress;// 当前进度的整数形式
		Button stop_download_bt;// 暂停或开始按钮

	}

}
