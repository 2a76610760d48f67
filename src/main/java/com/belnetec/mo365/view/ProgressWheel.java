/*
 * Draws a full ring with a 60-degree bar over it. While spinning, each draw moves the bar forward
 * and schedules the next draw, so the animation runs only as long as isSpinning stays true.
 */
package com.belnetec.mo365.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 旋转的加载圈：spin() 开始转，stopSpinning() 停止
 */
public class ProgressWheel extends View {

	private Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF bounds = new RectF();
	private int progress = 0;
	private int spinSpeed = 2;
	private int delayMillis = 10;
	private boolean isSpinning = false;

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setColor(0xffdddddd);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setColor(0xffff5d3e);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float width = Math.min(getWidth(), getHeight()) / 10f;
		rimPaint.setStrokeWidth(width);
		barPaint.setStrokeWidth(width);
		// The ring is centered in a square the size of the shorter side and inset by one stroke
		// width. For example, a 200x100 view gives width 10, left 60, top 10 and bounds
		// 60,10,140,90.
		float left = (getWidth() - Math.min(getWidth(), getHeight())) / 2f + width;
		float top = (getHeight() - Math.min(getWidth(), getHeight())) / 2f + width;
		bounds.set(left, top, getWidth() - left, getHeight() - top);
		canvas.drawArc(bounds, 0, 360, false, rimPaint);
		// Angles start at three o'clock, so subtracting 90 puts the bar at the top when progress
		// is 0.
		canvas.drawArc(bounds, progress - 90, 60, false, barPaint);
		if (isSpinning) {
			// With the defaults, the bar moves 2 degrees per draw about every 10 ms; for a
			// positive speed, the modulo keeps progress in 0..359.
			progress = (progress + spinSpeed) % 360;
			postInvalidateDelayed(delayMillis);
		}
	}

	public void spin() {
		isSpinning = true;
		postInvalidate();
	}

	public void stopSpinning() {
		isSpinning = false;
		progress = 0;
		postInvalidate();
	}

	public void setSpinSpeed(int spinSpeed) {
		this.spinSpeed = spinSpeed;
	}
}
