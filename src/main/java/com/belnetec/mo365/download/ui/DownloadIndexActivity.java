package com.belnetec.mo365.download.ui;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mobstat.StatService;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.belnetec.mo365.R;
import com.belnetec.mo365.activity.MainActivity;
import com.belnetec.mo365.bean.ContentValue;

/**
 * 下载管理：正在下载、已下载两页（DownloadManagerActivity、DownloadFinishedActivity），由两个标签切换
 */
public class DownloadIndexActivity extends ActivityGroup implements ContentValue {

	@ViewInject(R.id.text_title)
	private TextView text_title;
	@ViewInject(R.id.share)
	private ImageView share;
	@ViewInject(R.id.text1)
	private TextView text1;
	@ViewInject(R.id.text2)
	private TextView text2;
	@ViewInject(R.id.cursor)
	private ImageView cursor;
	@ViewInject(R.id.viewpager)
	private ViewFlipper viewpager;

	private int current = 0;
	private int offset;//光标移动一格的距离

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_download_index);
		ViewUtils.inject(this);
		text_title.setText("下载管理");
		share.setVisibility(View.GONE);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		offset = dm.widthPixels / 2;
		cursor.getLayoutParams().width = offset;
		text1.setText("正在下载(0)");
		text2.setText("已下载(0)");
		// 页面创建时就发送数量，所以先注册
		registerReceiver(downloadIndexReceiver, new IntentFilter(DOWNLOAD_INDEX_ACTIOIN));
		viewpager.addView(getLocalActivityManager().startActivity("downloading",
				new Intent(this, DownloadManagerActivity.class)).getDecorView());
		viewpager.addView(getLocalActivityManager().startActivity("finished",
				new Intent(this, DownloadFinishedActivity.class)).getDecorView());
	}

	@OnClick(R.id.back)
	public void back(View view) {
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	@OnClick({ R.id.text1, R.id.text2 })
	public void changePage(View view) {
		int index = view.getId() == R.id.text1 ? 0 : 1;
		if (index == current) {
			return;
		}
		Animation animation = new TranslateAnimation(current * offset, index * offset, 0, 0);
		animation.setFillAfter(true);
		animation.setDuration(300);
		cursor.startAnimation(animation);
		current = index;
		viewpager.setDisplayedChild(index);
	}

	private BroadcastReceiver downloadIndexReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra(KEY_DOWNLOADING_COUNT)) {
				text1.setText("正在下载(" + intent.getIntExtra(KEY_DOWNLOADING_COUNT, 0) + ")");
			}
			if (intent.hasExtra(KEY_DOWN_FINISHED_COUNT)) {
				text2.setText("已下载(" + intent.getIntExtra(KEY_DOWN_FINISHED_COUNT, 0) + ")");
			}
			if (intent.hasExtra(KEY_TO_FIND_GAME)) {
				// 回到首页的“游戏”标签
				Intent main = new Intent(DownloadIndexActivity.this, MainActivity.class);
				main.putExtra(POSITION, 3);
				startActivity(main);
				finish();
			}
		}
	};

	@Override
	protected void onResume() {
		StatService.onResume(this);
		JPushInterface.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		StatService.onPause(this);
		JPushInterface.onPause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(downloadIndexReceiver);
		super.onDestroy();
	}
}
