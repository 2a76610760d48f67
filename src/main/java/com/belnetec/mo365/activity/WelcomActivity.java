/*
 * Walks the user through the pages laid out in the flipper: a tap or a leftward fling goes
 * forward, a rightward fling goes back, and the OK button opens MainActivity and closes this
 * screen. Unlike a bare ViewFlipper, both directions stop at the ends instead of wrapping.
 */
package com.belnetec.mo365.activity;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.belnetec.mo365.R;
import com.belnetec.mo365.base.MyBaseActivity;

/**
 * 首次启动的引导页：左右滑动或点击翻页，最后一页进入主页
 */
public class WelcomActivity extends MyBaseActivity {

	@ViewInject(R.id.vp)
	private ViewFlipper viewFlipper;

	private GestureDetector gestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_welcome);
		ViewUtils.inject(this);
		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Any single tap moves forward, so on the last page a tap does nothing and only
				// the button leaves.
				showNext();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1 == null || e2 == null) {
					return false;
				}
				// More than 50 pixels of horizontal travel is needed; shorter flings change
				// nothing but still report handled.
				if (e1.getX() - e2.getX() > 50) {
					showNext();
				} else if (e2.getX() - e1.getX() > 50) {
					showPrevious();
				}
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	/** 下一页（最后一页不再翻） */
	private void showNext() {
		// With 4 pages the last index is 3, so showNext runs only while the displayed child is 0
		// to 2.
		if (viewFlipper.getDisplayedChild() < viewFlipper.getChildCount() - 1) {
			viewFlipper.setInAnimation(this, R.anim.in_from_right);
			viewFlipper.setOutAnimation(this, R.anim.out_to_left);
			viewFlipper.showNext();
		}
	}

	/** 上一页 */
	private void showPrevious() {
		if (viewFlipper.getDisplayedChild() > 0) {
			viewFlipper.setInAnimation(this, R.anim.in_from_left);
			viewFlipper.setOutAnimation(this, R.anim.out_to_right);
			viewFlipper.showPrevious();
		}
	}

	@OnClick(R.id.btn_ok)
	public void enter(View v) {
		skipPage(MainActivity.class);
		// Finishing keeps the guide off the back stack.
		finish();
	}
}
