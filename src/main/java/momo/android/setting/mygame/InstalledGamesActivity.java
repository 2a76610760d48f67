/*
 * Shows application.existGames in a list, keeps an empty-state panel in step with its size, and
 * reports the count to other components by broadcast. A tap opens GameDetailActivity for that
 * game, a long press hands its package name to SystemUtils.uninstallAPK, and the find-game button
 * broadcasts a request on the same action as the count. When the installed-game broadcast arrives,
 * installedReceiver reloads the adapter from the shared list, re-sends the count and updates the
 * empty state. The receiver is registered in onCreate and released in whichever of finish or
 * onDestroy runs first.
 */
package momo.android.setting.mygame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.belnetec.mo365.R;

import momo.android.adapter.Installed2Adapter;
import momo.android.base.BaseActivity;
import momo.android.common.activity.GameDetailActivity;
import momo.android.utils.SystemUtils;

import net.tsz.afinal.annotation.view.ViewInject;

public class InstalledGamesActivity extends BaseActivity {

	@ViewInject(id = R.id.mygames_list)
	private ListView listView;
	@ViewInject(id = R.id.relative_no_game)
	private RelativeLayout relative_no_game;
	@ViewInject(id = R.id.btn_find_game_3)
	private Button btn_find_game;

	/**
	 * Built over the shared application.existGames list; installedReceiver pushes the current list
	 * into it with setData.
	 */
	private Installed2Adapter adapter2;
	private Intent myBroadcast;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_mygames);
		context = this;
		registerInstalledReceiver();
		// Must exist before sendMyBroadcast runs, since that method fills and sends this one
		// Intent object.
		myBroadcast = new Intent("momo.android.setting.mygame.MY_GAME_BROADCAST_NAME");
		sendMyBroadcast(application.existGames.size());
		listView.setOnItemClickListener(onItemClickListener);
		listView.setOnItemLongClickListener(onItemLongClickListener);
		adapter2 = new Installed2Adapter(application.existGames, context);
		listView.setAdapter(adapter2);
		if (application.existGames.size() == 0) {
			relative_no_game.setVisibility(View.VISIBLE);
		} else {
			relative_no_game.setVisibility(View.GONE);
		}
		btn_find_game.setOnClickListener(onClickListener);
	}

	private View.OnClickListener onClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Same action as the count broadcast but carrying to_find_game instead of a count, so
			// receivers must tell the two apart by extra.
			Intent findGameIntent=new Intent("momo.android.setting.mygame.MY_GAME_BROADCAST_NAME");
			findGameIntent.putExtra("to_find_game", "to_find_game");
			sendBroadcast(findGameIntent);
		}
	};

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
			Intent intent = new Intent(InstalledGamesActivity.this,
					GameDetailActivity.class);
			// position is used directly as an index into application.existGames, which assumes the
			// adapter shows that list in the same order.
			intent.putExtra("game", application.existGames.get(position).gname);
			intent.putExtra("gico", "http://www.gamesite.example/pics/"+application.existGames.get(position).gico);
			intent.putExtra("id", application.existGames.get(position).id);
			intent.putExtra("position", "0");
			intent.putExtra("is_single_game", application.existGames.get(position).issingle);
			startActivity(intent);
		}
	};
	
	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			SystemUtils.uninstallAPK(context, application.existGames
					.get(position).pname);
			// Returning true consumes the long press, so onItemClick does not also fire for it.
			return true;
		}
	};

	public BroadcastReceiver installedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads the shared list again rather than the intent; this code uses no data from the
			// broadcast itself.
			adapter2.setData(application.existGames);
			sendMyBroadcast(application.existGames.size());
			if (application.existGames.size() == 0) {
				relative_no_game.setVisibility(View.VISIBLE);
			} else {
				relative_no_game.setVisibility(View.GONE);
			}
		}
	};

	public void registerInstalledReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("momo.android.setting.mygame.INSTALLED_GAME_BROADCAST_NAME");
		registerReceiver(installedReceiver, filter);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyDown = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			isKeyDown = true;
		} else {
			isKeyDown = super.onKeyDown(keyCode, event);
		}
		return isKeyDown;
	}

	public void goBackMyGame(View view) {
		finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}

	/**
	 * Reuses the single myBroadcast Intent; each call replaces the count extra, e.g. sizes 3 then
	 * 2 send 3 then 2.
	 */
	public void sendMyBroadcast(int number) {
		myBroadcast.putExtra("installedgamescount", number);
		sendBroadcast(myBroadcast);
	}

	@Override
	public void finish() {
		// The receiver registered in onCreate is unregistered here or in onDestroy, once: the
		// field is cleared after it.
		if (installedReceiver != null) {
			unregisterReceiver(installedReceiver);
			installedReceiver = null;
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Covers destruction that does not pass through finish().
		if (installedReceiver != null) {
			unregisterReceiver(installedReceiver);
			installedReceiver = null;
		}
		super.onDestroy();
	}

}
