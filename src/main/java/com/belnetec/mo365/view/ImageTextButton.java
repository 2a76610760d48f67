/*
 * A vertical linear layout built in code, with an icon view above a centered 12sp text view.
 * Callers set the icon, text and text color through it, and it also carries a favorites flag that
 * it only stores.
 */
package com.belnetec.mo365.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 图标在上、文字在下的按钮(底部导航、详情页底栏)。按钮本身接收点击, 图标和文字不拦截。
 */
public class ImageTextButton extends LinearLayout {
	private ImageView imageView;
	private TextView textView;
	/*是否已喜欢*/
	private boolean favorites = false;

	public ImageTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		// setClickable lets the layout take part in press and click handling; a plain LinearLayout
		// is not clickable by default.
		setClickable(true);
		imageView = new ImageView(context);
		textView = new TextView(context);
		textView.setTextSize(12);
		textView.setGravity(Gravity.CENTER);
		addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setImageResource(int resId) {
		imageView.setImageResource(resId);
	}

	public void setText(CharSequence text) {
		textView.setText(text);
	}

	public void setTextColor(int color) {
		textView.setTextColor(color);
	}

	public boolean getFavorites() {
		return favorites;
	}

	public void setFavorites(boolean favorites) {
		this.favorites = favorites;
	}
}
