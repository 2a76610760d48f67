/*
 * Sets up the download screen with two tabs. Tab 0 shows the running downloads and is labelled
 * from KEY_DOWNLOADING_COUNT, which DownloadManager sends on DOWNLOAD_INDEX_ACTIOIN. Tab 1 shows
 * finished downloads from KEY_DOWN_FINISHED_COUNT. setContentView must come first so setupPages
 * can find its views.
 */
package com.belnetec.mo365.download.ui;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belnetec.mo365.R;
import com.belnetec.mo365.base.MyBaseGroupActivity;

/**
 * 下载管理：正在下载、已下载两页（DownloadManagerActivity、DownloadFinishedActivity），由两个标签切换
 */
public class DownloadIndexActivity extends MyBaseGroupActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_download_index);
		setupPages("下载管理", (ImageView) findViewById(R.id.cursor), (ViewFlipper) findViewById(R.id.viewpager),
				DOWNLOAD_INDEX_ACTIOIN);
		addPage("downloading", DownloadManagerActivity.class, (TextView) findViewById(R.id.text1), KEY_DOWNLOADING_COUNT);
		addPage("finished", DownloadFinishedActivity.class, (TextView) findViewById(R.id.text2), KEY_DOWN_FINISHED_COUNT);
	}
}
