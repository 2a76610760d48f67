/*
 * Shows a list of image URLs full-screen in a ViewFlipper, one child per URL, with a row of dots
 * below where the dot at the same index is highlighted. Horizontal flings on the activity go
 * through the GestureDetector to flip pages. Every page change, including the first one taken from
 * the intent's index, ends with showDot so the dots follow the flipper.
 */
package com.belnetec.mo365.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.belnetec.mo365.R;
import com.belnetec.mo365.base.MyBaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏截图浏览: 左右滑动翻页, 底部圆点指示当前页
 */
public class ImageBrowserActivity extends MyBaseActivity {

	@ViewInject(R.id.vp)
	private ViewFlipper viewFlipper;

	@ViewInject(R.id.v_dot)
	private LinearLayout v_dot;

	/**
	 * Kept in the same order as the flipper's children, so dot i belongs to page i.
	 */
	private List<ImageView> dots = new ArrayList<ImageView>();

	private GestureDetector gestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_bowser_image);
		ViewUtils.inject(this);

		Intent intent = getIntent();
		// The index arrives as a string extra and must parse as an int, or parseInt throws.
		int index = Integer.parseInt(intent.getStringExtra("index"));
		ArrayList<String> list = intent.getStringArrayListExtra("list");

		for (String url : list) {
			ImageView imageView = new ImageView(this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			application.imageLoader.displayImage(url, imageView);
			viewFlipper.addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			ImageView dot = new ImageView(this);
			dot.setImageResource(R.drawable.dot_normal);
			dot.setPadding(5, 0, 5, 0);
			v_dot.addView(dot);
			dots.add(dot);
		}

		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Only horizontal distance counts and velocity is ignored: down at x=300 and up at
				// x=220 gives 80 > 50, so the next image shows.
				if (e1.getX() - e2.getX() > 50) {
					// 下一张
					viewFlipper.setInAnimation(ImageBrowserActivity.this, R.anim.in_from_right);
					viewFlipper.setOutAnimation(ImageBrowserActivity.this, R.anim.out_to_left);
					// showNext wraps, so a fling past the last image returns to the first.
					viewFlipper.showNext();
					showDot();
				} else if (e2.getX() - e1.getX() > 50) {
					// 上一张
					viewFlipper.setInAnimation(ImageBrowserActivity.this, R.anim.in_from_left);
					viewFlipper.setOutAnimation(ImageBrowserActivity.this, R.anim.out_to_right);
					viewFlipper.showPrevious();
					showDot();
				}
				return true;
			}
		});

		// An index at or past the image count shows the first image, as the flipper wraps it.
		viewFlipper.setDisplayedChild(index);
		showDot();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	/** 当前页的圆点高亮 **/
	private void showDot() {
		int current = viewFlipper.getDisplayedChild();
		for (int i = 0; i < dots.size(); i++) {
			dots.get(i).setImageResource(i == current ? R.drawable.dot_focused : R.drawable.dot_normal);
		}
	}
}
