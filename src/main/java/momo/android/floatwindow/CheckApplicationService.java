/*
 * Polls the foreground app and, once a logged-in user has one of their games in front, posts a
 * reward claim for that game a minute later. A Timer runs RefreshTask every 500 ms, and
 * RefreshTask calls isMyGame, which also writes the matched id to the shared game_id that the
 * claim runnable sends. A receiver registered in onStartCommand and released in onDestroy supplies
 * a package and id that are tried before the installed-games list.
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
import momo.android.utils.PreferencesUtils;
import momo.android.utils.SystemUtils;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

/**
 * 检查前台Activity是否为我的游戏的服务
 */
public class CheckApplicationService extends Service {

	/**
	 * Claims posted here run on the thread that created the service, not on the timer thread.
	 */
	private Handler handler = new Handler();

	private Timer timer = new Timer();

	private MainApplication application = MainApplication.getInstance();

	private String pname = null;

	private String id = null;

	/**
	 * 游戏在前台时领取请求是否已排队，每次游戏在前台只排一次
	 */
	private boolean rewardPosted = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		System.out.println("=========赚金币服务开启成功");
		registerMakeMoneyReceiver();
		// The first tick runs immediately, and later ticks follow every 500 ms.
		timer.scheduleAtFixedRate(new RefreshTask(), 0, 500);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		timer.cancel();
		timer = null;
		unregisterReceiver(makeMoneyReceiver);
	}

	/**
	 * Sends user_id from preferences, the current game_id and the value of SystemUtils.getMIEI,
	 * and ajaxCallBack handles the reply.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			AjaxParams params = new AjaxParams();
			params.put("user_id", PreferencesUtils.getString(application, "user_id"));
			params.put("gid", application.game_id);
			params.put("yjid", SystemUtils.getMIEI(application));
			application.finalHttp.post("http://m.gamehub.example/game/post.php?action=post_downgame", params, ajaxCallBack);
		}
	};
	/**
	 * Any integer reply removes a still-pending claim, and codes 1, 0, -1, -2 and -3 each log
	 * their own message while other integers log nothing. For example, a reply of "1" logs success
	 * and clears the queue, while a non-numeric body returns at the guard.
	 */
	private AjaxCallBack<String> ajaxCallBack = new AjaxCallBack<String>() {

		@Override
		public void onSuccess(String s) {
			System.out.println("onSuccess:" + s);
			try {
				Integer.parseInt(s);
			} catch (NumberFormatException e) { // 不是数字的回复（如错误页）不算领取结果
				return;
			}
			if (Integer.parseInt(s) == 1) {
				System.out.println("======M币领取成功");
			} else if (Integer.parseInt(s) == 0) {
				System.out.println("====您已领取过该游戏的M币!");
			} else if (Integer.parseInt(s) == -1) {
				System.out.println("===从游戏试玩无M币!");
			} else if (Integer.parseInt(s) == -2) {
				System.out.println("===您没有从本应用中下载此游戏!");
			} else if (Integer.parseInt(s) == -3) {
				System.out.println("====此用户不存在!");
			}
			handler.removeCallbacks(runnable);
		}
	};

	/**
	 * Posts one claim per stay in front: the first matching tick sets rewardPosted and schedules
	 * the claim 60000 ms later, and later ticks skip it. The first tick after the game leaves or
	 * the user logs out clears the flag, so the next visit can post again.
	 */
	public class RefreshTask extends TimerTask {

		@Override
		public void run() {
			if (PreferencesUtils.getBoolean(getApplicationContext(), "is_login", false) && isMyGame()) {
				if (!rewardPosted) {
					rewardPosted = true;
					handler.postDelayed(runnable, 60 * 1000);
				}
			} else {
				rewardPosted = false;
			}
		}

	}

	/**
	 * Returns false when existGames is empty or no task is reported. Otherwise it checks the top
	 * activity's package against the broadcast pname first and then against each installed game,
	 * and on a match it stores that id in game_id before returning true.
	 */
	private boolean isMyGame() {
		if (application.existGames.size() == 0) {
			return false;
		} else {
			// 获取ActivityManager
			ActivityManager mActivityManager = (ActivityManager) CheckApplicationService.this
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

	private BroadcastReceiver makeMoneyReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// Each broadcast replaces both values, and a missing extra sets its field to null,
				// which turns off the broadcast match.
				pname = intent.getStringExtra("pname");
				id = intent.getStringExtra("id");
				System.out.println("=======安装完成");
			}
		}
	};

	public void registerMakeMoneyReceiver() {
		IntentFilter intentfileter = new IntentFilter();
		// FloatWindowService listens for this same action, so one broadcast updates both services.
		intentfileter.addAction("momo.android.floatwindow.MAKE_MONEY_BROADCAST_NAME");
		registerReceiver(makeMoneyReceiver, intentfileter);
	}

}
