/*
 * Lists games that have an update, with icon, name and size, and an update button on each row. The
 * button marks the update flag, appends the game id to the stored update list, builds a
 * DownloadItem from the game's fields and submits a DownloadTask to the application's service. It
 * then opens DownloadIndexActivity. The stored ids are read back through FileUtils when the
 * adapter is built and on each setData.
 */
package momo.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.belnetec.mo365.R;

import java.util.ArrayList;
import java.util.List;

import momo.android.bean.Constant;
import momo.android.bean.ContentValue;
import momo.android.bean.DownloadItem;
import momo.android.bean.UpdateGame;
import momo.android.download.DownloadTask;
import momo.android.main.activity.DownloadIndexActivity;
import momo.android.main.activity.MainApplication;
import momo.android.utils.FileUtils;
import momo.android.view.RoundedImageView;

public class UpdateAdapter extends BaseAdapter implements ContentValue{
	private MainApplication application = MainApplication.getInstance();
	private Context context;
	private LayoutInflater inflater;
	private List<UpdateGame> listdata;
	/**
	 * Collects the ids clicked on this adapter instance. The whole list is written out on every
	 * click, and a second click on the same game adds its id again.
	 */
	private List<String> list_update=new ArrayList<String>();
	/**
	 * Read at construction and again on setData.
	 */
	private List<String> list_info;//本地存储
	
	public UpdateAdapter(List<UpdateGame> list,Context context){
		listdata=list;
		this.context=context;
		inflater = LayoutInflater.from(context);
		list_info=FileUtils.readUpdate();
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
			view = inflater.inflate(R.layout.layout_updatable_games_item, null);
			holder = new ViewHolder();
			holder.game_icon=(RoundedImageView)view.findViewById(R.id.update_game_icon);
			holder.game_name=(TextView)view.findViewById(R.id.update_game_name);
			holder.game_size=(TextView)view.findViewById(R.id.update_game_size);
			holder.btn_start=(Button)view.findViewById(R.id.update_game_btn_start);
			view.setTag(holder);
		}else{
			holder=(ViewHolder)view.getTag();
		}
		holder.game_icon.setImageResource(R.drawable.ic_launcher);
		application.imageLoader.displayImage(listdata.get(position).gico, holder.game_icon, application.options);
		holder.game_name.setText(listdata.get(position).gname);
		holder.game_size.setText(listdata.get(position).size);
		holder.btn_start.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				// A flag shared through Constant, set before the download is queued.
				Constant.isUpdate=true;
				list_update.add(listdata.get(position).id);
				FileUtils.writerToUpdate(list_update);
				String url = listdata.get(position).url;
				// Keeps the text after the last slash, so ".../files/game.apk" gives "game.apk".
				// With no slash, lastIndexOf returns -1, and the +1 yields the whole URL.
				String fileName = url.substring(url
						.lastIndexOf("/") + 1, url.length());
				String gameName = listdata.get(position).gname;
				String gameId = listdata.get(position).id;
				String icon_url=listdata.get(position).gico;
				// For game id 42 this gives "gid=42&from=2".
				String website_args = "gid=" + gameId + "&from=" + "2";
				String fileSize = listdata.get(position).size;
				String isSingle=listdata.get(position).issingle;
				DownloadItem d = new DownloadItem();
				d.setDownloadUrl(url);
				d.setFileSize(fileSize);
				d.setSingleGame(isSingle);
				d.setMovieName(gameName);
				// Joined without a separator, so DOWNLOAD_PATH must end with one.
				d.setFilePath(application.DOWNLOAD_PATH
						+ fileName);
				d.setArgs(website_args);
				d.setMovieId(gameId);
				d.setWebsiteIconUrl(icon_url);
				// The same icon URL serves as both the site icon and the head image path.
				d.setMovieHeadImagePath(icon_url);
				d.setDownloadState(4);
				// The task is handed to the application's service. This listener does not wait for
				// it.
				application.service.execute(new DownloadTask(context,
						d, gameId));
				// The download screen opens right after the task is submitted.
				context.startActivity(new Intent(context,
						DownloadIndexActivity.class));
			}});
		for(int i=0;i<list_info.size();i++){
			if(list_info.get(i).equals(listdata.get(position).id)){
				break;
			}
		}
		return view;
	}
	/**
	 * Reloads the stored ids along with the new list before the redraw.
	 */
	public void setData(List<UpdateGame> list){
		listdata=list;
		list_info=FileUtils.readUpdate();
		notifyDataSetChanged();
	}
	public class ViewHolder{
		
		public RoundedImageView game_icon;//游戏图标
		public TextView game_name;//游戏名称
		public TextView game_size;//游戏大小
		public Button btn_start;//更新游戏
	}
}
