/*
 * Fills and shows a caller-supplied dialog with a title, a message and OK/cancel buttons after
 * offsetting its window vertically; both buttons get the caller's single listener, which must tell
 * them apart and dismiss the dialog itself.
 */
package momo.android.utils;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.belnetec.mo365.R;

import momo.android.main.activity.MainApplication;

public class DialogUtils {
	
	public static void showMyDialog(Dialog dialog,String title,String message,View.OnClickListener onClickListener){
		Window win = dialog.getWindow();
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		// The y offset is minus a tenth of SCREEN_HEIGHT: for a height of 1920, y is -192.
		params.y = -((MainApplication.getInstance().SCREEN_HEIGHT/10));
		win.setAttributes(params);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		TextView text_title = (TextView) win.findViewById(R.id.text_title_msg);
		text_title.setText(title);
		TextView text_message = (TextView) win.findViewById(R.id.text_message_1);
		text_message.setText(message);
		Button ok = (Button) win.findViewById(R.id.btn_ok);  
		Button cancel = (Button) win.findViewById(R.id.btn_cancel);  
	       
		cancel.setOnClickListener(onClickListener);
		ok.setOnClickListener(onClickListener);
	}
}
