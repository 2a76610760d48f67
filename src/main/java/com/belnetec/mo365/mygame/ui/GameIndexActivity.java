package com.belnetec.mo365.mygame.ui;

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
import com.belnetec.mo365.R;
import com.belnetec.mo365.activity.MainActivity;
import com.belnetec.mo365.bean.ContentValue;

/**
 * 我的游戏：已安装、可更新两页（InstalledActivity、UpdateActivity），由两个标签切换
 */
public class GameIndexActivity extends ActivityGroup implements ContentValue {

	private TextView text_mygame_1, text_mygame_2;
	private ImageView cursor_2;
	private ViewFlipper viewpage_2;
	private int current = 0;
	private int offset;//光标移动一格的距离

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_mygames_index);
		text_mygame_1 = (TextView) findViewById(R.id.text_mygame_1);
		text_mygame_2 = (TextView) findViewById(R.id.text_mygame_2);
		cursor_2 = (ImageView) findViewById(R.id.cursor_2);
		viewpage_2 = (ViewFlipper) findViewById(R.id.viewpage_2);
		((TextView) findViewById(R.id.text_title)).setText("我的游戏");
		findViewById(R.id.share).setVisibility(View.GONE);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		offset = dm.widthPixels / 2;
		cursor_2.getLayoutParams().width = offset;
		text_mygame_1.setOnClickListener(new TabClickListener(0));
		text_mygame_2.setOnClickListener(new TabClickListener(1));
		text_mygame_1.setText("已安装(0)");
		text_mygame_2.setText("可更新(0)");
		// 页面创建时就发送数量，所以先注册
		registerReceiver(localIndexReceiver, new IntentFilter(LOCAL_INDEX_ACTION));
		viewpage_2.addView(getLocalActivityManager().startActivity("installed",
				new Intent(this, InstalledActivity.class)).getDecorView());
		viewpage_2.addView(getLocalActivityManager().startActivity("update",
				new Intent(this, UpdateActivity.class)).getDecorView());
	}

	private class TabClickListener implements View.OnClickListener {

		private int index;

		public TabClickListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			if (index == current) {
				return;
			}
			Animation animation = new TranslateAnimation(current * offset, index * offset, 0, 0);
			animation.setFillAfter(true);
			animation.setDuration(300);
			cursor_2.startAnimation(animation);
			current = index;
			viewpage_2.setDisplayedChild(index);
		}
	}

	private BroadcastReceiver localIndexReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra(KEY_INSTALLED_GAMES_COUNT)) {
				text_mygame_1.setText("已安装(" + intent.getIntExtra(KEY_INSTALLED_GAMES_COUNT, 0) + ")");
			}
			if (intent.hasExtra(KEY_UPDATABLE_GAMES_COUNT)) {
				text_mygame_2.setText("可更新(" + intent.getIntExtra(KEY_UPDATABLE_GAMES_COUNT, 0) + ")");
			}
			if (intent.hasExtra(KEY_TO_FIND_GAME)) {
				// 回到首页的“游戏”标签
				Intent main = new Intent(GameIndexActivity.this, MainActivity.class);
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
		unregisterReceiver(localIndexReceiver);
		super.onDestroy();
	}
}
