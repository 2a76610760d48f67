/*
 * Opens ImageBrowserActivity on three picture URLs at index 1. It checks that one flipper page and
 * one indicator dot exist per URL and that the dot at the index is focused. A leftward swipe is
 * expected to move both to the next picture, and the backend replacement must then see a request
 * for that picture.
 */
package com.belnetec.mo365.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.belnetec.mo365.Host;
import com.belnetec.mo365.R;

import backend.PortalBackend;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageBrowserActivityTest {

	@Test
	public void thePicturesOpenAtTheIndexAndASwipeTurnsThePage() throws Exception {
		Host.device();
		PortalBackend backend = Host.backend();
		ArrayList<String> list = new ArrayList<String>(Arrays.asList("http://img.gamestore.example/s1.png",
				"http://img.gamestore.example/s2.png", "http://img.gamestore.example/s3.png"));
		// The index goes in as a string, the way GameDetailActivity passes it.
		Intent intent = new Intent().putExtra("index", "1").putStringArrayListExtra("list", list);
		ImageBrowserActivity activity = Robolectric.buildActivity(ImageBrowserActivity.class, intent).setup().get();
		ViewFlipper pages = (ViewFlipper) activity.findViewById(R.id.vp);
		LinearLayout dots = (LinearLayout) activity.findViewById(R.id.v_dot);
		assertEquals(3, pages.getChildCount());
		assertEquals(1, pages.getDisplayedChild());
		assertEquals(R.drawable.dot_focused, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.dot_normal, shadowOf(((ImageView) dots.getChildAt(2)).getDrawable()).getCreatedFromResId());

		long t = SystemClock.uptimeMillis();
		// The finger moves from x 600 to x 200, a leftward move of 400 px, which turns the flipper
		// from child 1 to child 2.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 400, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 400, 400, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200, 400, 0));
		assertEquals(2, pages.getDisplayedChild());
		assertEquals(R.drawable.dot_normal, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.dot_focused, shadowOf(((ImageView) dots.getChildAt(2)).getDrawable()).getCreatedFromResId());
		// Pictures load asynchronously, so the test waits until the backend has had a GET for the
		// third URL.
		Host.waitFor(() -> backend.requests().contains("GET http://img.gamestore.example/s3.png"));
	}
}
