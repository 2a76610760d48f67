/*
 * Lists installed games from the inherited localGameManager and keeps the list, its empty-state
 * panel and an outside game count in step. onCreate wires the adapter and listeners, shows or
 * hides the empty panel through mHandler, reports the count as a "LOCAL_INDEX_ACTION" broadcast,
 * and registers for "INSTALLED_GAME_ACTION". Each such broadcast repeats the refresh, count and
 * panel steps, so code that changes the manager's list must send it for this screen to follow. A
 * tap opens the detail screen, a long press starts an uninstall, and the find-game button asks the
 * index screen, by broadcast, to switch to game search.
 */
package com.belnetec.mo365.mygame.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.belnetec.mo365.R;
import com.belnetec.mo365.activity.GameDetailActivity;
import com.belnetec.mo365.base.MyBaseActivity;
import com.belnetec.mo365.mygame.InstalledGameInfo;
import com.belnetec.mo365.utils.SystemUtils;

public class InstalledActivity extends MyBaseActivity {

	private InstalledAdapter installedAdapter;
	
    @ViewInject(R.id.mygames_list)
    private ListView listView;
    
    @ViewInject(R.id.btn_find_game)
    private Button btn_find_game;
    
    @ViewInject(R.id.relative_no_game)
	private RelativeLayout relative_no_game;
    
    private Context mAppContext;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_mygames);
		// Injection must run before the listeners are set below, because listView and
		// btn_find_game stay null until ViewUtils fills the annotated fields.
		ViewUtils.inject(this);
		mAppContext = this;
		listView.setOnItemClickListener(onItemClickListener);
		listView.setOnItemLongClickListener(onItemLongClickListener);
		btn_find_game.setOnClickListener(onClickListener);
		// The adapter reads the same manager the listeners read, so a list position names the same
		// game in both.
		installedAdapter = new InstalledAdapter(mAppContext, localGameManager);
		listView.setAdapter(installedAdapter);
		// The handler chooses the panel from getCount, so 0 games shows the no-game panel and any
		// other count hides it.
		mHandler.sendEmptyMessage(MSG_SHOW_VIEW);
		sendNumberOfTasksBroadcast();
		IntentFilter updateFilter = new IntentFilter(
				"INSTALLED_GAME_ACTION");
		// Registered only after installedAdapter is set, because onReceive uses it; onDestroy
		// unregisters it.
		registerReceiver(installedReceiver, updateFilter);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent("LOCAL_INDEX_ACTION");
			intent.putExtra("KEY_TO_FIND_GAME", "KEY_TO_FIND_GAME");
			sendBroadcast(intent);
		}

	};
	
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			InstalledGameInfo gameInfo = localGameManager.getInstalledGameInfo(position);
			Intent intent = new Intent(mAppContext, GameDetailActivity.class);
			intent.putExtra("M_TITLE", gameInfo.getGname());
			intent.putExtra("M_URL", gameInfo.getWeb_url());
			startActivity(intent);
		}

	};
	
	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// This only starts the uninstall; the list changes only once an
			// "INSTALLED_GAME_ACTION" broadcast arrives. Returning true consumes the press, so
			// onItemClick does not also fire.
			SystemUtils.uninstallAPK(mAppContext, localGameManager.getInstalledGameInfo(position).getPname());
			return true;
		}
		
	};
	
    protected BroadcastReceiver installedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			installedAdapter.notifyDataSetChanged();
			sendNumberOfTasksBroadcast();
			mHandler.sendEmptyMessage(MSG_SHOW_VIEW);
		}
	};
    
	protected void sendNumberOfTasksBroadcast() {
		Intent intent = new Intent("LOCAL_INDEX_ACTION");
		// Sends the manager's current list size; for example, 3 installed games sends 3.
		intent.putExtra("KEY_INSTALLED_GAMES_COUNT", getCount());
		sendBroadcast(intent);
	}
    
    protected Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The message contents are ignored, and any message re-checks the count.
			if (getCount() == 0) {
				showView(relative_no_game);
			} else {
				hideView(relative_no_game);
			}
		};
	};
	
	public int getCount() {
		return localGameManager.getInstalledInfoListSize();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(installedReceiver);
		super.onDestroy();
	}

}
