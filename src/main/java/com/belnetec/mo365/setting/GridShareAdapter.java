/*
 * Feeds the share dialog's grid from two parallel arrays, a name and an icon resource for each
 * cell, and reuses item views through a holder kept in the view's tag.
 */
package com.belnetec.mo365.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnetec.mo365.R;

/**
 * 分享对话框的网格 adapter: names[i] 与 iconResIds[i] 为第 i 项, position 即数组下标
 */
public class GridShareAdapter extends BaseAdapter {

	private String[] names;
	private int[] iconResIds;
	private LayoutInflater inflater;

	public GridShareAdapter(Context context, String[] names, int[] iconResIds) {
		this.names = names;
		this.iconResIds = iconResIds;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// The count comes from names alone, so iconResIds must be at least as long, or getView
		// fails for the extra positions.
		return names.length;
	}

	@Override
	public Object getItem(int position) {
		return names[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		// A new item view is inflated only when none is recycled. Its child views are looked up
		// once and kept in the tag, so later calls just rebind them.
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.layout_grid_share_item, parent, false);
			holder.imageView = (ImageView) view.findViewById(R.id.share_icon);
			holder.textView = (TextView) view.findViewById(R.id.share_type);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		holder.imageView.setImageResource(iconResIds[position]);
		holder.textView.setText(names[position]);
		return view;
	}

	class ViewHolder {
		ImageView imageView;
		TextView textView;
	}
}
