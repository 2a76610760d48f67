/*
 * Shows a waiting-login screen whose button opens LoginActivity and closes this screen, while the
 * back button or back key only closes it; every exit plays the same slide-out-right transition.
 */
package com.belnetec.mo365.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.belnetec.mo365.R;

import com.belnetec.mo365.base.MyBaseActivity;
import com.belnetec.mo365.setting.LoginActivity;

public class WaitingLogin extends MyBaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_waiting_login);
	}

	public void OnWaitingLoginClick(View view) {
		// Finishing right after starting the login screen keeps this screen off the back stack, so
		// leaving login returns to the caller.
		skipPage(LoginActivity.class);
		finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}

	public void goBackLogin(View view) {
		finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held back key is handled, and returning true consumes it.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
