/*
 * Robolectric tests of the whole game download flow. A page's JavaScript offer, followed by its
 * APK link, queues a download in DownloadService's DownloadManager. A finished download moves to
 * DownFinishedManager and the app database, and the app then installs it by intent or, when
 * is_root is set, by a shell command. The RootShell shadow stands in for ShellUtils.execCommand,
 * so root commands succeed and are recorded. The managers, the database and RootShell's list
 * outlive a single test, so setUp clears the commands, and several tests wait until nothing is
 * still running before they return.
 */
package com.belnetec.mo365.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnetec.mo365.Host;
import com.belnetec.mo365.R;
import com.belnetec.mo365.activity.GameDetailActivity;
import com.belnetec.mo365.activity.MainActivity;
import com.belnetec.mo365.base.MyApplication;
import com.belnetec.mo365.bean.ContentValue;
import com.belnetec.mo365.bean.NetWorkType;
import com.belnetec.mo365.download.ui.DownloadIndexActivity;
import com.belnetec.mo365.floatwindow.FloatView;
import com.belnetec.mo365.mygame.InstalledGameInfo;
import com.belnetec.mo365.utils.PreferencesUtils;
import com.belnetec.mo365.utils.ShellUtils;
import com.belnetec.mo365.utils.StringUtils;
import com.belnetec.mo365.view.PullToRefreshWebView;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.http.HttpHandler.State;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameDownloadTest.RootShell.class)
public class GameDownloadTest implements ContentValue {

	/** A rooted device: "su" commands succeed and are recorded. */
	@Implements(ShellUtils.class)
	public static class RootShell {
		/**
		 * Static, so it is cleared in setUp. It uses a copy-on-write list because commands come
		 * from download threads while the test thread reads the list.
		 */
		static final List<String> commands = new CopyOnWriteArrayList<String>();

		@Implementation
		protected static ShellUtils.CommandResult execCommand(String command, boolean isRoot) {
			commands.add(command);
			ShellUtils.CommandResult result = new ShellUtils.CommandResult();
			// A call made as root reports 0 and any other call reports 1; both come back with the
			// same success message.
			result.result = isRoot ? 0 : 1;
			result.successMsg = "Success";
			return result;
		}
	}

	/**
	 * Fields split on "|": name, icon, game id, size and page path. The id is the key used by both
	 * managers.
	 */
	private static final String OFFER = "三国战纪|http://img.gamestore.example/icon/2014/sanguo.png|102|45.2MB|/games/20140520.html";
	private static final String APK = "http://down.gamesite.example/apk/sanguo_2.0.1.apk";
	private static final String PNAME = "com.example.game.sanguo";
	private static final String PARKOUR = "天天跑酷|x.png|101|20MB|/games/20140418.html";
	private static final String PARKOUR_APK = "http://down.gamesite.example/apk/parkour_1.3.0.apk";
	private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Host.device();
		Host.backend();
		RootShell.commands.clear();
	}

	private DownloadManager downloads() {
		return DownloadService.getDownloadManager(app);
	}

	private DownFinishedManager finished() {
		return DownloadService.getDownFinishedManager(app);
	}

	private boolean started(String gameId) {
		return downloads().hasDownloadInfo(gameId) || finished().hasDownloadInfo(gameId);
	}

	private GameDetailActivity detail() {
		Intent intent = new Intent(app, GameDetailActivity.class).putExtra(M_TITLE, "三国战纪").putExtra(M_URL, "/games/20140520.html");
		return Robolectric.buildActivity(GameDetailActivity.class, intent).setup().get();
	}

	private static WebView web(Activity page, int id) {
		return ((PullToRefreshWebView) page.findViewById(id)).getRefreshableView();
	}

	/** What a game page does: tells the game, then opens the APK link (if any). */
	private static void offer(WebView web, String offer, String apk) throws Exception {
		Object js = shadowOf(web).getJavascriptInterface("android");
		// Called by reflection, because the interface object's class differs between MainActivity
		// and GameDetailActivity. Any object with getDownloadInfo(String) works.
		js.getClass().getMethod("getDownloadInfo", String.class).invoke(js, offer);
		if (apk != null) {
			// The same callback a WebView fires when the page opens a file link, with an APK MIME
			// type and a fixed length.
			shadowOf(web).getDownloadListener().onDownloadStart(apk, "", "", "application/vnd.android.package-archive", 611);
		}
	}

	private static byte[] apkBytes() throws Exception {
		// Reads the APK straight from the backend, so the downloaded file can be compared with it
		// byte for byte.
		try (InputStream in = new URL(APK).openStream()) {
			return in.readAllBytes();
		}
	}

	/** Runs the main looper's tasks one at a time until the condition holds. */
	private static void stepUntil(BooleanSupplier condition) throws InterruptedException {
		// Ten seconds in all, after which assertTrue fails the test.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Results come from background threads, so an idle looper only means "not yet".
			// Running one task at a time lets a test stop between a progress report and the
			// success that follows it.
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(5);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity page, int id) {
		// Searches the window's decor view, so views in any part of the window are found.
		return text(page.getWindow().getDecorView(), id);
	}

	private void assertInstallerFor(String target) {
		// Takes the next start from the application's queue, so tests clear that queue first to
		// make sure the installer is next.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(new File(target)), install.getData());
	}

	@Test
	public void aGameOfferedOnThePortalDownloadsIntoTheDownloadFolder() throws Exception {
		Host.network(ConnectivityManager.TYPE_WIFI);
		assertEquals(NetWorkType.TYPE_WIFI, app.netWorkType);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		offer(web(main, R.id.webView), OFFER, APK);
		// Waiting 1.5 s lets the icon animation finish before the toast and the float window are
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // the icon flies to the float icon
		assertTrue(ShadowToast.showedToast("已加入下载列表"));
		int icons = 0;
		// Exactly one FloatView may exist, and it must show the _float_2 drawable.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.wm)).getViews()) {
			if (view instanceof FloatView) {
				assertEquals(R.drawable._float_2, shadowOf(((FloatView) view).getDrawable()).getCreatedFromResId());
				icons++;
			}
		}
		assertEquals(1, icons);
		Host.waitFor(() -> finished().hasDownloadInfo("102"));
		DownFinishedInfo done = app.dbUtils.<DownFinishedInfo> findAll(Selector.from(DownFinishedInfo.class)).get(0);
		assertEquals(PNAME, done.getPackageName());
		// The target is DOWNLOAD_PATH plus the last segment of the APK URL.
		assertEquals(DOWNLOAD_PATH + "sanguo_2.0.1.apk", done.getTarget());
		assertArrayEquals(apkBytes(), Files.readAllBytes(new File(done.getTarget()).toPath()));
		// A finished download no longer has a row in the downloading table.
		assertTrue(app.dbUtils.findAll(Selector.from(DownloadInfo.class)).isEmpty());
		// the portal's own update (also downloaded on wifi) must not land in the next test
		Host.waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.hasExtra(KEY_UPDATE_STATE_TARGET_WIFI)));
	}

	@Test
	public void theFinishedPageListsInstallsAndDeletesTheDownload() throws Exception {
		Host.network(ConnectivityManager.TYPE_WIFI);
		// The index screen exists before the offer, so its tab counters update while the download
		// runs.
		DownloadIndexActivity index = Robolectric.buildActivity(DownloadIndexActivity.class).setup().get();
		offer(web(detail(), R.id.web_games_detail), OFFER, APK);
		shadowOf(app).clearNextStartedActivities();
		Host.waitFor(() -> finished().hasDownloadInfo("102"));
		String target = finished().getDownFinishedInfo(0).getTarget();
		// When the download finishes, the installer starts without any tap.
		assertInstallerFor(target); // on DOWNLOAD_FINISHED_ACTION
		assertEquals("已下载(1)", text(index, R.id.text2));

		// The finished tab is an activity hosted under the name "finished".
		Activity page = index.getLocalActivityManager().getActivity("finished");
		ListView list = (ListView) page.findViewById(R.id.list_finished);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("三国战纪", text(row, R.id.game_name));
		row.findViewById(R.id.btn_install).performClick();
		assertInstallerFor(target);
		list.performItemClick(row, 0, 0);
		Intent game = shadowOf(app).getNextStartedActivity();
		assertEquals("http://m.gamesite.example/games/20140520.html", game.getStringExtra(M_URL));

		// A long press opens the delete prompt. Confirming it removes the database row and the APK
		// file, shows the empty view and sets the counter to 0.
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.dbUtils.findAll(Selector.from(DownFinishedInfo.class)).isEmpty());
		assertFalse(new File(target).exists());
		assertEquals(View.VISIBLE, page.findViewById(R.id.relative_no_download).getVisibility());
		assertEquals("已下载(0)", text(index, R.id.text2));
	}

	@Test
	public void aRowReusedAfterTheInstallingGameOffersItsOwnInstall() throws Exception {
		// Root and auto-install are on for the first game, which shows the installing toast.
		// Auto-install is then turned off, so the second game only waits to be installed.
		PreferencesUtils.putBoolean(app, "is_root", true);
		PreferencesUtils.putBoolean(app, "isAutoInstall", true);
		Host.network(ConnectivityManager.TYPE_WIFI);
		DownloadIndexActivity index = Robolectric.buildActivity(DownloadIndexActivity.class).setup().get();
		WebView web = web(detail(), R.id.web_games_detail);
		offer(web, OFFER, APK);
		Host.waitFor(() -> ShadowToast.showedToast("正在安装三国战纪"));
		PreferencesUtils.putBoolean(app, "isAutoInstall", false);
		offer(web, PARKOUR, PARKOUR_APK);
		Host.waitFor(() -> finished().hasDownloadInfo("101"));
		ListView list = (ListView) index.getLocalActivityManager().getActivity("finished").findViewById(R.id.list_finished);
		// Row 0 is the game being installed. Reusing that same View for position 1 must reset both
		// the label and the enabled state of the button.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("安装中", text(row, R.id.btn_install));
		list.getAdapter().getView(1, row, list);
		assertEquals("天天跑酷", text(row, R.id.game_name));
		assertEquals("安装", text(row, R.id.btn_install));
		assertTrue(row.findViewById(R.id.btn_install).isEnabled());
	}

	@Test
	public void theClosedDownloadsScreenLeavesNoReceiver() {
		int before = shadowOf(app).getRegisteredReceivers().size();
		// The full lifecycle must unregister every receiver the screen registered, so the count
		// returns to where it was.
		Robolectric.buildActivity(DownloadIndexActivity.class).setup().pause().stop().destroy();
		assertEquals(before, shadowOf(app).getRegisteredReceivers().size());
	}

	@Test
	public void anAutoInstalledGameMovesToTheInstalledGames() throws Exception {
		PreferencesUtils.putBoolean(app, "is_root", true);
		PreferencesUtils.putBoolean(app, "isAutoInstall", true);
		Host.network(ConnectivityManager.TYPE_WIFI);
		DownloadIndexActivity index = Robolectric.buildActivity(DownloadIndexActivity.class).setup().get();
		offer(web(detail(), R.id.web_games_detail), OFFER, APK);
		shadowOf(app).clearNextStartedActivities();
		Host.waitFor(() -> !RootShell.commands.isEmpty() && ShadowToast.showedToast("正在安装三国战纪"));
		String target = finished().getDownFinishedInfo(0).getTarget();
		// The root install is "pm install -r" followed by the file path, and no installer intent
		// starts.
		assertEquals("pm install -r " + target, RootShell.commands.get(0));
		assertNull(shadowOf(app).getNextStartedActivity());

		Host.install(PNAME, null);
		// The package-added broadcast, with a "package:" data URI, makes the app move the game to
		// InstalledGameInfo under id 102 and delete its APK.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PNAME)));
		shadowOf(Looper.getMainLooper()).idle();
		InstalledGameInfo game = app.dbUtils.<InstalledGameInfo> findAll(Selector.from(InstalledGameInfo.class)).get(0);
		assertEquals("102", game.getId());
		assertEquals(PNAME, game.getPname());
		assertTrue(app.dbUtils.findAll(Selector.from(DownFinishedInfo.class)).isEmpty());
		assertFalse(new File(target).exists());
		assertEquals("已下载(0)", text(index, R.id.text2));
	}

	@Test
	public void theDetailPageButtonStopsResumesWithARangeAndInstalls() throws Exception {
		Host.network(ConnectivityManager.TYPE_WIFI);
		GameDetailActivity page = detail();
		View button = page.findViewById(R.id.download_text);
		WebView web = web(page, R.id.web_games_detail);
		// An offer without an APK link only fills in the game info. Tapping the button then asks
		// the page for the download through a javascript: call.
		offer(web, OFFER, null);
		assertEquals("下载", text(page, R.id.download_text));
		button.performClick();
		assertEquals("javascript:MO365.Game.Down(102);", shadowOf(web).getLastLoadedUrl());
		offer(web, OFFER, APK);
		byte[] apk = apkBytes();
		// stop once the whole (small) APK is reported, before the success is handled
		DownloadInfo info = downloads().getDownloadInfo("102");
		// Stops while the state is still LOADING but the progress equals the full length, which is
		// before the success is handled. The stop then shows the resume label at 100%.
		stepUntil(() -> info.getState() == State.LOADING && info.getProgress() == apk.length);
		button.performClick();
		assertEquals("继续(100%)", text(page, R.id.download_text));
		stepUntil(() -> info.getState() == State.CANCELLED);
		// A new detail page reads the stopped download's progress, which is 100.
		GameDetailActivity again = detail(); // shows how far the stopped download got
		offer(web(again, R.id.web_games_detail), OFFER, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(100, ((ProgressBar) again.findViewById(R.id.progressBar_1)).getProgress());

		// what a stop half way leaves: the first half (marked), then the rest comes with a Range
		File file = new File(info.getTarget());
		// Worked example: the file holds half the APK with byte 0 set to 'X'. A resume that asks
		// only for the rest, using Range, keeps the 'X'. Putting the real byte back must then give
		// the whole APK.
		byte[] half = Arrays.copyOf(apk, apk.length / 2);
		half[0] = 'X';
		Files.write(file.toPath(), half);
		button.performClick();
		Host.waitFor(() -> finished().hasDownloadInfo("102"));
		byte[] got = Files.readAllBytes(file.toPath());
		assertEquals('X', got[0]);
		got[0] = apk[0];
		assertArrayEquals(apk, got);
		// Once finished, the button shows the install label and starts the installer for that
		// file.
		assertEquals("安装", text(page, R.id.download_text));
		shadowOf(app).clearNextStartedActivities();
		button.performClick();
		assertInstallerFor(file.getPath());
	}

	@Test
	public void aSecondOfferOfTheSameGameSaysQueuedOrOffersTheInstall() throws Exception {
		Host.network(ConnectivityManager.TYPE_WIFI);
		WebView web = web(detail(), R.id.web_games_detail);
		offer(web, OFFER, APK);
		// A second offer while the game is queued only shows a toast.
		offer(web, OFFER, APK);
		assertTrue(ShadowToast.showedToast("该游戏已在您的下载列表中，请勿重复下载！"));
		Host.waitFor(() -> finished().hasDownloadInfo("102"));
		// After the game has finished, another offer asks whether to install. The negative button
		// is the one that agrees, and it starts the installer without queuing the game again.
		offer(web, OFFER, APK);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("你已下载过该游戏,是否现在安装？", shadowOf(ask).getMessage().toString());
		shadowOf(app).clearNextStartedActivities();
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 是
		shadowOf(Looper.getMainLooper()).idle();
		assertInstallerFor(finished().getDownFinishedInfo(0).getTarget());
		assertFalse(downloads().hasDownloadInfo("102"));
	}

	@Test
	public void theDownloadingPageListsStoppedDownloadsAfterARestartAndDeletesForGood() throws Exception {
		Host.network(ConnectivityManager.TYPE_WIFI);
		WebView web = web(detail(), R.id.web_games_detail);
		// The service is created here so that destroy() can stop it; the downloads it stops stay
		// in the list.
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
		offer(web, OFFER, APK);
		offer(web, PARKOUR, PARKOUR_APK);
		service.destroy(); // stops and keeps every download
		Host.newProcess();
		// After a new process, a download stopped that way is reported as CANCELLED.
		assertEquals(State.CANCELLED, downloads().getState("101"));
		DownloadIndexActivity index = Robolectric.buildActivity(DownloadIndexActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("正在下载(2)", text(index, R.id.text1));
		Activity page = index.getLocalActivityManager().getActivity("downloading");
		ListView list = (ListView) page.findViewById(R.id.download_listview);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("三国战纪", text(row, R.id.game_name));
		// A stopped row shows the start label and a speed of 0.
		assertEquals("开始", text(row, R.id.btn_stop));
		assertEquals("0B/S", text(row, R.id.text_speed));
		list.performItemClick(row, 0, 0);
		Intent game = shadowOf(app).getNextStartedActivity();
		assertEquals("三国战纪", game.getStringExtra(M_TITLE));
		assertEquals("http://m.gamesite.example/games/20140520.html", game.getStringExtra(M_URL));

		Host.offline(); // 天天跑酷 downloads again, and is deleted before its request fails
		// Starts 天天跑酷 again while the backend is offline, then deletes it before its request
		// fails. The prompt names the game, and confirming leaves only 102 in the database and no
		// file at 101's target.
		list.getAdapter().getView(1, null, list).findViewById(R.id.btn_stop).performClick();
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		View ask = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("天天跑酷还在下载,您确定要删除吗?", text(ask, R.id.text_message_1));
		ask.findViewById(R.id.btn_ok).performClick();
		assertFalse(downloads().hasDownloadInfo("101"));
		assertEquals(1, app.dbUtils.findAll(Selector.from(DownloadInfo.class)).size());
		assertFalse(new File(StringUtils.obtainTarget(PARKOUR_APK)).exists());

		Host.backend();
		// row is still the View for position 0, so its button resumes 三国战纪 now that the backend is
		// back.
		row.findViewById(R.id.btn_stop).performClick(); // resumes 三国战纪
		Host.waitFor(() -> finished().hasDownloadInfo("102"));
		// 500 ms lets the downloading page refresh and show its empty view.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the page's next refresh
		assertEquals(View.VISIBLE, page.findViewById(R.id.relative_no_download_2).getVisibility());
		assertEquals("正在下载(0)", text(index, R.id.text1));
		page.findViewById(R.id.btn_find_game_2).performClick(); // 找游戏
		shadowOf(Looper.getMainLooper()).idle();
		// The find-game button starts an activity with POSITION 3 and closes the downloads screen.
		assertEquals(3, shadowOf(app).getNextStartedActivity().getIntExtra(POSITION, 0));
		assertTrue(index.isFinishing());
		Host.newProcess(); // the deleted download stays deleted
		assertFalse(downloads().hasDownloadInfo("101"));
		assertTrue(app.dbUtils.findAll(Selector.from(DownloadInfo.class)).isEmpty());
	}

	@Test
	public void theDeletePromptKeepsItsDialogLookAndDeletesTheDownloadItNamed() throws Exception {
		Host.network(ConnectivityManager.TYPE_WIFI);
		// Wifi is reported as up but the backend is unreachable, so both downloads fail.
		Host.offline();
		WebView web = web(detail(), R.id.web_games_detail);
		offer(web, OFFER, APK);
		offer(web, PARKOUR, PARKOUR_APK);
		Host.waitFor(() -> downloads().getDownloadInfo("102").getState() == State.FAILURE && downloads().getDownloadInfo("101").getState() == State.FAILURE);
		DownloadIndexActivity index = Robolectric.buildActivity(DownloadIndexActivity.class).setup().get();
		ListView list = (ListView) index.getLocalActivityManager().getActivity("downloading").findViewById(R.id.download_listview);
		// With the backend back, 102 resumes while the delete prompt for 101 is being opened.
		Host.backend();
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_stop).performClick(); // 三国战纪 again
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("天天跑酷还在下载,您确定要删除吗?", text(ask.getWindow().getDecorView(), R.id.text_message_1));
		// The prompt must keep a wrap-content width and dim the screen behind it.
		WindowManager.LayoutParams look = ask.getWindow().getAttributes();
		assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, look.width);
		assertTrue((look.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);
		// 三国战纪 finishes while the prompt is open, and leaves the page's list
		Host.waitFor(() -> finished().hasDownloadInfo("102"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Even after 102 has left the list, confirming deletes 101, the game the prompt named, and
		// not whichever row now sits at that position.
		ask.findViewById(R.id.btn_ok).performClick();
		assertFalse(downloads().hasDownloadInfo("101"));
		assertTrue(finished().hasDownloadInfo("102"));
	}

	@Test
	public void anUnknownGameWaitsAndAMissingApkFails() throws Exception {
		Host.network(ConnectivityManager.TYPE_WIFI);
		// An id the manager has never seen reports WAITING and "0%" instead of failing.
		assertEquals(State.WAITING, downloads().getState("999"));
		assertEquals("0%", downloads().getDownloadPercent("999"));
		// This APK is not on the backend, so the download ends in FAILURE and the last broadcast
		// says so.
		offer(web(detail(), R.id.web_games_detail), OFFER, "http://down.gamesite.example/apk/sanguo_9.9.apk");
		Host.waitFor(() -> downloads().getDownloadInfo("102").getState() == State.FAILURE);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("FAILURE", sent.get(sent.size() - 1).getStringExtra("state"));
		Host.newProcess(); // a failed download stays failed after a restart, and can be resumed
		assertEquals(State.FAILURE, downloads().getState("102"));
		assertEquals(0, finished().getFinishedInfoListSize());
		GameDetailActivity page = detail();
		offer(web(page, R.id.web_games_detail), OFFER, null);
		shadowOf(Looper.getMainLooper()).idle();
		// A failed download is offered for resuming from 0%.
		assertEquals("继续(0%)", text(page, R.id.download_text));
	}

	@Test
	public void mobileAsksFirstAndNoNetworkAsksToOpenTheSettings() throws Exception {
		Host.network(ConnectivityManager.TYPE_MOBILE);
		assertEquals(NetWorkType.TYPE_MOBILE, app.netWorkType);
		WebView web = web(detail(), R.id.web_games_detail);
		offer(web, OFFER, APK);
		// On mobile data nothing starts until the user agrees; the negative button is the one that
		// agrees.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前为非WIFI网络,是否要继续下载?(可能会产生流量费用)", shadowOf(ask).getMessage().toString());
		assertFalse(started("102"));
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 是
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(started("102"));
		// With isNotify off, the next offer on mobile starts without asking.
		PreferencesUtils.putBoolean(app, "isNotify", false);
		offer(web, PARKOUR, PARKOUR_APK);
		assertTrue(started("101"));

		// A network type of -1 makes the app report TYPE_NONE. An offer then asks to open the
		// settings and starts nothing.
		Host.network(-1);
		assertEquals(NetWorkType.TYPE_NONE, app.netWorkType);
		offer(web, "消除达人|x.png|103|8MB|/games/20140603.html", "http://down.gamesite.example/apk/xiaochu_1.0.5.apk");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("网络连接不可用,是否进行设置?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(started("103"));
		// Waits for the queue to empty so that no download runs into the next test.
		Host.waitFor(() -> downloads().getDownloadInfoListCount() == 0); // nothing left to land in the next test
	}
}
