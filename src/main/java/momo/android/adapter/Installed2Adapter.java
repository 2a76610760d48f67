/*
 * Shows installed games as rows of icon, name and size, each with a start button. The icon address
 * is a fixed prefix joined to the item's gico and loaded through the application's image loader.
 * The start button asks PackageManager for the launch intent of the item's package and starts it
 * only when one exists. setData swaps the list and refreshes the rows.
 */
package momo.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.belnetec.mo365.R;

import java.util.List;

import momo.android.base.InstalledGame;
import momo.android.main.activity.MainApplication;
import momo.android.view.RoundedImageView;

public class Installed2Adapter extends BaseAdapter {
	private MainApplication application = MainApplication.getInstance();
	/**
	 * The prefix ends in a slash, so gico is appended as is.
	 */
	private String header_url="http://www.game-portal.example/pics/";
	private Context context;
	private LayoutInflater inflater;
	private List<InstalledGame> listdata;

	
	public Installed2Adapter(List<InstalledGame> list,Context context){
		listdata=list;
		this.context=context;
		inflater = LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		return listdata.size();
	}
	
	@Override
	public Object getItem(int position) {
		return listdata.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.layout_mygames_item, null);
			holder = new ViewHolder();
			holder.game_icon=(RoundedImageView)view.findViewById(R.id.mygame_icon);
			holder.game_name=(TextView)view.findViewById(R.id.mygame_name);
			holder.game_size=(TextView)view.findViewById(R.id.mygame_size);
			holder.btn_start=(Button)view.findViewById(R.id.mygame_btn_start);
			view.setTag(holder);
		}else{
			holder=(ViewHolder)view.getTag();
		}
		// The placeholder is set first, so a recycled row does not show the previous game's icon
		// while the new one loads.
		holder.game_icon.setImageResource(R.drawable.ic_launcher);
		application.imageLoader.displayImage(header_url+listdata.get(position).gico, holder.game_icon, application.options);
		holder.game_name.setText(listdata.get(position).gname);
		holder.game_size.setText(listdata.get(position).gsize);
		// A new listener is made on each bind. It captures the position, but reads the list when
		// clicked, so after setData it uses the new list's item at that index.
		holder.btn_start.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				String pname=listdata.get(position).pname;
				PackageManager packageManager = context.getPackageManager();
				// PackageManager returns null when the package has no launchable activity or is
				// not installed, so nothing starts in that case.
				Intent intent=packageManager.getLaunchIntentForPackage(pname);
				if (intent != null) {
					context.startActivity(intent);
				}
			}});
		return view;
	}
	
	/**
	 * Replaces the list and redraws. Later clicks read from this list.
	 */
	public void setData(List<InstalledGame> list){
		listdata=list;
		notifyDataSetChanged();
	}
	public class ViewHolder{
		
		public RoundedImageView game_icon;//游戏图标
		public TextView game_name;//游戏名称
		public TextView game_size;//游戏大小
		public Button btn_start;//开始游戏
	}

}
