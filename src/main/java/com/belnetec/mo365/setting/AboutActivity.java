/*
 * Shows a static about screen: after the layout is set and views are injected, it hides the share
 * icon, fills the title from a string resource and shows the version name that SystemUtils reads.
 * Tapping the back view finishes the activity.
 */
package com.belnetec.mo365.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.belnetec.mo365.R;
import com.belnetec.mo365.base.MyBaseActivity;
import com.belnetec.mo365.utils.SystemUtils;

/**
 * 关于 momo
 */
public class AboutActivity extends MyBaseActivity {

	@ViewInject(R.id.share)
	private ImageView image_share;
	@ViewInject(R.id.text_title)
	private TextView text_title;
	@ViewInject(R.id.current_version)
	private TextView current_version;
	@ViewInject(R.id.back)
	private ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_about_momo);
		// Injection must follow setContentView, because the annotated fields are looked up in the
		// inflated layout and stay null before it.
		ViewUtils.inject(this);
		image_share.setVisibility(View.GONE);
		text_title.setText(getResources().getString(R.string.about_momo));
		current_version.setText("当前版本 : v"+SystemUtils.getVersionName(this));
	}
	
	@OnClick(R.id.back)
	public void back(View v){
		finish();
	}
}
