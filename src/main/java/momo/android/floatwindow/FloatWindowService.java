/*
 * Shows the floating ball while one of the user's games is in the foreground and removes every
 * floating window otherwise. A Timer runs RefreshTask every 500 ms on its own thread. RefreshTask
 * calls isMyGame, which also updates the shared game_id, and posts any window change to the
 * handler. A package and id from a broadcast, registered in onStartCommand and released in
 * onDestroy, are matched before the installed-games list.
 */
package momo.android.floatwindow;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import momo.android.base.InstalledGame;
import momo.android.main.activity.MainApplication;

/**
 * 浮窗后台服务，用于创建悬浮球以及检测当前前台应用是否为我的游戏， 从而控制悬浮球的显示和隐藏。
 */
public class FloatWindowService extends Service {

	/**
	 * Built with the service, so posted window operations run on that thread and not on the timer
	 * thread.
	 */
	private Handler handler = new Handler();

	private Timer timer = new Timer();

	private MainApplication application = MainApplication.getInstance();

	private String pname = null;

	private String id = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		System.out.println("========浮窗服务开启成功");
		registerFloatWindowReceiver();
		timer.scheduleAtFixedRate(new RefreshTask(), 0, 500);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		timer.cancel();
		timer = null;
		unregisterReceiver(floatWindowReceiver);
	}

	/**
	 * 定时器，定时检查当前前台应用是否为我的游戏
	 */
	public class RefreshTask extends TimerTask {

		@Override
		public void run() {
			// 当前界面是我的游戏，且没有悬浮窗显示，则创建悬浮窗。
			if (isMyGame() && !MyWindowManager.isWindowShowing()) {
				// Creation is posted rather than done here because this tick runs on the timer
				// thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						MyWindowManager.createSmallWindow(getApplicationContext());
					}
				});
			}
			// 当前界面不是我的游戏，且有悬浮窗显示，则移除悬浮窗。
			else if (!isMyGame() && MyWindowManager.isWindowShowing()) {
				// Removes the small window and both big windows, so neither expanded view stays up
				// once the game leaves the foreground.
				handler.post(new Runnable() {
					@Override
					public void run() {
						MyWindowManager.removeSmallWindow(getApplicationContext());
						MyWindowManager.removeBigWindow(getApplicationContext());
						MyWindowManager.removeBigWindow2(getApplicationContext());
					}
				});
			}
		}

	}

	private BroadcastReceiver floatWindowReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				pname = intent.getStringExtra("pname");
				id = intent.getStringExtra("id");
			}
		}
	};

	public void registerFloatWindowReceiver() {
		IntentFilter intentfileter = new IntentFilter();
		intentfileter.addAction("momo.android.floatwindow.MAKE_MONEY_BROADCAST_NAME");
		registerReceiver(floatWindowReceiver, intentfileter);
	}

	/**
	 * Uses the same matching as CheckApplicationService: an empty existGames or no running task
	 * gives false. Otherwise the broadcast pname is tried first and then each installed game, and
	 * a match writes its id to game_id.
	 */
	private boolean isMyGame() {
		if (application.existGames.size() == 0) {
			return false;
		} else {
			// 获取ActivityManager
			ActivityManager mActivityManager = (ActivityManager) FloatWindowService.this
					.getSystemService(Context.ACTIVITY_SERVICE);
			// 获得当前运行的task
			List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
			if (rti.isEmpty()) {
				return false;
			}
			// 得到当前任务栈的顶部任务的包名
			if (pname != null && id != null && pname.equals(rti.get(0).topActivity.getPackageName())) {
				application.game_id = id;
				return true;
			}
			for (InstalledGame game : application.existGames) {
				if (game.pname.equals(rti.get(0).topActivity.getPackageName())) {
					application.game_id = game.id;
					return true;
				}
			}
			return false;
		}
	}

}
