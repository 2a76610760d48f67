/*
 * Moves its own window by dragging and clicks on a tap, reading and writing the window position in
 * the LayoutParams kept by MyApplication.
 */
package com.belnetec.mo365.floatwindow;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belnetec.mo365.base.MyApplication;

/**
 * 首页的悬浮下载图标: 以 MyApplication.getWindowParams() 加为单独的窗口, 可拖动, 点击打开下载管理
 */
public class FloatView extends ImageView {
	private int mTouchSlop;
	/*按下时的屏幕坐标和窗口位置*/
	private float mDownX, mDownY;
	private int mStartX, mStartY;
	private boolean mMoved = false;

	public FloatView(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		MyApplication application = MyApplication.getInstance();
		WindowManager.LayoutParams params = application.getWindowParams();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getRawX();
			mDownY = event.getRawY();
			mStartX = params.x;
			mStartY = params.y;
			mMoved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getRawX() - mDownX;
			float dy = event.getRawY() - mDownY;
			// Dragging starts once either axis passes the touch slop and then continues for the
			// rest of the gesture: with a slop of 16, a 10 px move does nothing, while a 20 px
			// move shifts the window 20 px from where it started.
			if (mMoved || Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop) {
				mMoved = true;
				params.x = mStartX + (int) dx;
				params.y = mStartY + (int) dy;
				application.wm.updateViewLayout(this, params);
			}
			break;
		case MotionEvent.ACTION_UP:
			// 没有拖动就是点击
			if (!mMoved) performClick();
			break;
		}
		// Every event is consumed so the view receives the whole gesture.
		return true;
	}
}
