/*
 * Background service that checks twice a second whether the foreground task belongs to a locally
 * installed game and shows or hides a floating window to match. A Timer thread runs RefreshTask,
 * and work on windows or the counter is handed to a Handler made in onCreate, whose handleMessage
 * counts ticks while a logged-in user plays. At the 360th tick it posts the user id, game id and
 * device id to claim coins, and the response callback clears pending messages and resets the
 * counter.
 */
package com.belnetec.mo365.service;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.belnetec.mo365.base.MyBaseService;
import com.belnetec.mo365.floatwindow.MyWindowManager;
import com.belnetec.mo365.utils.PreferencesUtils;
import com.belnetec.mo365.utils.SystemUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CoreService extends MyBaseService implements Handler.Callback{

	@Override
	public void onCreate() {
		// Handler(this) binds to the thread running onCreate, so handleMessage and the posted
		// Runnables run there, not on the Timer thread.
		timer = new Timer();
		handler = new Handler(this);
		count = 0;
		last_time = "0";
		// 每隔500毫秒执行一次后台功能（只在创建时安排一次，再次启动服务不会重复）
		timer.scheduleAtFixedRate(new RefreshTask(), 0, 500);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtils.d("====赚币(浮窗)服务开启");
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * 判断是否已登录
	 * @return true 已登录 false 未登陆
	 */
	protected boolean is_login(){
		return PreferencesUtils.getBoolean(getApplicationContext(), "is_login", false);
	}
	/**
	 * 判断当前是否打开了已安装游戏，并为application的gameId赋值
	 * @return true 有打开游戏 false 未打开游戏
	 */
	protected boolean is_open_game(){
		// Each positive call also stores the game id on application and stamps the installed
		// record with the current time; RefreshTask may call this up to three times per tick.
		ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);     
		List<ActivityManager.RunningTaskInfo> taskInfos = mActivityManager.getRunningTasks(1);           
		if (taskInfos.isEmpty())
			return false;
		String pName = taskInfos.get(0).topActivity.getPackageName();
		// 栈顶Activity属于本应用时，不算打开了游戏
		if (pName.equals(getPackageName()) || pName.contains("com.mo365")) {
			return false;
		}else{
			if (localGameManager.hasGame2(pName)) {
				application.gameId = localGameManager.getGameId(pName);
				last_time = String.valueOf(System.currentTimeMillis());
				try {
					localGameManager.updateInstalledGame(application.gameId, last_time);
				} catch (DbException e) {
					LogUtils.e(e.getMessage(), e);
				}
				return true;
			}else{
				return false;
			}
		}
	}
	
	/**
	 * 处理消息
	 * @param msg message对象
	 */
	@Override
	public boolean handleMessage(Message msg) {
			// One message per 500 ms tick while logged in and in a game, so 360 messages is about
			// 180 seconds of play. The count is not reset when the game closes, and once past 360
			// no further request goes out until a callback sets it back to 0.
			count++;
			if (count == 360) {
				RequestParams params = new RequestParams();
				String user_id = PreferencesUtils.getString(application, "user_id");
				params.addBodyParameter("user_id", user_id);
				params.addBodyParameter("gid", application.gameId);
				params.addBodyParameter("yjid", SystemUtils.getMIEI(application));
				application.httpUtils.send(POST, "http://api.example/game/post.php?action=post_downgame", params, callBack);
			}
		return true;
	}
	
	@Override
	public void onDestroy() {
		timer.cancel();
		timer = null;
		super.onDestroy();
	}
	
	private Runnable createWindow = new Runnable() {
		@Override
		public void run() {
			MyWindowManager.createSmallWindow(getApplicationContext());
		}
	};
	private Runnable removeWindow = new Runnable() {
		@Override
		public void run() {
			MyWindowManager.removeSmallWindow(getApplicationContext());
			MyWindowManager.removeBigWindow(getApplicationContext());
			MyWindowManager.removeBigWindow2(getApplicationContext());
		}
	};
	
	private class RefreshTask extends TimerTask {
		@Override
		public void run() {
			boolean isFloating = PreferencesUtils.getBoolean(application, "isFloating", true);
			if (isFloating) {
// 打开了已安装游戏且悬浮窗未显示则创建悬浮窗，未打开游戏且悬浮窗显示则移除。
				if (is_open_game() && !MyWindowManager.isWindowShowing()) {
					// Window changes are posted to handler so they leave this Timer thread.
					handler.post(createWindow);
				} else if( !is_open_game() && MyWindowManager.isWindowShowing()){
					handler.post(removeWindow);
				}
			}
			if (is_login() && is_open_game()) {
				LogUtils.e("====M币奖励已经开启");
				handler.sendEmptyMessage(0);
			}
		}
		
	}
	/**
	 * 获取M币返回处理类
	 */
	private RequestCallBack<String> callBack = new RequestCallBack<String>() {

		@Override
		public void onFailure(HttpException error, String msg) {
			LogUtils.e("M币领取失败:"+error.getMessage(), error);
			handler.removeMessages(0);
			count = 0;
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			String result = responseInfo.result;
			
			try {
				// A non-numeric body is handled as a failure, which resets the counter the same
				// way.
				Integer.parseInt(result);
			} catch (NumberFormatException e) {
				onFailure(new HttpException(e), result);
				return;
			}
			if (Integer.parseInt(result) == 1) {
				LogUtils.d("====M币领取成功");
			}else if (Integer.parseInt(result) == 0) {
				LogUtils.d("====你已领取过该游戏的M币");
			}else if (Integer.parseInt(result) == -1) {
				LogUtils.d("====此游戏试玩无M币");
			}else if (Integer.parseInt(result) == -2) {
				LogUtils.d("====您没有从本应用中下载此游戏");
			}else if (Integer.parseInt(result) == -3) {
				LogUtils.d("====此用户不存在!");
			}
			// Every numeric result, including codes not listed above, ends the reward window and
			// restarts counting from zero.
			handler.removeMessages(0);
			count = 0;
			LogUtils.e("====M币奖励已经关闭");
		}
	};

}
