/*
 * Plays the video whose address arrives in the intent. Once the player is prepared, it sets the
 * seek bar range to the duration, starts playback and begins a half-second timer that copies the
 * position into the bar and the elapsed-time label. The play button and onPause switch between
 * start and pause, user drags on the bar seek the video, and onDestroy stops both the timer and
 * the player.
 */
package com.belnetec.mo365.playvideo;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.belnetec.mo365.R;
import com.belnetec.mo365.base.MyBaseActivity;

/**
 * 播放网页里的视频(M_URL): 播放/暂停、已播放时间、总时长、进度条
 */
public class PlayVideoActivity extends MyBaseActivity {

	@ViewInject(R.id.videoview)
	private VideoView videoView;

	@ViewInject(R.id.play_btn)
	private ImageView play_btn;

	@ViewInject(R.id.play_time)
	private TextView play_time;

	@ViewInject(R.id.total_time)
	private TextView total_time;

	@ViewInject(R.id.seekbar)
	private SeekBar seekBar;

	private Handler handler = new Handler();

	/** 每半秒刷新进度 **/
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// The timer keeps rescheduling itself even while paused and only skips the update, so
			// it stops only when onDestroy removes it.
			if (videoView.isPlaying()) {
				int position = videoView.getCurrentPosition();
				seekBar.setProgress(position);
				play_time.setText(formatTime(position));
			}
			handler.postDelayed(this, 500);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_playvideo);
		ViewUtils.inject(this);

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Both the bar and the position are in milliseconds, so a seek bar progress can be
				// passed to seekTo unchanged.
				int duration = videoView.getDuration();
				seekBar.setMax(duration);
				total_time.setText(formatTime(duration));
				videoView.start();
				play_btn.setImageResource(R.drawable.mediacontroller_pause);
				handler.post(progressRunnable);
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				play_btn.setImageResource(R.drawable.mediacontroller_play);
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Changes made by the timer's setProgress arrive with fromUser false and are
				// ignored, so they never seek back into the video.
				if (fromUser) {
					videoView.seekTo(progress);
					play_time.setText(formatTime(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// Requires the M_URL extra; loading starts here, and onPrepared above fires once the video
		// is ready.
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("M_URL")));
	}

	@OnClick(R.id.play_btn)
	public void play(View v) {
		if (videoView.isPlaying()) {
			videoView.pause();
			play_btn.setImageResource(R.drawable.mediacontroller_play);
		} else {
			videoView.start();
			play_btn.setImageResource(R.drawable.mediacontroller_pause);
		}
	}

	@Override
	protected void onPause() {
		if (videoView.isPlaying()) {
			videoView.pause();
			play_btn.setImageResource(R.drawable.mediacontroller_play);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(progressRunnable);
		videoView.stopPlayback();
		super.onDestroy();
	}

	/** 毫秒 -> 分:秒 **/
	private String formatTime(int millis) {
		// Converts to whole seconds, then to minutes and seconds: 125000 ms gives 125 s and
		// "02:05". Minutes are not capped, so 3725000 ms shows "62:05".
		int seconds = millis / 1000;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}
}
