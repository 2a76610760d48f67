/*
 * Runs the settings screen. Rows clear the cache, open web pages through openSettingWindow, rate
 * the app in an installed store, offer an update or open the about screen. Three toggles save the
 * floating, notification and auto-install flags to preferences. The change listener is attached
 * before the saved states are applied, so applying a state that is on fires it; a saved
 * auto-install setting therefore repeats the root check in the background.
 */
package com.belnetec.mo365.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.belnetec.mo365.R;
import com.belnetec.mo365.activity.NewsActivity;
import com.belnetec.mo365.base.MyBaseActivity;
import com.belnetec.mo365.utils.DialogUtils;
import com.belnetec.mo365.utils.PreferencesUtils;
import com.belnetec.mo365.utils.ShellUtils;
import com.belnetec.mo365.utils.SystemUtils;

public class SettingActivity extends MyBaseActivity {

	private Context context;
	
	/**
	 * Snapshots used only to set the toggles at start; later changes go straight to preferences,
	 * and these fields are not updated.
	 */
	private boolean isFloating;
	private boolean isNotify;
	private boolean isAutoInstall;
	@ViewInject(R.id.text_title)
	private TextView text_title;
	@ViewInject(R.id.back)
	private ImageView back;
	@ViewInject(R.id.share)
	private ImageView share;
	@ViewInject(R.id.image_update)
	private ImageView image_update;
	@ViewInject(R.id.toggleButton1)
	private ToggleButton toggle1;
	@ViewInject(R.id.toggleButton2)
	private ToggleButton toggle2;
	@ViewInject(R.id.toggleButton3)
	private ToggleButton toggle3;
	@ViewInject(R.id.relative_0)
	private RelativeLayout relative0;
	@ViewInject(R.id.relative_1)
	private RelativeLayout relative1;
	@ViewInject(R.id.relative_2)
	private RelativeLayout relative2;
	@ViewInject(R.id.relative_3)
	private RelativeLayout relative3;
	@ViewInject(R.id.relative_4)
	private RelativeLayout relative4;
	@ViewInject(R.id.relative_5)
	private RelativeLayout relative5;
	@ViewInject(R.id.relative_30)
	private RelativeLayout relative30;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_setting);
		ViewUtils.inject(this);
		context = this;
		share.setVisibility(View.GONE);
		text_title.setText(getResources().getString(R.string.setting));
		relative0.setOnClickListener(listener);
		relative1.setOnClickListener(listener);
		relative2.setOnClickListener(listener);
		relative3.setOnClickListener(listener);
		relative4.setOnClickListener(listener);
		relative5.setOnClickListener(listener);
		relative30.setOnClickListener(listener);
		toggle1.setOnCheckedChangeListener(onCheckedChangeListener);
		toggle2.setOnCheckedChangeListener(onCheckedChangeListener);
		toggle3.setOnCheckedChangeListener(onCheckedChangeListener);
		// Defaults differ: floating is on unless saved otherwise, while notify and auto-install
		// start off.
		isFloating = PreferencesUtils.getBoolean(context, "isFloating", true);
		isNotify = PreferencesUtils.getBoolean(context, "isNotify", false);
		isAutoInstall = PreferencesUtils.getBoolean(context, "isAutoInstall", false);
		toggle1.setChecked(isFloating);
		toggle2.setChecked(isNotify);
		toggle3.setChecked(isAutoInstall);
		
		// The update badge reflects application.isUpdate only when the screen is created; the
		// relative_4 row reads the flag again on each click.
		if(application.isUpdate){
			image_update.setVisibility(View.VISIBLE);
		}
		
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.relative_0:
				SystemUtils.clearCache(context);
				toastSomething(getResources().getString(
						R.string.clear_cache_text), Toast.LENGTH_SHORT);
				break;
			case R.id.relative_1:
				openSettingWindow(getResources().getString(R.string.helper_text), "/member/faq.php");
				break;
			case R.id.relative_2:
				openSettingWindow(getResources().getString(R.string.vip_text), "/member/rank.php");
				break;
			case R.id.relative_3:
				openSettingWindow(getResources().getString(R.string.feedback_text), "/member/feedback.php?from=2&ts=");
				break;
			case R.id.relative_30:
				// Opens the market: details page only when at least one listed store package is
				// present; otherwise a toast says none is installed.
				if(checkMarketInstalled()){
					Uri uri = Uri.parse("market://details?id=" + getPackageName());
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(marketIntent);
				}else{
					toastSomething(getResources().getString(
							R.string.no_installed_text), Toast.LENGTH_SHORT);
				}
				break;
			case R.id.relative_4:
				if(application.isUpdate){
					// An unshown dialog is built here and handed with the context to
					// DialogUtils.showUpdateDialog.
					AlertDialog updateDialog = new AlertDialog.Builder(context).create();
					DialogUtils.showUpdateDialog(context,updateDialog);
				}else{
					toastSomething(
							getResources().getString(R.string.no_update), Toast.LENGTH_SHORT);
				}	
				break;
			case R.id.relative_5:
				skipPage(AboutActivity.class);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Linear scan that stops at the first installed package; with an empty markets array it
	 * returns false.
	 */
	protected boolean checkMarketInstalled() {

        boolean has = false;
        for (String market : markets) {
            if (SystemUtils.checkApkExist(context,market)){
                has = true;
                break;
            }
        }
        return has;
    }

    /**
     * Store package names checked in order. Only their presence matters; the VIEW intent does not
     * target any one of them.
     */
    private String[] markets = {
            "com.baidu.appsearch",// 百度
            "com.dragon.android.pandaspace",
            "com.qihoo.appstore",// 360
            "com.tencent.android.qqdownloader",// 应用宝
            "com.wandoujia.phoenix2",// 豌豆荚
    };

	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
			// Each toggle writes its own key. toggle3's write goes through application.service, so
			// ShellUtils.checkRootPermission runs off the UI thread.
			switch (buttonView.getId()) {
			case R.id.toggleButton1:
				PreferencesUtils.putBoolean(context, "isFloating", isChecked);
				break;
			case R.id.toggleButton2:
				PreferencesUtils.putBoolean(context, "isNotify", isChecked);
				break;
			case R.id.toggleButton3:
				application.service.execute(new Runnable() {
					@Override
					public void run() {
						// The root check runs only while isRoot is false, so a positive result is
						// not checked again; each result is stored under is_root.
						if(!isRoot){
							isRoot = ShellUtils.checkRootPermission();
							PreferencesUtils.putBoolean(context, "is_root", isRoot);
						}
						// isAutoInstall is saved whatever the root result, and only after the
						// check finishes, so the write can happen after the screen has closed.
						PreferencesUtils.putBoolean(context, "isAutoInstall", isChecked);
					}
				});
				break;
			}
		}
	};

	@OnClick(R.id.close)
	public void close(View v) {
		this.finish();
	}

	/**
	 * item_url is a path relative to the site, e.g. /member/faq.php. The abc extra is passed
	 * unchanged to NewsActivity.
	 */
	public void openSettingWindow(String item_name, String item_url) {
		Intent intent = new Intent(SettingActivity.this, NewsActivity.class);
		intent.putExtra("M_TITLE", item_name);
		intent.putExtra("M_URL", item_url);
		intent.putExtra("abc", "abc");
		startActivity(intent);
		this.overridePendingTransition(R.anim.in_from_right,
				R.anim.out_to_left);
	}

	@OnClick(R.id.back)
	public void back(View v) {
		this.finish();
	}

	/**
	 * Only delegates, so the back key keeps the base class behaviour.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}
	
}
