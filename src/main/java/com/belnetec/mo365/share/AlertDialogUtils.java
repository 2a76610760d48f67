/*
 * Builds the share dialogs on the window of an AlertDialog: two grid pickers that pair a string
 * array with a row of icons and send taps to a caller's item listener, and an edit dialog for the
 * two weibo platforms. The grid pickers take a dialog the caller already created, so the caller
 * can dismiss it later; the edit dialog creates its own. Confirming the edit dialog writes the
 * edited text back into the passed ShareContent and then calls SharePlatformUtils to send it
 * directly.
 */
package com.belnetec.mo365.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.belnetec.mo365.R;
import com.belnetec.mo365.base.MyApplication;
import com.belnetec.mo365.bean.ShareContent;
import com.belnetec.mo365.setting.GridShareAdapter;

public class AlertDialogUtils {

	/**
	 * Shows the seven-entry picker; the icon order here (Sina Weibo, Tencent Weibo, QZone, QQ,
	 * WeChat friends, WeChat moments, other) matches positions 0 to 6 that ShareItemClickListener
	 * switches on, so reordering one means changing the other.
	 */
	public static void showShareDialog(final Context mAppContext,
			final AlertDialog alertDialog,
			AdapterView.OnItemClickListener onItemClickListener) {

		String[] listStr = mAppContext.getResources().getStringArray(R.array.msg_text);
		int[] imgeRes = new int[] { R.drawable.share_sina_weibo,
				R.drawable.share_tencent_weibo, R.drawable.share_qzone,
				R.drawable.share_qq, R.drawable.share_wechat_friends,
				R.drawable.share_wechat_moments, R.drawable.other };
		
		GridShareAdapter shareAdapter = new GridShareAdapter(mAppContext, listStr, imgeRes);
		// show() comes before setContentView, so the dialog has already built its own layout and
		// the custom layout then replaces it; the views below are looked up in that replaced
		// content.
		alertDialog.show();
		Window window = alertDialog.getWindow();
		window.setContentView(R.layout.layout_dialog_5);
		window.setBackgroundDrawableResource(R.color.white);
		
		GridView gridView = (GridView) window.findViewById(R.id.grid_share);
		Button cancel = (Button) window.findViewById(R.id.btn_cancel);
		
		gridView.setOnItemClickListener(onItemClickListener);
		gridView.setAdapter(shareAdapter);
		
		cancel.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();			
			}
		});	
	}
	
	
	/**
	 * Same picker with an extra leading entry, so every platform moves down one: eight icons
	 * matching positions 0 to 7 in ShareItemWithDynamicListener, where position 0 is the dynamic
	 * entry.
	 */
	public static void showShareDialogWithDynamic(final Context mAppContext,
			final AlertDialog alertDialog,
			AdapterView.OnItemClickListener onItemClickListener) {

		String[] listStr = mAppContext.getResources().getStringArray(R.array.msg_text_dynamic);
		int[] imgeRes = new int[] { R.drawable.share_dynamic, R.drawable.share_sina_weibo,
				R.drawable.share_tencent_weibo, R.drawable.share_qzone, 
				R.drawable.share_qq, R.drawable.share_wechat_friends,
				R.drawable.share_wechat_moments,R.drawable.other};
		
		GridShareAdapter shareAdapter = new GridShareAdapter(mAppContext, listStr, imgeRes);
		alertDialog.show();
		Window window = alertDialog.getWindow();
		window.setContentView(R.layout.layout_dialog_5);
		window.setBackgroundDrawableResource(R.color.white);
		
		GridView gridView = (GridView) window.findViewById(R.id.grid_share);
		Button cancel = (Button) window.findViewById(R.id.btn_cancel);
		
		gridView.setAdapter(shareAdapter);
		gridView.setOnItemClickListener(onItemClickListener);
		
		cancel.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();			
			}
		});	
	}

	/**
	 * Opens a fresh dialog prefilled with the share text and image for one weibo platform; handler
	 * is passed untouched to the direct share call, where it decides what happens after a
	 * completed share.
	 */
	public static void showShareDialogWithEdit(
			final Activity mAppContext, final ShareContent shareContent,
			final String platformName, final Handler handler) {
		final AlertDialog alertDialog = new AlertDialog.Builder(mAppContext).create();
		
		alertDialog.show();
		Window window = alertDialog.getWindow();
		// Lets the soft keyboard appear for the dialog's edit text
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setContentView(R.layout.layout_share_manager);
		window.setBackgroundDrawableResource(R.color.white);
		
		Button ok = (Button) window.findViewById(R.id.btn_share_ok);
		Button cancel = (Button) window.findViewById(R.id.btn_share_cancel);
		ImageView imageView = (ImageView) window.findViewById(R.id.image_share_content);	
		final EditText editText = (EditText) window.findViewById(R.id.share_et_1);
		
		// Appends a newline and puts the cursor after it, so typing continues on a new line below
		// the given text; for example, text of length 10 gives a selection at 11.
		editText.setText(shareContent.text + "\n");
		Editable ea = editText.getText();
		editText.setSelection(ea.length());
		MyApplication.getInstance().imageLoader.displayImage(shareContent.image_url, imageView);
		
		ok.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Dismisses the dialog and hides the keyboard through the activity's window token
				// before sharing, then copies the edited text into the passed ShareContent, so the
				// caller's instance sees the edit.
				alertDialog.dismiss();
				InputMethodManager imm = (InputMethodManager) mAppContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(mAppContext.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		        shareContent.text = editText.getText().toString();
		        
				// Only the two weibo names are handled; any other platformName closes the dialog
				// without sharing.
				if (platformName.equals(SinaWeibo.NAME)) {
					SharePlatformUtils.directShareToSinaWeibo(mAppContext, shareContent, handler);
				} else if (platformName.equals(TencentWeibo.NAME)) {
					SharePlatformUtils.directShareToTencentWeibo(mAppContext, shareContent, handler);
				}
			}
		});	
		
		cancel.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				InputMethodManager imm = (InputMethodManager) mAppContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(mAppContext.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		
	}

}
