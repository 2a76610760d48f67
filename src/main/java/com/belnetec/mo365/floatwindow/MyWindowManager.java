/*
 * Keeps at most one small and one big floating window in static fields, adding them to the
 * application's WindowManager so they outlive any activity. A create call does nothing while its
 * window exists, and a remove call clears the field so the next create builds a new view. Layout
 * params are built once per window and reused.
 */
package com.belnetec.mo365.floatwindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

/**
 * 悬浮窗管理：创建、移除小悬浮窗和大悬浮窗2，窗口加在应用的WindowManager上
 */
public class MyWindowManager {

	/**
	 * 小悬浮窗
	 */
	private static FloatWindowSmallView smallWindow;

	/**
	 * 大悬浮窗2（游戏专题页）
	 */
	private static FloatWindowBigView2 bigWindow2;

	private static LayoutParams smallWindowParams;

	private static LayoutParams bigWindowParams2;

	/**
	 * 创建小悬浮窗，初始位置在屏幕右边中间
	 */
	public static void createSmallWindow(Context context) {
		WindowManager windowManager = getWindowManager(context);
		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();
		if (smallWindow == null) {
			// The view is built before the params because its constructor sets the viewWidth and
			// viewHeight read below.
			smallWindow = new FloatWindowSmallView(context.getApplicationContext());
			if (smallWindowParams == null) {
				smallWindowParams = new LayoutParams();
				smallWindowParams.type = LayoutParams.TYPE_PHONE;
				smallWindowParams.format = PixelFormat.RGBA_8888;
				smallWindowParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE;
				smallWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
				smallWindowParams.width = FloatWindowSmallView.viewWidth;
				smallWindowParams.height = FloatWindowSmallView.viewHeight;
				// Starts at x equal to the screen width and y at half the height, so 1080 by 1920
				// gives 1080, 960. Later drags change these same params, so a recreated window
				// reappears where it was left.
				smallWindowParams.x = screenWidth;
				smallWindowParams.y = screenHeight / 2;
			}
			smallWindow.setParams(smallWindowParams);
			windowManager.addView(smallWindow, smallWindowParams);
		}
	}

	public static void removeSmallWindow(Context context) {
		if (smallWindow != null) {
			getWindowManager(context).removeView(smallWindow);
			smallWindow = null;
		}
	}

	/**
	 * 创建大悬浮窗2，位于屏幕正中间
	 */
	public static void createBigWindow2(Context context) {
		WindowManager windowManager = getWindowManager(context);
		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();
		if (bigWindow2 == null) {
			bigWindow2 = new FloatWindowBigView2(context.getApplicationContext());
			if (bigWindowParams2 == null) {
				bigWindowParams2 = new LayoutParams();
				// No flags are set, unlike the small window, so this window can take focus.
				bigWindowParams2.type = LayoutParams.TYPE_PHONE;
				bigWindowParams2.format = PixelFormat.RGBA_8888;
				bigWindowParams2.gravity = Gravity.LEFT | Gravity.TOP;
				bigWindowParams2.width = FloatWindowBigView2.viewWidth;
				bigWindowParams2.height = FloatWindowBigView2.viewHeight;
				// Centred: a 1080 px screen and a 600 px window give 540 - 300 = 240. This is
				// computed only on the first creation.
				bigWindowParams2.x = screenWidth / 2 - FloatWindowBigView2.viewWidth / 2;
				bigWindowParams2.y = screenHeight / 2 - FloatWindowBigView2.viewHeight / 2;
			}
			windowManager.addView(bigWindow2, bigWindowParams2);
		}
	}

	public static void removeBigWindow2(Context context) {
		if (bigWindow2 != null) {
			getWindowManager(context).removeView(bigWindow2);
			bigWindow2 = null;
		}
	}

	/**
	 * 大悬浮窗（1）已不再创建（小悬浮窗点击打开的是大悬浮窗2），没有要移除的窗口
	 */
	public static void removeBigWindow(Context context) {
	}

	/**
	 * 是否有悬浮窗显示在屏幕上（包括小悬浮窗和大悬浮窗2）
	 */
	public static boolean isWindowShowing() {
		// Reflects only the two static fields, so a window added elsewhere is not counted.
		return smallWindow != null || bigWindow2 != null;
	}

	private static WindowManager getWindowManager(Context context) {
		return (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
	}
}
