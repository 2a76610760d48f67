/*
 * Builds the settings screen: row clicks open help pages in NewsActivity, the store listing, the
 * about screen, the update dialog or a cache purge, and three toggles write their state straight
 * to preferences. Toggle states come from preferences in onCreate, and both the update badge and
 * the update dialog depend on application.isUpdated2. The update path runs downloadUpdate, then
 * onClickListener2 starts a download of application.update_url, and ajaxCallBack installs the file
 * only if isSignedLikeThisApp accepts it. Cache clearing deletes cache-dir entries, drops two
 * WebView databases and shows a dialog that onClickListener cancels.
 */
package momo.android.setting.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belnetec.mo365.R;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import momo.android.base.BaseActivity;
import momo.android.bean.Constant;
import momo.android.common.activity.NewsActivity;
import momo.android.download.DownloadUtils;
import momo.android.utils.PreferencesUtils;
import momo.android.utils.ShellUtils;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;

public class SettingActivity extends BaseActivity {

	/**
	 * Each row id must have a case in listener's switch; a row without one does nothing on click.
	 */
	@ViewInject(id = R.id.relative_0)
	private RelativeLayout relative0;
	@ViewInject(id = R.id.relative_1)
	private RelativeLayout relative1;
	@ViewInject(id = R.id.relative_2)
	private RelativeLayout relative2;
	@ViewInject(id = R.id.relative_3)
	private RelativeLayout relative3;
	@ViewInject(id = R.id.relative_4)
	private RelativeLayout relative4;
	@ViewInject(id = R.id.relative_5)
	private RelativeLayout relative5;
	@ViewInject(id = R.id.relative_30)
	private RelativeLayout relative30;
	@ViewInject(id = R.id.toggleButton1)
	private ToggleButton toggle1;
	@ViewInject(id = R.id.toggleButton2)
	private ToggleButton toggle2;
	@ViewInject(id = R.id.toggleButton3)
	private ToggleButton toggle3;
	@ViewInject(id = R.id.image_update)
	private ImageView image_update;
	
	/**
	 * alertDialog is the cache-cleared notice closed by onClickListener; update_dialog is rebuilt
	 * on every downloadUpdate call and dismissed by either of its buttons.
	 */
	private AlertDialog alertDialog, update_dialog;
	private Context context;
	/**
	 * Read only in onCreate to set the toggles; later toggle changes go to preferences, not back
	 * into these fields.
	 */
	private boolean isFloating, isNotify, isAutoInstall;
	private String path;
	private long time;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_setting);
		context = this;
		
		// Listeners are attached before the setChecked calls below, so a stored true value flips
		// the toggle and fires onCheckedChangeListener, e.g. isFloating true rewrites the same
		// preference and, for toggle3, starts the root probe on application.service.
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
		
		// With nothing stored, floating is on and notify and auto-install are off.
		isFloating = PreferencesUtils.getBoolean(context, "isFloating",true);
		isNotify = PreferencesUtils.getBoolean(context, "isNotify",false);
		isAutoInstall = PreferencesUtils.getBoolean(context, "isAutoInstall",false);
		
		toggle1.setChecked(isFloating);
		toggle2.setChecked(isNotify);
		toggle3.setChecked(isAutoInstall);
		
		if(application.isUpdated2){
			image_update.setVisibility(View.VISIBLE);
		}
		
	}
	
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.relative_1:
				// Paths are relative; NewsActivity receives them unchanged as the url extra.
				openSettingWindow("常见问题", "/member/faq.php");
				break;
			case R.id.relative_2:
				openSettingWindow("会员等级", "/member/rank.php"); 
				break;
			case R.id.relative_3:
				// ts appends the current time in milliseconds, so each opening requests a distinct
				// URL.
				openSettingWindow("意见反馈", "/member/feedback.php?from=2&ts="+System.currentTimeMillis());
				break;
			case R.id.relative_30:
				// Opens this app's own listing through the market scheme; when no app handles that
				// URI, startActivity throws ActivityNotFoundException and the empty catch swallows
				// it.
				try {
					Uri uri = Uri.parse("market://details?id="
							+ getPackageName());
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(it);
				} catch (Exception e) {
				}
				break;
			case R.id.relative_4:
				downloadUpdate();
				break;
			case R.id.relative_5:
				skipPage(AboutActivity.class);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				break;
			case R.id.relative_0:
				clearCache();
				break;
			}
		}
	};
	
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.toggleButton1:
				// Unchecking stops the floating-window service at once; checking only stores the
				// flag and starts nothing here.
				if(!isChecked){
					stopService(application.floatWindow);
				}
				PreferencesUtils.putBoolean(context, "isFloating", isChecked);
				break;
			case R.id.toggleButton2:
				PreferencesUtils.putBoolean(context, "isNotify", isChecked);
				break;
			case R.id.toggleButton3:
				// Copied into a final local so the Runnable below can read it.
				final boolean b=isChecked;

				// Runs on application.service rather than the UI thread; isRoot is probed only
				// while still false, so once true it is never rechecked, and the preference is
				// written after the probe finishes.
				application.service.execute(new Runnable() {
					@Override
					public void run() {
						if(!application.isRoot){
							application.isRoot=ShellUtils.checkRootPermission();
						}
						PreferencesUtils.putBoolean(context, "isAutoInstall",b);
					}
				});
				break;
			}
		}
	};
	
	private View.OnClickListener onClickListener2 = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(view.getId()==R.id.btn_0){
				update_dialog.dismiss();
			}
			if(view.getId()==R.id.btn_2){
				update_dialog.dismiss();
				// File name is the part of update_url after its last slash, e.g. x/y/app.apk gives
				// app.apk appended to DOWNLOAD_PATH; with no slash lastIndexOf returns -1 and the
				// whole URL is used.
				String path = application.DOWNLOAD_PATH
						+ application.update_url.substring(
								application.update_url.lastIndexOf("/") + 1,
								application.update_url.length());
				application.finalHttp.download(application.update_url, path,
						ajaxCallBack);
				toastSomething("开始下载...");
			}
		}
	};
	
	private AjaxCallBack<File> ajaxCallBack = new AjaxCallBack<File>() {
		@Override
		public void onSuccess(File t) {
			// The downloaded file is installed only if it passes isSignedLikeThisApp; otherwise it
			// is deleted and a failure toast is shown.
			if (!isSignedLikeThisApp(t.getAbsolutePath())) {
				t.delete();
				toastSomething("下载失败");
				return;
			}
			DownloadUtils.install(context, t.getAbsolutePath());
		}
	};

	/**
	 * True only when the archive parses, declares this app's package name, carries at least one
	 * signature, and its signature array equals the installed app's element by element in the same
	 * order; any exception counts as false.
	 */
	private boolean isSignedLikeThisApp(String apkPath) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if (archive == null || !getPackageName().equals(archive.packageName)
					|| archive.signatures == null || archive.signatures.length == 0) {
				return false;
			}
			PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * With no pending update it only shows a toast. setContentView follows show() because the
	 * dialog builds its own content when first shown, which would replace a layout set earlier;
	 * touches outside the dialog do not close it.
	 */
	public void downloadUpdate() {
		if (application.isUpdated2) {
			update_dialog = new AlertDialog.Builder(context).create();
			update_dialog.setCanceledOnTouchOutside(false);
			update_dialog.show();
			Window window = update_dialog.getWindow();
			window.setContentView(R.layout.layout_dialog_2);
			window.setBackgroundDrawableResource(R.color.white);
			TextView textView=(TextView) window.findViewById(R.id.text_message_1);
			textView.setText(application.update_text);
			Button btn_0=(Button) window.findViewById(R.id.btn_0);
			Button btn_2=(Button) window.findViewById(R.id.btn_2);
			btn_0.setOnClickListener(onClickListener2);
			btn_2.setOnClickListener(onClickListener2);
		} else {
			toastSomething("没有可用更新");
		}
	}

	/**
	 * Sets Constant.isNotShare and Constant.isNotDown before launching; nothing here resets them
	 * afterwards.
	 */
	public void openSettingWindow(String title, String url) {
		Constant.isNotShare = true;
		Constant.isNotDown = true; 
		Intent newsIntent = new Intent(this, NewsActivity.class);
		newsIntent.putExtra("title", title);
		newsIntent.putExtra("url", url);
		startActivity(newsIntent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	/**
	 * Takes a View so it can serve as a click handler; closes with the slide animations reversed
	 * from those used when opening pages.
	 */
	public void goBackSetting(View view) {
		finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyDown = false;
		// Only the first back event is consumed; repeats and all other keys go to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			isKeyDown = true;
		} else {
			isKeyDown = super.onKeyDown(keyCode, event);
		}
		return isKeyDown;
	}
	
	/**
	 * Passes the current time as the cutoff, so every cache entry last modified before now is
	 * deleted; an IOException is only logged, and the database deletes and dialog still follow.
	 */
	public void clearCache(){
		try {
			clearCacheFolder(context.getCacheDir(), System.currentTimeMillis());
		} catch (IOException e) {
			e.printStackTrace();
		}
		context.deleteDatabase("webview.db");
		context.deleteDatabase("webviewCache.db");
		
		alertDialog = new AlertDialog.Builder(context)
				.setMessage("清除成功")
				.setNegativeButton("确定", onClickListener)
				.create();
		alertDialog.show();
	}
	
	/**
	 * Recurses into a subdirectory before trying to delete it, so it is emptied first; File.delete
	 * fails on a non-empty directory, leaving it uncounted. numDays is compared with lastModified,
	 * so it is a millisecond timestamp. Returns the number of deleted entries, which clearCache
	 * ignores.
	 */
	private int clearCacheFolder(File dir, long numDays) throws IOException {
		int deletedFiles = 0;
		if (dir!= null && dir.isDirectory()) {
			for (File child : dir.listFiles()) {
				if (child.isDirectory()) {
					deletedFiles += clearCacheFolder(child, numDays);
				}
				if (child.lastModified() < numDays) {
					if (child.delete()) {
						deletedFiles++;
					}
				}
			}
		}
		return deletedFiles;
	}
	
	/**
	 * Closes the cache-cleared dialog when its only button is pressed.
	 */
	private DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (alertDialog != null) {
				alertDialog.cancel();
			}
		}
	};
	
}
