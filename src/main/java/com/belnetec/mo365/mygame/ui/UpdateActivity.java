/*
 * Shows games that have updates, taken from the inherited updateGameManager, with the same list,
 * empty panel and count broadcast as the installed-games screen. It listens for
 * "UPDATE_GAME_ACTION", which UpdateAdapter sends after handing a finished download to the
 * installer, and then refreshes the list, the count and the panel. Tapping a row opens the game's
 * detail page.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.belnetec.mo365.R;
import com.belnetec.mo365.activity.GameDetailActivity;
import com.belnetec.mo365.base.MyBaseActivity;
import com.belnetec.mo365.mygame.UpdateGameInfo;

public class UpdateActivity extends MyBaseActivity {

	@ViewInject(R.id.update_games_list)
    private ListView listView;
	
	@ViewInject(R.id.relative_no_update)
	private RelativeLayout relative_no_update;
	
	private UpdateAdapter updateAdapter;
    
    @ViewInject(R.id.text_read)
    private TextView textView;
    
	private Context mAppContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_updatable_games);
		// The annotated views stay null until this runs, so it must come before the listener and
		// adapter setup.
		ViewUtils.inject(this);
		mAppContext = this;
		updateAdapter = new UpdateAdapter(mAppContext, updateGameManager);
		listView.setOnItemClickListener(onItemClickListener);
		listView.setAdapter(updateAdapter);
		// The handler shows relative_no_update when getCount is 0 and hides it otherwise.
		mHandler.sendEmptyMessage(MSG_SHOW_VIEW);
		IntentFilter updateFilter = new IntentFilter(
				"UPDATE_GAME_ACTION");
		// Registered before the first count broadcast; onDestroy unregisters it.
		registerReceiver(updateReceiver, updateFilter);
		sendNumberOfTasksBroadcast();
	}

    protected BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateAdapter.notifyDataSetChanged();
			sendNumberOfTasksBroadcast();
			mHandler.sendEmptyMessage(MSG_SHOW_VIEW);
		}
	};

	protected void sendNumberOfTasksBroadcast() {
		Intent intent = new Intent("LOCAL_INDEX_ACTION");
		// This key differs from the installed screen's key, so one receiver can tell the two
		// counts apart.
		intent.putExtra("KEY_UPDATABLE_GAMES_COUNT", getCount());
		sendBroadcast(intent);
	}
    
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position indexes the manager directly, the same way UpdateAdapter does.
			UpdateGameInfo updateGameInfo = updateGameManager.getUpdateGameInfo(position);
			Intent intent = new Intent(mAppContext, GameDetailActivity.class);
			intent.putExtra("M_TITLE", updateGameInfo.getGname());
			intent.putExtra("M_URL", updateGameInfo.getWeb_url());
			startActivity(intent);
		}

	};
    
    protected Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The message contents are ignored, and each message re-checks the list size.
			if (getCount() == 0) {
				showView(relative_no_update);
			} else {
				hideView(relative_no_update);
			}
		};
	};
	
	public int getCount() {
		return updateGameManager.getUpdateInfoListSize();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(updateReceiver);
		super.onDestroy();
	}

}
