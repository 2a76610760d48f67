/*
 * Lists finished downloads with name, size and icon, and gives each row an install button. When
 * the stored file still exists the button installs it. Otherwise it deletes the matching row from
 * the downloadfinished table, drops the item from the list, refreshes the view and shows a toast.
 * Because the button listener is made once per inflated row, it reads the row position from the
 * button tag, and getView rewrites that tag on every bind.
 */
package momo.android.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belnetec.mo365.R;

import java.io.File;
import java.util.List;

import momo.android.base.MyBaseAdapter;
import momo.android.bean.ContentValue;
import momo.android.bean.DownloadFinishedItem;
import momo.android.download.DownloadUtils;
import momo.android.main.activity.MainApplication;
import momo.android.view.RoundedImageView;

public class DownloadFinishedAdapter extends MyBaseAdapter implements
		ContentValue {
	private LayoutInflater inflater;
	private Context context;
	private List<DownloadFinishedItem> items;
	/**
	 * Shared application instance, used here for the database path, the image loader and its
	 * display options.
	 */
	private MainApplication application = MainApplication.getInstance();

	public DownloadFinishedAdapter(Context context,
			List<DownloadFinishedItem> items) {
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Replaces the list and redraws, so each row gets a new tag position.
	 */
	public void setDownloadedData(List<DownloadFinishedItem> data) {
		this.items = data;
		notifyDataSetChanged();
	}

	public List<DownloadFinishedItem> getItems() {
		return items;
	}

	@Override
	public int getCount() {

		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.layout_download_finished_item,
					null);
			holder = new ViewHolder();
			holder.btn_install = (Button) view.findViewById(R.id.btn_install);
			// Made only when a row is first inflated, so it cannot capture a position and relies
			// on the tag.
			holder.btn_install.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The row's current position, set on each getView.
					int index = (Integer) v.getTag();
					// Checked at click time, so a file deleted since the list was built leads to
					// the removal branch.
					File file = new File(items.get(index).getFilePath());
					if (file.exists()) {
						DownloadUtils.install(context, items.get(index)
								.getFilePath());
					} else {
						String sql = "delete from downloadfinished where gameId=?;";
						// Opened read-write for this single delete and closed straight after.
						SQLiteDatabase db = SQLiteDatabase.openDatabase(
								application.dbpath, null, SQLiteDatabase.OPEN_READWRITE);
						// The gameId is bound as a parameter. Every row with that id is deleted.
						db.execSQL(sql, new Object[] { items.get(index).getGameId() });
						db.close();
						
						// Removed only after the delete has read it, because removal shifts later
						// items down by one. With items A, B, C and index 1, B is deleted and C
						// moves to index 1.
						items.remove(index);
						// The redraw resets the tags so they match the shifted positions.
						notifyDataSetChanged();
						Toast.makeText(context, "文件不存在", Toast.LENGTH_SHORT).show();

					}
				}
			});
			holder.game_name = (TextView) view.findViewById(R.id.game_name);
			holder.game_size = (TextView) view.findViewById(R.id.game_size);
			holder.game_icon = (RoundedImageView)view.findViewById(R.id.game_icon);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Rewritten on every bind, so a recycled button always carries the position it now shows.
		holder.btn_install.setTag(position);
		holder.game_name.setText(items.get(position).getGameName());
		holder.game_size.setText(items.get(position).getGameSize());
		application.imageLoader.displayImage(items.get(position).getGameIconUrl(), holder.game_icon, application.options);
		return view;
	}

	public class ViewHolder {
		public RoundedImageView game_icon;// 游戏图标
		public TextView game_name;// 游戏名称
		public TextView game_size;// 游戏大小
		public Button btn_install;
	}

}
