package com.belnetec.mo365.floatwindow;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belnetec.mo365.base.MyApplication;
import com.belnetec.mo365.utils.SystemUtils;

/**
 * 网页详情页的悬浮下载图标: 可拖动, 点击进入下载管理
 */
public class FloatView2 extends ImageView {
	private float mTouchX;// 按下时在图标内的位置
	private float mTouchY;
	private float startX;// 按下时在屏幕上的位置
	private float startY;
	private boolean isMoved = false;
	private int touchSlop;
	private WindowManager windowManager = MyApplication.getInstance().wm;
	private WindowManager.LayoutParams windowManagerParams = MyApplication.getInstance().getWindowParams();

	public FloatView2(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 以屏幕左上角为原点, 减去状态栏高度
		float x = event.getRawX();
		float y = event.getRawY() - SystemUtils.getStatusBarHeight(getContext());
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mTouchX = event.getX();
			mTouchY = event.getY();
			startX = x;
			startY = y;
			isMoved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(x - startX) > touchSlop || Math.abs(y - startY) > touchSlop) {
				isMoved = true;
			}
			if (isMoved) {
				updateViewPosition(x, y);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (isMoved) {
				updateViewPosition(x, y);
			} else {
				performClick();
			}
			break;
		default:
			break;
		}
		return true;
	}

	/** 移动悬浮窗 **/
	private void updateViewPosition(float x, float y) {
		windowManagerParams.x = (int) (x - mTouchX);
		windowManagerParams.y = (int) (y - mTouchY);
		windowManager.updateViewLayout(this, windowManagerParams);
	}
}
