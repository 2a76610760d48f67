/*
 * Lists games with updates from application.update_games, but only when application.success is
 * set; otherwise it shows the empty panel with a different message and wires nothing else. On
 * success it registers updateReceiver, broadcasts the count, and attaches the adapter to the list
 * 100 ms later. The receiver either re-requests the update list through
 * SystemUtils.sendUpdateRequest when the intent has a network extra, with callBack parsing the
 * JSON reply into application.update_games, or redraws from the current shared list.
 * receiverRegistered keeps finish and onDestroy from unregistering when registration never
 * happened or was already undone.
 */
package momo.android.setting.mygame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.belnetec.mo365.R;

import java.lang.reflect.Type;
import java.util.LinkedList;

import momo.android.adapter.UpdateAdapter;
import momo.android.base.BaseActivity;
import momo.android.bean.UpdateGame;
import momo.android.common.activity.GameDetailActivity;
import momo.android.utils.SystemUtils;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;

public class UpdatableGamesActivity extends BaseActivity {

	@ViewInject(id = R.id.update_games_list)
	private ListView listView;
	@ViewInject(id = R.id.relative_no_update)
	private RelativeLayout relative_no_update;
	@ViewInject(id = R.id.text_read)
	private TextView textView;
	
	/**
	 * Stays null when application.success is false.
	 */
	private UpdateAdapter adapter;
	private Intent myBroadcast;
	private Context context;
	// the receiver is only registered when the update list loaded successfully
	private boolean receiverRegistered;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_updatable_games);
		context = this;
		// In this branch adapter and myBroadcast stay null and the receiver is never registered,
		// so the code that uses them cannot be reached.
		if (!application.success) {
			relative_no_update.setVisibility(View.VISIBLE);
			textView.setText(R.string.read1);
		} else {
			textView.setText(R.string.read2);
			registerUpdateReceiver();
			myBroadcast = new Intent(
					"momo.android.setting.mygame.MY_GAME_BROADCAST_NAME");
			sendMyBroadcast(application.update_games.size());
			listView.setOnItemClickListener(onItemClickListener);
			adapter = new UpdateAdapter(application.update_games,context);
			if (application.update_games.size() == 0) {
				relative_no_update.setVisibility(View.VISIBLE);
			} else {
				relative_no_update.setVisibility(View.GONE);
			}
			// Handler() binds to the main thread's looper here, so the adapter is attached on the
			// UI thread 100 ms after onCreate.
			new Handler().postDelayed(runnable,100);
		}
	}

	private Runnable runnable=new Runnable() {
		@Override
		public void run() {
			listView.setAdapter(adapter);
		}
	};
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
			Intent intent = new Intent(UpdatableGamesActivity.this, GameDetailActivity.class);
			intent.putExtra("game", application.update_games.get(position).gname);
			// Unlike the installed-games list, gico is passed as stored, with nothing prepended.
			intent.putExtra("gico", application.update_games.get(position).gico);
			intent.putExtra("id", application.update_games.get(position).id);
			intent.putExtra("position", "0");
			intent.putExtra("is_single_game", application.update_games.get(position).issingle);
			startActivity(intent);
		}
	};

	public BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A network extra means the list must be fetched again, and the result arrives later
			// in callBack; any other broadcast redraws from application.update_games as it is now.
			if (intent.hasExtra("network")) {
				SystemUtils.sendUpdateRequest(context, callBack);
			} else {
				adapter.setData(application.update_games);
				sendMyBroadcast(application.update_games.size());
				if (application.update_games.size() == 0) {
					relative_no_update.setVisibility(View.VISIBLE);
				} else {
					relative_no_update.setVisibility(View.GONE);
				}
			}
		}

	};

	private AjaxCallBack<String> callBack = new AjaxCallBack<String>() {
		@Override
		public void onSuccess(String content) {
			// The TypeToken subclass captures LinkedList<UpdateGame> so Gson builds that generic
			// type rather than raw maps.
			Type updateType = new TypeToken<LinkedList<UpdateGame>>() {
			}.getType();
			relative_no_update.setVisibility(View.GONE);
			// Replaces the shared reference, so the adapter must be handed the new list through
			// setData.
			application.update_games = application.gson.fromJson(content,
					updateType);
			adapter.setData(application.update_games);
			sendMyBroadcast(application.update_games.size());
		}

	};

	public void registerUpdateReceiver() {

		IntentFilter filter = new IntentFilter();
		filter.addAction("momo.android.setting.mygame.UPDATE_GAME_BROADCAST_NAME");
		registerReceiver(updateReceiver, filter);
		receiverRegistered = true;
	}

	/**
	 * Same action as the installed-games count, but keyed updatablegamescount.
	 */
	public void sendMyBroadcast(int number) {
		myBroadcast.putExtra("updatablegamescount", number);
		sendBroadcast(myBroadcast);
	}

	@Override
	public void finish() {
		// The flag, not the field, decides: updateReceiver is never cleared, yet it was registered
		// only on success.
		if (updateReceiver != null && receiverRegistered) {
			unregisterReceiver(updateReceiver);
			receiverRegistered = false;
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		if (updateReceiver != null && receiverRegistered) {
			unregisterReceiver(updateReceiver);
			receiverRegistered = false;
		}
		super.onDestroy();
	}

}
