/*
 * Adapts the finished-download manager to a list of rows that show an icon, name, size and install
 * button. Rows are recycled through a view holder that is injected once and then pointed at
 * whichever record the row now shows, so the install button always targets the visible item. The
 * name set by showInstall marks the matching row as installing and disables its button until
 * another name replaces it.
 */
package com.belnetec.mo365.download.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.belnetec.mo365.R;
import com.belnetec.mo365.base.MyBaseAdapter;
import com.belnetec.mo365.download.DownFinishedInfo;
import com.belnetec.mo365.download.DownFinishedManager;
import com.belnetec.mo365.utils.PackageUtils;
import com.belnetec.mo365.view.RoundedImageView;

public class DownloadFinishedAdapter extends MyBaseAdapter {

	private LayoutInflater mInflater;
	private DownFinishedManager downFinishedManager;
	private Context mAppContext;
	/**
	 * Starts empty so no row matches until showInstall is called. Matching is by game name, so
	 * every record with that name is marked.
	 */
	private String name = "";

	public DownloadFinishedAdapter(Context mAppContext,
			DownFinishedManager downFinishedManager) {
		this.mAppContext = mAppContext;
		this.downFinishedManager = downFinishedManager;
		mInflater = LayoutInflater.from(mAppContext);
	}

	@Override
	public int getCount() {
		// A null manager gives an empty list instead of failing.
		return downFinishedManager == null ? 0 : downFinishedManager
				.getFinishedInfoListSize();
	}

	@Override
	public Object getItem(int i) {
		return downFinishedManager.getDownFinishedInfo(i);
	}

	@Override
	public long getItemId(int i) {
		// Item ids are just positions, so they change when records are removed.
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DownFinishedInfo downFinishedInfo = downFinishedManager
				.getDownFinishedInfo(position);
		DownFinishedViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.layout_download_finished_item, null);
			holder = new DownFinishedViewHolder(downFinishedInfo);
			ViewUtils.inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (DownFinishedViewHolder) convertView.getTag();
			// recycled rows must install the item they now show
			holder.downFinishedInfo = downFinishedInfo;
		}
		holder.game_name.setText(downFinishedInfo.getGameName());
		holder.game_size
				.setText("大小：".concat(downFinishedInfo.getGameSize()));
		application.imageLoader.displayImage(downFinishedInfo.getIconUrl(),
				holder.game_icon);
		// Both branches set the text and the enabled state, so a recycled row never keeps the
		// installing look of an earlier item.
		if (name.equals(downFinishedInfo.getGameName())) {
			holder.btn_install.setText("安装中");
			holder.btn_install.setEnabled(false);
		} else {
			holder.btn_install.setText(R.string.install_text);
			holder.btn_install.setEnabled(true);
		}
		return convertView;
	}

	public class DownFinishedViewHolder {
		@ViewInject(R.id.game_icon)
		public RoundedImageView game_icon;
		@ViewInject(R.id.game_name)
		public TextView game_name;
		@ViewInject(R.id.game_size)
		public TextView game_size;
		@ViewInject(R.id.btn_install)
		public Button btn_install;
		private DownFinishedInfo downFinishedInfo;

		public DownFinishedViewHolder(DownFinishedInfo downFinishedInfo) {
			this.downFinishedInfo = downFinishedInfo;
		}

		@OnClick({ R.id.btn_install })
		public void install(View view) {
			// Reads the holder's current record at click time, which getView keeps in step with
			// the row.
			PackageUtils.installNormal(mAppContext, downFinishedInfo.getTarget());
		}
	}

	public void showInstall(String name) {
		this.name = name;
		notifyDataSetChanged();
	}
}
