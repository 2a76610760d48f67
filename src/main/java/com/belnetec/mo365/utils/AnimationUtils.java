/*
 * Plays a "fly into the download list" animation on a floating image once a download has been
 * queued, then shows a confirmation toast. The single method combines a fade, a shrink, a move and
 * a spin, all lasting one second, into one set. When the set ends, its listener hides and resets
 * the moving image and swaps the second image's drawable. When the moving image is null, only the
 * toast is shown.
 */
package com.belnetec.mo365.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.belnetec.mo365.R;
import com.belnetec.mo365.base.MyApplication;

/**
 * 加入下载列表，开始下载动画
 */
public class AnimationUtils {

	@SuppressWarnings("deprecation")
	public static void startAnimation(final Context context,
			final ImageView image_move, final ImageView imageView,
			final String icon_url, final float x, final float y) {
		if (image_move != null) {
			Animation.AnimationListener listener = new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (image_move != null) {
						image_move.setVisibility(View.GONE);
						// Clearing is needed because setFillAfter(true) below would otherwise keep
						// the view frozen at its final faded, shrunk and moved transform.
						image_move.clearAnimation();
					}
					if (imageView != null) {
						imageView.setImageResource(R.drawable._float_2);
					}
					Toast.makeText(context, context.getResources().getString(R.string.downloadreader),
							Toast.LENGTH_SHORT).show();
				}
			};

			Animation alpha;
			Animation scale;
			Animation translate;
			Animation rotate;

			alpha = new AlphaAnimation(1.0f, 0.4f);// 透明度
			alpha.setDuration(1000);

			// The pivot is in absolute pixels taken from the view's size at call time, so a 120x80
			// view shrinks toward (60, 40); a view not yet laid out has width 0 and shrinks toward
			// its top-left corner.
			scale = new ScaleAnimation(1.0f, 0.4f, 1.0f, 0.4f, image_move.getWidth() >> 1,
					image_move.getHeight() >> 1);// 缩小动画，中心点坐标为view自身的宽度一半，高度一半
			scale.setDuration(1000);

			// x and y are pixel offsets from the view's current position, not screen coordinates,
			// so the caller must pass the distance to the target.
			translate = new TranslateAnimation(0f, x, 0f, y);// 移动动画
			translate.setInterpolator(new AccelerateInterpolator());
			translate.setDuration(1000);

			rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);// 旋转动画
			rotate.setDuration(1000);

			// false keeps each child's own interpolator, so only the translation accelerates while
			// the other three keep their defaults.
			AnimationSet set = new AnimationSet(false);
			set.addAnimation(alpha);
			set.addAnimation(scale);
			set.addAnimation(translate);
			set.addAnimation(rotate);
			set.setAnimationListener(listener);
			set.setFillAfter(true);
			// The fixed drawable is set first so the view shows something before displayImage is
			// asked to load icon_url into it.
			image_move.setImageResource(R.drawable.icon3);
			MyApplication.getInstance().imageLoader.displayImage(icon_url,
					image_move);
			image_move.startAnimation(set);
		} else {
			// Without a moving image the user still gets the same confirmation toast, just with no
			// animation.
			Toast.makeText(context, context.getResources().getString(R.string.downloadreader), Toast.LENGTH_SHORT).show();
		}

	}
}
