/*
 * Draggable icon view for the small floating window. Each move repositions the window through the
 * WindowManager, using the LayoutParams handed in by setParams. A touch that ends near where it
 * started becomes a click that swaps in the second big window. Its static size fields are filled
 * in the constructor and read by MyWindowManager to size the window.
 */
package com.belnetec.mo365.floatwindow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.belnetec.mo365.R;
import com.belnetec.mo365.utils.SystemUtils;

/**
 * 小悬浮窗：游戏运行时浮在上面的图标，可拖动，点击打开大悬浮窗2（游戏专题页）
 */
public class FloatWindowSmallView extends LinearLayout {

	/**
	 * 记录小悬浮窗的宽度
	 */
	public static int viewWidth;

	/**
	 * 记录小悬浮窗的高度
	 */
	public static int viewHeight;

	private int statusBarHeight;

	private int touchSlop;

	private WindowManager windowManager;

	private WindowManager.LayoutParams mParams;

	// 手指在屏幕上的当前位置、按下时的位置，以及按下时在小悬浮窗内的位置
	private float xInScreen, yInScreen, xDownInScreen, yDownInScreen, xInView, yInView;

	public FloatWindowSmallView(final Context context) {
		super(context);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater.from(context).inflate(R.layout.float_window_small, this);
		View view = findViewById(R.id.small_window_layout);
		viewWidth = view.getLayoutParams().width;
		viewHeight = view.getLayoutParams().height;
		statusBarHeight = SystemUtils.getStatusBarHeight(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 点击：小悬浮窗换成大悬浮窗2
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyWindowManager.createBigWindow2(context);
				MyWindowManager.removeSmallWindow(context);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xInView = event.getX();
			yInView = event.getY();
			xDownInScreen = event.getRawX();
			// Screen positions are stored minus the status bar height, both at the down event and
			// during moves.
			yDownInScreen = event.getRawY() - statusBarHeight;
			xInScreen = xDownInScreen;
			yInScreen = yDownInScreen;
			break;
		case MotionEvent.ACTION_MOVE:
			xInScreen = event.getRawX();
			yInScreen = event.getRawY() - statusBarHeight;
			updateViewPosition();
			break;
		case MotionEvent.ACTION_UP:
			// 手指几乎没有移动，算作点击
			if (Math.abs(xInScreen - xDownInScreen) < touchSlop && Math.abs(yInScreen - yDownInScreen) < touchSlop) {
				performClick();
			}
			break;
		}
		return true;
	}

	/**
	 * 传入小悬浮窗的参数，用于更新位置
	 */
	public void setParams(WindowManager.LayoutParams params) {
		// Must be called before the first drag, since updateViewPosition writes into these params.
		mParams = params;
	}

	/**
	 * 拖动时更新小悬浮窗在屏幕中的位置
	 */
	private void updateViewPosition() {
		// Keeps the touched point under the finger: a touch 10 px inside the view with the finger
		// at x 300 puts the window at 290.
		mParams.x = (int) (xInScreen - xInView);
		mParams.y = (int) (yInScreen - yInView);
		windowManager.updateViewLayout(this, mParams);
	}
}
