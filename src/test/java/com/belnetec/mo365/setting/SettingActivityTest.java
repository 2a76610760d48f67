/*
 * Checks each row of SettingActivity: cache clearing, the help, VIP and feedback pages, rating in
 * a store app, the update check, the about page and the three switches stored in the momogames
 * preferences. tap clicks a row by id and returns the next started activity, or null when the
 * click starts none, so one helper serves both rows that open pages and rows that only toast or
 * show a dialog.
 */
package com.belnetec.mo365.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belnetec.mo365.Host;
import com.belnetec.mo365.R;
import com.belnetec.mo365.activity.NewsActivity;
import com.belnetec.mo365.base.MyApplication;
import com.belnetec.mo365.callback.UpdateAppCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	private MyApplication app;

	@Before
	public void setUp() {
		Host.device();
		app = (MyApplication) RuntimeEnvironment.getApplication();
	}

	private SettingActivity open() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("momogames", 0);
	}

	private Intent tap(SettingActivity setting, int row) {
		setting.findViewById(row).performClick();
		return shadowOf(setting).getNextStartedActivity();
	}

	@Test
	public void clearingTheCacheDeletesItsFiles() throws Exception {
		File cached = new File(app.getCacheDir(), "page.html");
		assertTrue(cached.createNewFile());
		// Backdated by 60000 ms before the clear; the clear must still remove it.
		cached.setLastModified(System.currentTimeMillis() - 60000);
		tap(open(), R.id.relative_0);
		assertFalse(cached.exists());
		assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpVipAndFeedbackOpenTheirPages() {
		SettingActivity setting = open();
		// Expected title and URL path for each id below, in order; the feedback path ends in an
		// empty ts=, and every intent must also carry the abc extra.
		String[][] rows = {{"帮助中心", "/member/faq.php"}, {"VIP等级", "/member/rank.php"},
				{"意见反馈", "/member/feedback.php?from=2&ts="}};
		int[] ids = {R.id.relative_1, R.id.relative_2, R.id.relative_3};
		for (int i = 0; i < ids.length; i++) {
			Intent page = tap(setting, ids[i]);
			assertEquals(NewsActivity.class.getName(), page.getComponent().getClassName());
			assertEquals(rows[i][0], page.getStringExtra("M_TITLE"));
			assertEquals(rows[i][1], page.getStringExtra("M_URL"));
			assertTrue(page.hasExtra("abc"));
		}
	}

	@Test
	public void ratingNeedsAStoreApp() {
		SettingActivity setting = open();
		// With no store app the click starts nothing and toasts; installing one store package
		// makes the same row start a market VIEW intent for this app's package.
		assertEquals(null, tap(setting, R.id.relative_30));
		assertEquals("您的手机未安装应用市场", ShadowToast.getTextOfLatestToast());
		Host.install("com.wandoujia.phoenix2", null);
		Intent rate = tap(setting, R.id.relative_30);
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.belnetec.mo365", rate.getDataString());
	}

	@Test
	public void checkingForUpdatesShowsTheDialogOnlyWhenOneIsKnown() throws Exception {
		SettingActivity setting = open();
		// Before any update info the badge is hidden and the check only toasts that the version is
		// current.
		assertEquals(View.GONE, setting.findViewById(R.id.image_update).getVisibility());
		tap(setting, R.id.relative_4);
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());

		Host.backend();
		// The version info is requested directly; once isUpdate is set, a freshly opened screen
		// shows the badge and the check opens a dialog.
		app.httpUtils.send(HttpRequest.HttpMethod.GET, "http://update.gameportal.example/android/versioninfo.xml",
				new UpdateAppCallBack(app));
		Host.waitFor(() -> app.isUpdate);
		// A new screen is opened so the badge reflects isUpdate from creation.
		setting = open();
		assertEquals(View.VISIBLE, setting.findViewById(R.id.image_update).getVisibility());
		tap(setting, R.id.relative_4);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aboutShowsTheVersion() {
		Intent about = tap(open(), R.id.relative_5);
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		assertEquals("当前版本 : v2.1", ((TextView) activity.findViewById(R.id.current_version)).getText().toString());
	}

	@Test
	public void eachSwitchIsStoredAndShownAgain() {
		SettingActivity setting = open();
		((ToggleButton) setting.findViewById(R.id.toggleButton1)).performClick();
		((ToggleButton) setting.findViewById(R.id.toggleButton2)).performClick();
		((ToggleButton) setting.findViewById(R.id.toggleButton3)).performClick();
		// One click each turns floating off, notify on and auto-install on.
		assertFalse(prefs().getBoolean("isFloating", true));
		assertTrue(prefs().getBoolean("isNotify", false));
		// The auto-install key is written some time after the click, so the test waits for it;
		// that switch also stores is_root.
		Host.waitFor(() -> prefs().contains("isAutoInstall"));
		assertTrue(prefs().getBoolean("isAutoInstall", false));
		assertTrue(prefs().contains("is_root")); // whatever this host's su answers

		// A new screen must read the stored values back into the buttons.
		setting = open();
		assertFalse(((ToggleButton) setting.findViewById(R.id.toggleButton1)).isChecked());
		assertTrue(((ToggleButton) setting.findViewById(R.id.toggleButton2)).isChecked());
		assertTrue(((ToggleButton) setting.findViewById(R.id.toggleButton3)).isChecked());
	}
}
