/*
 * Checks LauncherActivity's start sequence and its background sync of installed games. The splash
 * time and the ad time pass on the main looper's clock through pass(). The ad image itself arrives
 * over the network, so the tests wait in real time until the activity's isLoadFinish field is set.
 * The next screen is read from the application's started activities. The sync results are read
 * back from the app's xUtils database through rows() and from the file at ABS_APP_INFO_PATH.
 * Host.backend() or Host.offline() picks whether the backend replacement answers.
 */
package com.belnetec.mo365.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.belnetec.mo365.Host;
import com.belnetec.mo365.R;
import com.belnetec.mo365.base.MyApplication;
import com.belnetec.mo365.bean.ContentValue;
import com.belnetec.mo365.mygame.InstalledGameInfo;
import com.belnetec.mo365.mygame.UpdateGameInfo;
import com.belnetec.mo365.utils.FileUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * ContentValue is implemented only for its constants, such as ABS_APP_INFO_PATH.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest implements ContentValue {

	private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Host.device();
	}

	private static void pass(long ms) {
		// This advances only the main looper's clock and runs what falls due. Network work on
		// other threads is not waited for.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static LauncherActivity launch() {
		return Robolectric.buildActivity(LauncherActivity.class).setup().get();
	}

	/** Launches, lets the ad image arrive, then the splash (1.5 s) and the ad (3 s) pass. */
	private Intent launchWithAd() {
		final LauncherActivity launcher = launch();
		Host.waitFor(() -> ReflectionHelpers.<Boolean>getField(launcher, "isLoadFinish"));
		// 5000 ms covers the 1.5 s splash and the 3 s ad, with 0.5 s to spare.
		pass(5000);
		return shadowOf(app).getNextStartedActivity();
	}

	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
	}

	private <T> List<T> rows(Class<T> type) {
		try {
			return app.dbUtils.findAll(Selector.from(type));
		} catch (Exception e) {
			// The database call throws a checked exception, which is turned into a failure so
			// rows() can be used inside waitFor lambdas.
			throw new AssertionError(e);
		}
	}

	private List<String> storedIds() {
		List<String> ids = new ArrayList<String>();
		for (InstalledGameInfo row : rows(InstalledGameInfo.class)) {
			ids.add(row.getId());
		}
		return ids;
	}

	@Test
	public void theFirstLaunchLeadsThroughTheGuideToMainALaterOneToMain() throws Exception {
		Host.backend();
		Intent next = launchWithAd();
		assertEquals(WelcomActivity.class.getName(), next.getComponent().getClassName());
		WelcomActivity welcome = Robolectric.buildActivity(WelcomActivity.class, next).setup().get();
		ViewFlipper pages = (ViewFlipper) welcome.findViewById(R.id.vp);
		for (int i = 0; i < 4; i++) {
			// After four taps the guide must show child index 3.
			tap(welcome.getWindow().getDecorView());
		}
		assertEquals(3, pages.getDisplayedChild());
		welcome.findViewById(R.id.btn_ok).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(welcome.isFinishing());

		// The guide has been seen, so the second launch goes straight to MainActivity.
		assertEquals(MainActivity.class.getName(), launchWithAd().getComponent().getClassName());
	}

	@Test
	public void tappingTheAdOpensItsGamePage() throws Exception {
		Host.backend();
		final LauncherActivity launcher = launch();
		Host.waitFor(() -> ReflectionHelpers.<Boolean>getField(launcher, "isLoadFinish"));
		// After the 1.5 s splash the ad dialog is up. Its content view's first child holds the
		// tappable image.
		pass(1500);
		Dialog ad = ShadowDialog.getLatestDialog();
		assertTrue(ad.isShowing());
		ViewGroup layout = (ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
		layout.getChildAt(0).performClick();

		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(GameDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("三国战纪 新服火爆开启", detail.getStringExtra("M_TITLE"));
		assertEquals("/games/20140520.html", detail.getStringExtra("M_URL"));
		assertTrue(launcher.isFinishing());
		// The splash timer must not start another screen once the ad was tapped and the launcher
		// finished.
		pass(5000);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void withoutTheAdConfigTheNextScreenFollowsTheSplashOnce() {
		Host.offline();
		launch();
		// The config request fails in real time on another thread, so the test waits 1 s of
		// wall-clock time before advancing the splash clock.
		final long settled = System.currentTimeMillis() + 1000;
		Host.waitFor(() -> System.currentTimeMillis() > settled);
		pass(1500);
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(WelcomActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		pass(5000);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void theSyncStoresTheListedInstalledGamesAndTheirUpdates() throws Exception {
		Host.backend();
		Host.install("com.example.game.sanguo", "2.0.1");
		Host.install("com.example.game.parkour", "1.2.0");
		Host.install("com.example.notlisted", "1.0");
		launch();
		// The update row and the saved list file are written asynchronously, so the test waits for
		// both.
		Host.waitFor(() -> rows(UpdateGameInfo.class).size() == 1 && new File(ABS_APP_INFO_PATH).exists());
		// The package not in the backend's list is not stored. The game installed at 1.2.0 (id
		// 101) is the one with a newer version, 1.3.0.
		assertEquals(List.of("101", "102"), storedIds());
		List<UpdateGameInfo> updates = rows(UpdateGameInfo.class);
		assertEquals(1, updates.size());
		assertEquals("101", updates.get(0).getGameId());
		assertEquals("1.2.0", updates.get(0).getCur_ver());
		assertEquals("1.3.0", updates.get(0).getVersion());
		Host.waitFor(() -> String.valueOf(FileUtils.readToText(ABS_APP_INFO_PATH)).contains("com.example.game.buyu"));
	}

	@Test
	public void offlineTheSavedListElseTheAssetIsUsed() throws Exception {
		Host.offline();
		Host.install("com.example.game.sanguo", "2.0.1");
		File saved = new File(ABS_APP_INFO_PATH);
		saved.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(saved);
		// The saved list maps the installed package to id 7, and offline that id is what gets
		// stored.
		writer.write("[{\"id\":\"7\",\"gname\":\"g\",\"pname\":\"com.example.game.sanguo\",\"version\":\"1\"}]");
		writer.close();
		launch();
		Host.waitFor(() -> !storedIds().isEmpty());
		assertEquals(List.of("7"), storedIds());

		saved.delete();
		// With the saved file deleted, the next offline launch falls back to the list shipped with
		// the app, whose rows include id 102.
		launch();
		Host.waitFor(() -> storedIds().size() == 2);
		assertTrue(storedIds().contains("102"));
	}
}
