/*
 * Builds a fixed menu of six rows whose text and icon come from two arrays indexed by position. A
 * single badge TextView, created in the constructor, is attached to the fourth row each time that
 * row is bound. Each such bind hides the badge, and setText makes it visible with new text. A
 * count set through setText therefore stays visible only until the fourth row is bound again.
 */
package momo.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnetec.mo365.R;

/**
 * 我的界面 item adapter
 * 
 */
public class MyCenterAdapter extends BaseAdapter {
	private String[] items;
	/**
	 * Matches items by index. Both arrays hold six entries, and getView reads the same position
	 * from each.
	 */
	private int[] ids = { R.drawable.my_personal_info, R.drawable.my_game_icon,
			R.drawable.my_download_icon, R.drawable.my_message_icon,
			R.drawable.my_gold_icon, R.drawable.setting };
	private LayoutInflater inflater;
	/**
	 * One badge shared by all binds. Only one parent can hold it at a time.
	 */
	private TextView textView;

	public MyCenterAdapter(Context context) {
		items = new String[] { "我的资料", "我的游戏", "我的下载", "我的消息", "我的M币", "设置" };
		inflater = LayoutInflater.from(context);
		textView = new TextView(context);
	}

	@Override
	public int getCount() {

		return items.length;
	}

	@Override
	public Object getItem(int position) {

		return items[position];
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.layout_mycenter_item, null);
			holder.textView = (TextView) view
					.findViewById(R.id.text_center_item);
			holder.imageView = (ImageView) view
					.findViewById(R.id.my_center_icon);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		holder.textView.setText(items[position]);
		holder.imageView.setImageResource(ids[position]);
		// Only the fourth entry gets the badge. Other rows never get it added.
		if (position == 3) {
			// Assumes the root of the item layout is a LinearLayout. The badge is placed as its
			// last child.
			LinearLayout linearLayout = (LinearLayout) view;
			textView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			textView.setBackgroundResource(R.drawable.msg_count);
			textView.setTextColor(Color.WHITE);
			textView.setGravity(Gravity.CENTER);
			// Hidden on every bind, so setText must be called again after this row is redrawn.
			textView.setVisibility(View.GONE);
			// The shared badge leaves the row it was added to before.
			if (textView.getParent() != null) {
				((ViewGroup) textView.getParent()).removeView(textView);
			}
			linearLayout.addView(textView);
		}
		return view;
	}

	/**
	 * Shows the badge with the given text. The badge appears on screen only once the fourth row
	 * has been bound and holds it.
	 */
	public void setText(String text) {
		textView.setVisibility(View.VISIBLE);
		textView.setText(text);
	}

	public class ViewHolder {
		public TextView textView;
		private ImageView imageView;

	}
}
