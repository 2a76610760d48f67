/*
 * Rounds an ImageView's corners by clipping, and rebuilds the path on every draw so a change in
 * the view's size is followed.
 */
package com.belnetec.mo365.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片(游戏图标), 按圆角裁剪后再画图片
 */
public class RoundedImageView extends ImageView {
	private static final int CORNER_RADIUS_DP = 8;
	private Path path = new Path();
	private RectF rect = new RectF();
	private float radius;

	public RoundedImageView(Context context) {
		this(context, null);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The radius is 8 dp converted to pixels, for example 16 px at density 2.
		radius = CORNER_RADIUS_DP * context.getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		path.reset();
		rect.set(0, 0, getWidth(), getHeight());
		path.addRoundRect(rect, radius, radius, Path.Direction.CW);
		// save and restore limit the clip to this image drawing, so it does not affect anything
		// drawn afterwards.
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}
