/*
 * Splash screen that counts launches, waits 1.5 s while fetching an ad config and its image, then
 * either shows the ad full screen for 3 s or goes straight on. onCreate runs its steps in a fixed
 * order: the launch count sets mAppContext, which the ad dialog builder needs, and the callbacks
 * must exist before the config request uses them. Network callbacks report back through the
 * handler, and its messages drive everything after that. Later starts lead to MainActivity and the
 * first start to WelcomActivity, while tapping the ad opens its game page instead.
 */
package com.belnetec.mo365.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lidroid.xutils.util.LogUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.belnetec.mo365.R;
import com.belnetec.mo365.base.MyBaseActivity;
import com.belnetec.mo365.bean.AdEntity;
import com.belnetec.mo365.bean.ContentValue;
import com.belnetec.mo365.callback.ImageLoaderCallback;
import com.belnetec.mo365.callback.ObtainUrlCallBack;
import com.belnetec.mo365.callback.TotalGamesCallBack;
import com.belnetec.mo365.utils.PreferencesUtils;

public class LauncherActivity extends MyBaseActivity implements ContentValue {

	private ImageView imageView;

	private Context mAppContext;

	private ImageLoaderCallback imageLoaderCallback;

	private ObtainUrlCallBack obtainUrlCallBack;

	private AdEntity adEntity;

	/**
	 * Number of this launch, read from preferences and incremented before it is saved.
	 */
	private int launcherCount;

	private String	   weburl		= "http://m.gamesite.example/app/ad/config.txt";
	private MyAsyncTask	myAsyncTask;
	/**
	 * Set only when the ad image has loaded. It is read and cleared when the countdown ends, so an
	 * image that arrives later has no effect.
	 */
	private boolean	 isLoadFinish	= false;
	private Dialog	  dialog_ad;
	/**
	 * Start times used only for the elapsed-time log lines.
	 */
	private long		time_1;
	private long		time_2;
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Cancels the pending 3 s forward to the welcome or main screen, so only the game page
			// opens.
			handler.removeCallbacks(loadWelcom);
			Intent intent = new Intent(mAppContext, GameDetailActivity.class);
			intent.putExtra("M_TITLE", adEntity.title);
			intent.putExtra("M_URL", adEntity.game_url);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			finish();
		}
	};

	private Runnable loadWelcom = new Runnable() {

		@Override
		public void run() {
			// Example: the stored value defaults to 0, so the first start makes it 1 and goes to
			// the welcome screen; every later start gives 2 or more and goes to the main screen.
			if (launcherCount == 1) {
				finish();
				startActivity(new Intent(mAppContext, WelcomActivity.class));
			} else {
				finish();
				startActivity(new Intent(mAppContext, MainActivity.class));
			}
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_DATA_FINISHED: // 数据内容加载完成
				LogUtils.i("====数据内容加载完毕，耗时："+(System.currentTimeMillis()-time_2));
				break;
			case LOAD_IMG_URL_FAIL: // 广告配置获取失败，倒计时结束后继续
				break;
			case LOAD_IMG_URL_SUCCESS: // 广告配置获取成功
				// A bad cast or a failing image start is logged, and the countdown still moves the
				// screen on.
				try {
					adEntity = (AdEntity) msg.obj;
					loadImage(adEntity.image_url);
				} catch (Exception e) {
					LogUtils.e(e.getMessage(), e);
				}
				break;
			case LOAD_IMG_SUCCESS: // 广告图片加载成功
				LogUtils.i("====图片加载完毕。耗时："+(System.currentTimeMillis()-time_1));
				isLoadFinish = true;
				break;
			case LOAD_TIME_FINISHED: // 倒计时结束
				// If the image arrived within the countdown, the ad stays up for 3 s unless
				// tapped; otherwise navigation is posted at once.
				if (isLoadFinish) {
					showDialog();
					handler.postDelayed(loadWelcom, 3000);
				} else {
					handler.post(loadWelcom);
				}
				isLoadFinish = false;
				break;
			}
		}
	};
	/**
	 * onFinish fires 1500 ms after start; the 1000 ms tick interval does nothing because onTick is
	 * empty.
	 */
	private CountDownTimer countDownTimer = new CountDownTimer(1500,1000) {
		
		@Override
		public void onTick(long millisUntilFinished) {
		}
		
		@Override
		public void onFinish() {
			handler.sendEmptyMessage(LOAD_TIME_FINISHED);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_logo);
		setupLoadCount();
		setupImage();
		setupCallBacks();
		// Must follow setupCallBacks, because the request is sent with obtainUrlCallBack.
		requestImageUrl();
		startLoadDataTask();
	}
	
	public void startLoadDataTask(){
		time_2 = System.currentTimeMillis();
		myAsyncTask = new MyAsyncTask();
		myAsyncTask.execute();
	}

	public void requestImageUrl() {
		time_1 = System.currentTimeMillis();
		// The timer starts before the request, so the config and the image together get 1.5 s to
		// arrive.
		countDownTimer.start();
		application.httpUtils.send(GET, weburl, obtainUrlCallBack);
	}

	public void setupCallBacks() {
		obtainUrlCallBack = new ObtainUrlCallBack(handler);
		imageLoaderCallback = new ImageLoaderCallback(handler);
	}

	public void setupLoadCount() {
		mAppContext = this;
		launcherCount = PreferencesUtils.getInt(mAppContext, "launcherCount", 0);
		launcherCount++;
		PreferencesUtils.putInt(mAppContext, "launcherCount", launcherCount);
	}

	public void setupImage() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		imageView = new ImageView(mAppContext);
		imageView.setLayoutParams(params);
		imageView.setOnClickListener(onClickListener);

		ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		LinearLayout layout = new LinearLayout(mAppContext);
		layout.setLayoutParams(params2);
		layout.setBackgroundColor(Color.BLACK);
		layout.setGravity(Gravity.CENTER);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(imageView);

		// The dialog is built now but shown only from the handler, once the countdown ends with
		// the image loaded.
		dialog_ad = new Dialog(mAppContext, android.R.style.Theme_Light_NoTitleBar);
		dialog_ad.setContentView(layout);
		dialog_ad.setCanceledOnTouchOutside(false);
	}

	public void loadImage(String url) {
		// A null image URL sets the error image directly and never goes through
		// imageLoaderCallback.
		if (url == null) {
			imageView.setImageResource(R.drawable.loading_error);
		} else {
			DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnFail(
					R.drawable.loading_bg).cacheInMemory(true).cacheOnDisc(true).build();

			// imageLoaderCallback reports the load result back to the handler.
			application.imageLoader.displayImage(url, imageView, options, imageLoaderCallback);
		}
	}

	private void showDialog() {
		dialog_ad.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false without calling the base class, so its finish-on-BACK handling never runs
		// during the splash.
		return false;
	}

	@Override
	protected void onDestroy() {
		// Dismisses the dialog before the activity goes, so its window does not outlive the
		// activity.
		dialog_ad.dismiss();
		super.onDestroy();
	}
	
	public class MyAsyncTask extends AsyncTask<Object, Object, Object>{

		@Override
		protected Object doInBackground(Object... params) {
			TotalGamesCallBack callBack = new TotalGamesCallBack(mAppContext,handler);
			application.httpUtils.send(POST, "http://m.gamesite.example/game/post.php?action=update_game", callBack);
			return null;
		}
		
	}
}
