/*
 * Builds and shows the app's dialogs: a generic title and message prompt, two update-notice
 * dialogs and a loading dialog. showMyDialog expects the dialog to already carry a layout with
 * title, message, ok and cancel views. Both update dialogs replace the window content and fill a
 * message container from the application-wide version and updateText. One then submits a download
 * of updateUrl to the shared executor; the other installs an already downloaded package.
 * createLoadingDialog returns a dialog that is not shown, so the caller must call show().
 */
package com.belnetec.mo365.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnetec.mo365.R;
import com.belnetec.mo365.base.MyApplication;
import com.belnetec.mo365.bean.ContentValue;
import com.belnetec.mo365.download.DownloadTask;

/**
 * 一些对话框工具类
 */
public class DialogUtils implements ContentValue {
	/**
	 * 显示自定义提示对话框
	 */
	public static void showMyDialog(Dialog dialog, String title, String message,
			View.OnClickListener listener) {
		Window win = dialog.getWindow();
		WindowManager.LayoutParams lp = win.getAttributes();
		// Moves the window up from its gravity position by a tenth of the screen height; integer
		// division turns 1920 px into y = -192.
		lp.y = - MyApplication.getInstance().SCREEN_HEIGHT / 10 ;
		win.setAttributes(lp);
		dialog.setCanceledOnTouchOutside(true);
		// show() comes before the view lookups so the dialog's content view has been created and
		// findViewById can resolve the title, message and buttons.
		dialog.show();
		TextView text_title = (TextView) win
				.findViewById(R.id.text_title_msg);
		text_title.setText(title);
		TextView text_message = (TextView) win
				.findViewById(R.id.text_message_1);
		text_message.setText(message);
		Button ok = (Button) win.findViewById(R.id.btn_ok);
		Button cancel = (Button) win.findViewById(R.id.btn_cancel);
		// Both buttons get the same listener, so it must tell ok from cancel by the clicked view's
		// id.
		cancel.setOnClickListener(listener);
		ok.setOnClickListener(listener);
	}


	public static void showUpdateDialog(final Context context,
			final Dialog dialog) {
		final MyApplication application = MyApplication.getInstance();
		// A touch outside the dialog cannot close it, so the buttons are the intended way out.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		// 更改对话框样式
		Window window = dialog.getWindow();
		// Setting the content after show() replaces whatever layout the dialog was built with.
		window.setContentView(R.layout.layout_dialog_2);
		window.setBackgroundDrawableResource(R.color.white);

		LinearLayout linear_message_1 = (LinearLayout) window
				.findViewById(R.id.linear_message_1);
		// One params object is shared by every TextView added below.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		TextView word = new TextView(context);
		word.setLayoutParams(params);
		// The leading and trailing newlines put blank space around the version header.
		word.setText("\n摸摸手游帮V"+application.version+"版 更新说明:\n");
		linear_message_1.addView(word);

		// Each entry of updateText becomes its own line; the array must be non-null, and an empty
		// array leaves only the header.
		for (int i = 0; i < application.updateText.length; i++) {
			TextView word2 = new TextView(context);
			word2.setLayoutParams(params);
			word2.setText(application.updateText[i]);
			linear_message_1.addView(word2);
		}
		Button btn_0 = (Button) window.findViewById(R.id.btn_0);
		Button btn_2 = (Button) window.findViewById(R.id.btn_2);
		btn_0.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btn_2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The dialog is dismissed first, then a DownloadTask for updateUrl is queued on
				// the shared executor with the given type string as its third argument.
				MyApplication.getInstance().service.execute(new DownloadTask(
						context, application.updateUrl, "DOWN_TYPE_NO_WIFI"));
			}
		});
	}

	/**
	 * Works like showUpdateDialog but uses a different layout and adds a closing install question;
	 * target is the path of the already downloaded package that gets installed.
	 */
	public static void showUpdateDialogWIFI(final Context context,
			final Dialog dialog, final String target) {
		final MyApplication application = MyApplication.getInstance();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		// 更改对话框样式
		Window window = dialog.getWindow();
		window.setContentView(R.layout.layout_dialog_3);
		window.setBackgroundDrawableResource(R.color.white);

		LinearLayout linear_message_1 = (LinearLayout) window
				.findViewById(R.id.linear_message_1);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		TextView word = new TextView(context);
		word.setLayoutParams(params);
		word.setText("\n摸摸手游帮V"+application.version+"版 更新说明:\n");
		linear_message_1.addView(word);
		for (int i = 0; i < application.updateText.length; i++) {
			TextView word1 = new TextView(context);
			word1.setLayoutParams(params);
			word1.setText(application.updateText[i]);
			linear_message_1.addView(word1);
		}
		TextView word2 = new TextView(context);
		word2.setLayoutParams(params);
		word2.setText("\n应用安装包已为您下载完成.是否现在安装?");
		linear_message_1.addView(word2);
		Button btn_0 = (Button) window.findViewById(R.id.btn_0);
		Button btn_2 = (Button) window.findViewById(R.id.btn_2);
		btn_0.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btn_2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Installs straight from target; no download happens on this path.
				PackageUtils.installNormal(context, target);

			}
		});
	}

	/**
	 * Inflates the loading layout and starts its spinning animation before the dialog exists, then
	 * wraps the dialog_view container in a dialog that fills its window.
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {
		View v = LayoutInflater.from(context).inflate(
				R.layout.layout_dialog_1, null);

		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);

		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);

		Animation hyperspaceJumpAnimation = android.view.animation.AnimationUtils.loadAnimation(
				context, R.anim.loading_animation);

		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		tipTextView.setText(msg);

		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
		// Cancelable, so the back key can close the loading dialog even while work continues.
		loadingDialog.setCancelable(true);
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

		return loadingDialog;
	}

}
