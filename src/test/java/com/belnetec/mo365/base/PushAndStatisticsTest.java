/*
 * Robolectric checks of what the application reports to the push and statistics APIs. The first
 * test checks the JPush alias set when the app starts, which is "0" when signed out and the stored
 * user id when signed in. The second checks the StatService resume count kept for each activity
 * class, and that a screen's resume also reaches JPushInterface. The counters outlive a single
 * activity, so the second test records them first and compares the differences.
 */
package com.belnetec.mo365.base;

import static org.junit.Assert.assertEquals;

import com.baidu.mobstat.StatService;
import com.belnetec.mo365.Host;
import com.belnetec.mo365.mygame.ui.GameIndexActivity;
import com.belnetec.mo365.setting.AboutActivity;
import com.belnetec.mo365.utils.PreferencesUtils;

import cn.jpush.android.api.JPushInterface;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushAndStatisticsTest {

	/**
	 * The runner's application object, cast to the app's own class; the cast fails if the manifest
	 * names another class.
	 */
	private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

	@Test
	public void thePushAliasAtStartIsTheSignedInUserElseZero() {
		// the host started the app signed out
		assertEquals("0", JPushInterface.getAlias());

		// Sign-in is read from preferences, so onCreate is run again after they are stored to
		// register the alias again.
		PreferencesUtils.putBoolean(app, "is_login", true);
		PreferencesUtils.putString(app, "user_id", "10001");
		app.onCreate();
		assertEquals("10001", JPushInterface.getAlias());
	}

	@Test
	public void everyScreenCountsItsResumes() {
		Host.device();
		int aboutBefore = StatService.getResumeCount(AboutActivity.class);
		int groupBefore = StatService.getResumeCount(GameIndexActivity.class);
		ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
		// setup() resumes once and pause().resume() resumes once more, which gives the +2.
		about.pause().resume();
		assertEquals(aboutBefore + 2, StatService.getResumeCount(AboutActivity.class));

		// The index of the next JPush call. The first call after it, from the GameIndexActivity
		// start, must be onResume.
		int before = JPushInterface.getCalls().size();
		// Only one resume happens here, because the activity is paused after setup() and not
		// resumed again.
		Robolectric.buildActivity(GameIndexActivity.class).setup().pause();
		assertEquals(groupBefore + 1, StatService.getResumeCount(GameIndexActivity.class));
		List<String> calls = JPushInterface.getCalls();
		assertEquals("onResume", calls.get(before));
	}
}
