/*
 * Splash screen that counts launches in preferences. After 900 ms it opens the welcome screen on
 * the very first launch and the main screen on every later one.
 */
package momo.android.main.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.belnetec.mo365.R;

import momo.android.base.BaseActivity;
import momo.android.common.activity.WelcomActivity;
import momo.android.utils.PreferencesUtils;

public class LauncherActivity extends BaseActivity {

	private Context context;

	private Handler handler = new Handler();

	public int launcherCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_logo);
		context = this;
		launcherCount = PreferencesUtils.getInt(context, "launcherCount", 0);
		// For example, a fresh install reads 0 and stores 1, so WelcomActivity opens; the next
		// launch stores 2 and goes to MainActivity.
		launcherCount++;
		PreferencesUtils.putInt(context, "launcherCount", launcherCount);
		handler.postDelayed(loadLogo, 900);
	}

	private Runnable loadLogo = new Runnable() {
		@Override
		public void run() {
			if(launcherCount==1){
				// Finishing first keeps the splash off the back stack.
				finish();
				startActivity(new Intent(context, WelcomActivity.class));
			}else{
				finish();
				startActivity(new Intent(context, MainActivity.class));
			}
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	};

}
