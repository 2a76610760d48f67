/*
 * Builds a two-tab screen where each tab hosts an embedded activity, started through the
 * LocalActivityManager, inside one ViewFlipper. Subclasses call setupPages once, after
 * setContentView, and then addPage for each tab. Tab index, flipper child index and cursor
 * position all follow the order of the addPage calls. Pages report their counts by broadcast,
 * which rewrites the tab labels, and a KEY_TO_FIND_GAME extra jumps back to MainActivity.
 */
package com.belnetec.mo365.base;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.util.ArrayList;
import java.util.List;

/**
 * 两页的界面：每页是一个Activity，由标签切换，标签下的光标跟随；各页用广播报告自己的数量
 */
public abstract class MyBaseGroupActivity extends ActivityGroup implements ContentValue {

	private ImageView cursor;
	private ViewFlipper pages;
	private List<TextView> tabs = new ArrayList<TextView>();
	private List<String> labels = new ArrayList<String>();
	private List<String> countKeys = new ArrayList<String>();
	private int current = 0;
	private int offset;//光标移动一格的距离

	/** 标题栏、光标和页面容器；action 是各页报告数量的广播 */
	protected void setupPages(String title, ImageView cursor, ViewFlipper pages, String action) {
		this.cursor = cursor;
		this.pages = pages;
		((TextView) findViewById(R.id.text_title)).setText(title);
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
		// Half the screen width, since the cursor spans one of exactly two tabs; the tab at index
		// i starts at i * offset.
		offset = dm.widthPixels / 2;
		cursor.getLayoutParams().width = offset;
		// 页面创建时就发送数量，所以先注册
		registerReceiver(countReceiver, new IntentFilter(action));
	}

	/** 加一页：它的标签显示 countKey 报告的数量 */
	protected void addPage(String id, Class<?> page, TextView tab, String countKey) {
		// Taken before adding, so the first tab gets 0; the listener captures it to pick the page.
		final int index = tabs.size();
		tabs.add(tab);
		// The bare label is kept so that later counts replace the number instead of being appended
		// to it.
		labels.add(tab.getText().toString());
		countKeys.add(countKey);
		tab.setText(tab.getText() + "(0)");
		tab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPage(index);
			}
		});
		pages.addView(getLocalActivityManager().startActivity(id, new Intent(this, page)).getDecorView());
	}

	private void showPage(int index) {
		if (index == current) {
			return;
		}
		// On a 720 px screen offset is 360; going from tab 0 to 1 slides the cursor from 0 to 360,
		// and fillAfter leaves it there.
		Animation animation = new TranslateAnimation(current * offset, index * offset, 0, 0);
		animation.setFillAfter(true);
		animation.setDuration(300);
		cursor.startAnimation(animation);
		current = index;
		pages.setDisplayedChild(index);
	}

	private BroadcastReceiver countReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			for (int i = 0; i < tabs.size(); i++) {
				// A broadcast may carry only some keys; tabs whose key is absent keep their text.
				if (intent.hasExtra(countKeys.get(i))) {
					tabs.get(i).setText(labels.get(i) + "(" + intent.getIntExtra(countKeys.get(i), 0) + ")");
				}
			}
			if (intent.hasExtra(KEY_TO_FIND_GAME)) {
				// 回到首页的“游戏”标签
				Intent main = new Intent(MyBaseGroupActivity.this, MainActivity.class);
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
		// setupPages must have run, since this unregisters the receiver it registered.
		unregisterReceiver(countReceiver);
		super.onDestroy();
	}
}
