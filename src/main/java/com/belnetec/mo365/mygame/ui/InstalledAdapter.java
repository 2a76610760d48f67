/*
 * Turns the installed games held by a LocalGameManager into list rows with icon, name, size and a
 * start button. getView reuses row views through a holder kept in each view's tag, and binds that
 * holder to the game at the current position on every call. The holder's start button asks the
 * PackageManager for the game's launch intent and starts it through the adapter's context.
 */
package com.belnetec.mo365.mygame.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import com.belnetec.mo365.mygame.InstalledGameInfo;
import com.belnetec.mo365.mygame.LocalGameManager;
import com.belnetec.mo365.view.RoundedImageView;

public class InstalledAdapter extends MyBaseAdapter {

    private LocalGameManager installedManager;
    private LayoutInflater inflater;
    private Context mAppContext;

    public InstalledAdapter(Context context, LocalGameManager installedManager) {
        this.installedManager = installedManager;
        mAppContext = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null manager yields an empty list instead of failing on the size call.
        return installedManager == null ? 0 : installedManager.getInstalledInfoListSize();
    }

    @Override
    public Object getItem(int i) {
    	return installedManager.getInstalledGameInfo(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so ids are not stable when the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
    	InstalledGameInfo installedGameInfo = installedManager.getInstalledGameInfo(i);
        InstalledItemViewHolder installedItemViewHolder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.layout_mygames_item, null);
            // A holder is made once for each new row view; reused rows get their game swapped in
            // below, so the start button launches the game the row now shows.
            installedItemViewHolder = new InstalledItemViewHolder(installedGameInfo);
            ViewUtils.inject(installedItemViewHolder, view);
            view.setTag(installedItemViewHolder);
        } else {
        	installedItemViewHolder = (InstalledItemViewHolder) view.getTag();
        	// Without this reassignment, the button on a recycled row would launch the game that
        	// the row showed first.
        	installedItemViewHolder.installedGameInfo = installedGameInfo;
        }
        installedItemViewHolder.game_name.setText(installedGameInfo.getGname());
        installedItemViewHolder.game_size.setText(installedGameInfo.getGsize());
        // The stored icon value is treated as a path under a fixed image host to build the full
        // URL.
        String ico_url = "http://img.gamestore.example/".concat(installedGameInfo.getGico());
        application.imageLoader.displayImage(ico_url, installedItemViewHolder.game_icon);
        return view;
    }

    public class InstalledItemViewHolder {
    	
    	/**
    	 * The package name is read from this object at click time, not when the row is bound.
    	 */
    	private InstalledGameInfo installedGameInfo;
    	
    	@ViewInject(R.id.mygame_icon)
        public RoundedImageView game_icon;
        
        @ViewInject(R.id.mygame_name)
        public TextView game_name;
        
        @ViewInject(R.id.mygame_size)
        public TextView game_size;
        
        @ViewInject(R.id.mygame_btn_start)
        public Button btn_start;

        public InstalledItemViewHolder(InstalledGameInfo installedGameInfo) {
        	this.installedGameInfo = installedGameInfo;
		}
        
        
        /**
         * ViewUtils.inject in getView binds this method to the button through the annotation.
         * mAppContext is the adapter's context, which InstalledActivity sets to itself.
         */
        @OnClick(R.id.mygame_btn_start)
		public void startGame(View view){
			PackageManager packageManager =  mAppContext.getPackageManager(); 
			Intent intent = packageManager.getLaunchIntentForPackage(installedGameInfo.getPname());   
			// no launch intent when the package is gone or has no launcher activity
			if (intent != null) {
				mAppContext.startActivity(intent);
			}
        }
    }
}
