/*
 * Behaves exactly like FloatView; it only passes the context on to it.
 */
package com.belnetec.mo365.floatwindow;

import android.content.Context;

/**
 * 网页详情页的悬浮下载图标, 与首页的 FloatView 一样: 可拖动, 点击进入下载管理
 */
public class FloatView2 extends FloatView {

	public FloatView2(Context context) {
		super(context);
	}
}
