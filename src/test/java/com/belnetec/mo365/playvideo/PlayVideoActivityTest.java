/*
 * Opens PlayVideoActivity with a video address in the M_URL extra and uses ShadowVideoView in
 * place of a real player: the test sets a duration and fires the prepared listener by hand. It
 * then checks that playback starts, the total time label and seek bar range match the duration,
 * and a tap on the play button pauses and swaps its icon.
 */
package com.belnetec.mo365.playvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.belnetec.mo365.Host;
import com.belnetec.mo365.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class PlayVideoActivityTest {

	@Test
	public void theVideoPlaysWithItsTimesAndPausesOnTap() {
		Host.device();
		Intent intent = new Intent().putExtra("M_URL", "http://video.gamesite.example/sanguo.mp4");
		PlayVideoActivity activity = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup().get();
		VideoView video = (VideoView) activity.findViewById(R.id.videoview);
		ShadowVideoView player = shadowOf(video);
		assertEquals("http://video.gamesite.example/sanguo.mp4", player.getVideoURIString());

		// 65000 ms is 65 s, shown as minutes and seconds "01:05" and used as the seek bar's
		// maximum.
		player.setDuration(65000);
		// Passes null as the MediaPlayer, so the activity's prepared listener must work without
		// it.
		player.getOnPreparedListener().onPrepared(null);
		assertTrue(video.isPlaying());
		assertEquals("01:05", ((TextView) activity.findViewById(R.id.total_time)).getText().toString());
		assertEquals(65000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
		ImageView button = (ImageView) activity.findViewById(R.id.play_btn);
		assertEquals(R.drawable.mediacontroller_pause, shadowOf(button.getDrawable()).getCreatedFromResId());

		// Tapping while playing pauses the video and swaps the pause icon for the play icon.
		button.performClick();
		assertFalse(video.isPlaying());
		assertEquals(R.drawable.mediacontroller_play, shadowOf(button.getDrawable()).getCreatedFromResId());
	}
}
