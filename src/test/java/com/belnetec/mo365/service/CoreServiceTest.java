/*
 * Drives CoreService under Robolectric against the fake portal backend, with five games installed
 * and the app's own package reported as the top task. setUp sends the update_game request itself
 * and waits for the log that counts 5 installed games, so every test starts with the game list
 * loaded; inFront then swaps the single running task to put a game or the launcher in front. Tests
 * either let the service's own timer run or call handleMessage directly, 360 times per claim, and
 * read results from the backend's recorded claims and the xUtils log tag. The controller field is
 * shared with tearDown, which destroys the service and removes both float windows.
 */
package com.belnetec.mo365.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import backend.PortalBackend;

import com.belnetec.mo365.Host;
import com.belnetec.mo365.R;
import com.belnetec.mo365.base.MyApplication;
import com.belnetec.mo365.callback.TotalGamesCallBack;
import com.belnetec.mo365.download.DownloadService;
import com.belnetec.mo365.floatwindow.FloatWindowBigView2;
import com.belnetec.mo365.floatwindow.FloatWindowSmallView;
import com.belnetec.mo365.floatwindow.MyWindowManager;
import com.belnetec.mo365.utils.PreferencesUtils;
import com.lidroid.xutils.http.client.HttpRequest;
import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {

	/**
	 * Cast to MyApplication so the tests can read fields the service writes, such as gameId.
	 */
	private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
	/**
	 * Set by start() or by a test that builds the service itself; it stays null when a test builds
	 * none, which tearDown checks.
	 */
	private ServiceController<CoreService> controller;
	private PortalBackend backend;

	@Before
	public void setUp() throws Exception {
		Host.device();
		// Kept so tests can compare the backend's recorded claims before and after a run.
		backend = Host.backend();
		// the games of the backend's list installed on the device, as the start finds them
		for (String pname : Arrays.asList("com.example.game.parkour", "com.example.game.sanguo", "com.example.game.xiaochu", "com.example.game.racing", "com.example.game.xianxia")) {
			Host.install(pname, "1.0");
		}
		// The wait on the count log below ties this request to the five installs, so no test
		// starts the service before the game list is known.
		app.httpUtils.send(HttpRequest.HttpMethod.POST, "http://m.gamesite.example/game/post.php?action=update_game", new TotalGamesCallBack(app, null));
		Host.waitFor(() -> logs("====本手机已安装游戏数量:5") == 1);
		// The app itself is in front at first, so no game is showing until a test calls inFront
		// with a game package.
		inFront(app.getPackageName());
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.destroy();
		}
		// Windows are removed through MyWindowManager as well, so a window left by one test is
		// never counted by windows() in the next.
		MyWindowManager.removeSmallWindow(app);
		MyWindowManager.removeBigWindow2(app);
	}

	/**
	 * Replaces the shadow ActivityManager's task list with one task whose top activity is pname's
	 * MainActivity. For example, inFront("com.example.game.sanguo") is what makes the tests expect
	 * gameId 102.
	 */
	private void inFront(String pname) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pname, pname + ".MainActivity");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
	}

	/**
	 * Views added through the window manager, in the shadow's order; index 0 is the only float
	 * window these tests ever hold.
	 */
	private List<View> windows() {
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		return wm.getViews();
	}

	private CoreService start() {
		// One start command with flags 0 and startId 1; the controller is kept so tearDown can
		// destroy it and a test can send a second command.
		controller = Robolectric.buildService(CoreService.class).create().startCommand(0, 1);
		return controller.get();
	}

	@Test
	public void theFloatWindowFollowsTheGameInFront() {
		start();
		inFront("com.example.game.sanguo");
		Host.waitFor(() -> MyWindowManager.isWindowShowing());
		// sanguo maps to id 102 in the backend's list, and the small window is the one shown
		// first.
		assertEquals("102", app.gameId);
		assertTrue(windows().get(0) instanceof FloatWindowSmallView);
		// Showing the game also stores its last-played time for id 102, which must fall within the
		// last 10 seconds.
		long lastTime = Long.parseLong(DownloadService.getLocalGameManager(app).getLastTime("102"));
		assertTrue(System.currentTimeMillis() - lastTime < 10000);

		// a tap: finger down and up at one place
		windows().get(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 300, 0));
		// Up 90 ms later and 1 pixel to the right still counts as a tap here, so the small view is
		// replaced by the big one.
		windows().get(0).dispatchTouchEvent(MotionEvent.obtain(0, 90, MotionEvent.ACTION_UP, 21, 300, 0));
		FloatWindowBigView2 big = (FloatWindowBigView2) windows().get(0);
		// The big view takes the small one's place rather than being added beside it.
		assertEquals(1, windows().size());
		assertEquals("http://m.gameportal.example/article/topic.php?bottom=hide&from=2&gid=102", shadowOf((WebView) big.findViewById(R.id.webview2)).getLastLoadedUrl());
		// Closing the big view brings the small one back.
		big.findViewById(R.id.close2).performClick();
		assertTrue(windows().get(0) instanceof FloatWindowSmallView);

		// With the launcher in front no game is showing, so the service must take the window away.
		inFront("com.android.launcher");
		Host.waitFor(() -> !MyWindowManager.isWindowShowing());
		assertTrue(windows().isEmpty());
	}

	private void login(String userId) {
		// Uses the same preference keys the app reads; claims carry this user id.
		PreferencesUtils.putBoolean(app, "is_login", true);
		PreferencesUtils.putString(app, "user_id", userId);
	}

	/** 360 ticks of the timer in a game (3 minutes), then the claim's answer from the backend. */
	private PortalBackend.Claim playThreeMinutes(CoreService service) {
		// Counts are taken first so the waits and asserts below see only this run.
		int before = backend.claims().size();
		long answered = logs("====M币奖励已经关闭");
		// Each call is one timer tick; at 500 ms a tick, as the timer test's comment gives, 360
		// ticks make the 3 minutes.
		for (int i = 0; i < 360; i++) {
			service.handleMessage(Message.obtain());
		}
		// Waits for one more answer log, then requires exactly one new claim at the backend and
		// returns it.
		Host.waitFor(() -> logs("====M币奖励已经关闭") > answered);
		assertEquals(before + 1, backend.claims().size());
		return backend.claims().get(before);
	}

	/** 360 ticks of the timer in a game, then the claim's failure. */
	private void failToClaim(CoreService service) {
		// A failed claim writes no answer log, so progress is seen by the count of lines starting
		// with the failure text instead.
		long failed = failures();
		for (int i = 0; i < 360; i++) {
			service.handleMessage(Message.obtain());
		}
		Host.waitFor(() -> failures() > failed);
	}

	private static long failures() {
		return ShadowLog.getLogsForTag("xUtils").stream().filter(l -> l.msg.startsWith("M币领取失败")).count();
	}

	/**
	 * ShadowLog keeps every xUtils line since the test began; failures matches a prefix, logs the
	 * whole message.
	 */
	private static long logs(String msg) {
		return ShadowLog.getLogsForTag("xUtils").stream().filter(l -> msg.equals(l.msg)).count();
	}

	@Test
	public void threeMinutesInAGameClaimTheReward() {
		CoreService service = start();
		inFront("com.example.game.parkour");
		Host.waitFor(() -> "101".equals(app.gameId));
		// No reward-open log may appear before a user logs in.
		assertEquals(0, logs("====M币奖励已经开启"));
		login("10001");
		PortalBackend.Claim claim = playThreeMinutes(service);
		assertEquals("10001", claim.userId());
		assertEquals("101", claim.gid());
		// yjid is expected to be the same device id the login test sees posted as phoneid.
		assertEquals("860000000000001", claim.yjid());
		assertEquals("1", claim.answer());
		assertEquals(1, logs("====M币领取成功"));
	}

	@Test
	public void everyClaimAnswerIsLoggedAndStartsANewCount() {
		// Only create, no start command: the test drives every tick itself.
		controller = Robolectric.buildService(CoreService.class).create();
		CoreService service = controller.get();
		// Each row: user id, package in front, the backend's answer code and the log line that
		// answer must write; 99999 is a user the backend does not know.
		String[][] cases = {
				{"10002", "com.example.game.xianxia", "1", "====M币领取成功"},
				{"10001", "com.example.game.sanguo", "0", "====你已领取过该游戏的M币"},
				{"10001", "com.example.game.xiaochu", "-1", "====此游戏试玩无M币"},
				{"10001", "com.example.game.racing", "-2", "====您没有从本应用中下载此游戏"},
				{"99999", "com.example.game.parkour", "-3", "====此用户不存在!"}};
		for (String[] c : cases) {
			login(c[0]);
			inFront(c[1]);
			// Asked directly, since no timer task runs here.
			assertTrue(service.is_open_game());
			// a count left over from the last answer would miss 360 and post nothing
			PortalBackend.Claim claim = playThreeMinutes(service);
			assertEquals(c[0] + "/" + app.gameId + "/" + c[2], claim.userId() + "/" + claim.gid() + "/" + claim.answer());
			// Each answer's line appears exactly once over the loop, so every row reached its own
			// branch.
			assertEquals(1, logs(c[3]));
		}
	}

	@Test
	public void aFailedOrUnreadableClaimStartsANewCount() throws Exception {
		controller = Robolectric.buildService(CoreService.class).create();
		CoreService service = controller.get();
		login("10001");
		inFront("com.example.game.xiaochu"); // no coins: the backend's answer changes nothing
		assertTrue(service.is_open_game());
		// First failure: no network at all.
		Host.offline();
		failToClaim(service);
		// Second failure: a server answers with HTML that cannot be read as an answer.
		HttpServer server = Host.answering("<html><body>服务器繁忙</body></html>");
		try {
			failToClaim(service);
		} finally {
			// Stopped in finally so the server is gone even when the wait fails.
			server.stop(0);
		}
		// Back to the normal backend; the third run must still post after 360 ticks, which needs
		// both failures to have restarted the count.
		Host.backend();
		assertEquals("-1", playThreeMinutes(service).answer());
	}

	@Test
	public void aSecondStartAddsNoSecondTimerTask() throws Exception {
		login("10001");
		// Login and a game in front come before start, so every tick from the first writes the
		// open log line.
		inFront("com.example.game.parkour");
		start();
		controller.startCommand(0, 2);
		Thread.sleep(1200);
		// one task ticks at 0, 500 and 1000 ms, two tick twice as often
		long ticks = logs("====M币奖励已经开启");
		// One task gives about 3 ticks in 1200 ms; 2 and 4 allow for timing, while two tasks would
		// give about 6.
		assertTrue(String.valueOf(ticks), ticks >= 2 && ticks <= 4);
	}

	@Test
	public void noWindowWithTheSwitchOffOrNoGameInFront() throws Exception {
		login("10001");
		// An empty task list means nothing is in front when the service starts.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
		start();
		Thread.sleep(1200);
		Host.waitFor(() -> true);
		assertEquals(null, app.gameId);
		assertEquals(0, logs("====M币奖励已经开启"));

		// With isFloating off the service still finds the game and ticks, at least three open
		// logs, but shows no window.
		PreferencesUtils.putBoolean(app, "isFloating", false);
		inFront("com.example.game.sanguo");
		Host.waitFor(() -> logs("====M币奖励已经开启") >= 3);
		assertEquals("102", app.gameId);
		assertFalse(MyWindowManager.isWindowShowing());
		assertTrue(windows().isEmpty());
	}
}
