/*
 * Drives GameIndexActivity and GameDetailActivity under Robolectric against the Host backend,
 * checking the installed and updatable lists, update downloads, uninstalls and receiver cleanup.
 * Most tests install packages with Host.install, run sync() so the managers reached through
 * DownloadService are filled, and only then open the screen. The screen's two pages are embedded
 * activities named "installed" and "update", so their views are looked up through find(). Callback
 * results reach the test through handler, which sets checked, and tests block on such conditions
 * with Host.waitFor. Several tests keep a row view and check that the list reuses it after its
 * data changes.
 */
package com.belnetec.mo365.mygame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnetec.mo365.Host;
import com.belnetec.mo365.R;
import com.belnetec.mo365.activity.GameDetailActivity;
import com.belnetec.mo365.activity.MainActivity;
import com.belnetec.mo365.base.MyApplication;
import com.belnetec.mo365.bean.Constant;
import com.belnetec.mo365.bean.ContentValue;
import com.belnetec.mo365.callback.LocalGamesCallBack;
import com.belnetec.mo365.callback.TotalGamesCallBack;
import com.belnetec.mo365.download.DownloadService;
import com.belnetec.mo365.mygame.LocalGameManager;
import com.belnetec.mo365.mygame.UpdateGameInfo;
import com.belnetec.mo365.mygame.UpdateGameManager;
import com.belnetec.mo365.service.NetworkService;
import com.belnetec.mo365.view.PullToRefreshWebView;
import com.lidroid.xutils.http.HttpHandler.State;
import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The games screen (installed and updatable games, updates from the detail page, removed packages) against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class GameIndexActivityTest implements ContentValue {

	/**
	 * Package names given to Host.install; the tests match rows and uninstall intents against
	 * them.
	 */
	private static final String SANGUO = "com.example.game.sanguo";
	private static final String PARKOUR = "com.example.game.parkour";
	private MyApplication app;

	/**
	 * Runs before each test with Host.device() and Host.backend();
	 * aStoppedUpdateResumesAndAFailedOneRetries switches to Host.offline() and back with
	 * Host.backend().
	 */
	@Before
	public void setUp() throws Exception {
		Host.device();
		Host.backend();
		app = (MyApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * A final one-element array so the anonymous Handler and the wait lambdas can both change and
	 * read it.
	 */
	private final boolean[] checked = { false };
	/**
	 * Handed to the callbacks; runs on the main looper, and any message other than
	 * LOAD_DATA_FINISHED sets checked back to false.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			checked[0] = msg.what == LOAD_DATA_FINISHED;
		}
	};

	/** The installed-game sync and update check, as LauncherActivity runs it. */
	private void sync() {
		// The wait below needs a different list instance than this one, which shows the sync
		// replaced the manager's list.
		final Object list = locals().getInstalledInfoList();
		// Cleared so a finish message left over from an earlier sync cannot end this wait.
		checked[0] = false;
		// Sends the update_game request with TotalGamesCallBack, giving it handler so its finish
		// message sets checked.
		app.httpUtils.send(POST, "http://m.gamesite.example/game/post.php?action=update_game", new TotalGamesCallBack(app, handler));
		// no update check without installed games
		Host.waitFor(() -> locals().getInstalledInfoList() != list && (checked[0] || locals().getInstalledInfoListSize() == 0));
	}

	/**
	 * Every test reads the managers through these two lookups with the same application, so its
	 * checks see what sync() and the screen work on.
	 */
	private LocalGameManager locals() {
		return DownloadService.getLocalGameManager(app);
	}

	private UpdateGameManager updates() {
		return DownloadService.getUpdateGameManager(app);
	}

	/**
	 * setup() takes the activity through create, start and resume, so its pages and lists are
	 * built before the test reads them.
	 */
	private GameIndexActivity open() {
		return Robolectric.buildActivity(GameIndexActivity.class).setup().get();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** A view of an embedded page (the group's findViewById stops at the pages' windows). */
	private static View find(GameIndexActivity index, String page, int id) {
		// page is the id the LocalActivityManager holds the embedded activity under: "installed"
		// or "update".
		return index.getLocalActivityManager().getActivity(page).findViewById(id);
	}

	/** The updatable page shown, its first row. */
	private static View updateRow(GameIndexActivity index) {
		// text_mygame_2 is the updatable tab heading; clicking it shows the update page before its
		// list is read.
		index.findViewById(R.id.text_mygame_2).performClick();
		Host.waitFor(() -> true);
		return ((ListView) find(index, "update", R.id.update_games_list)).getChildAt(0);
	}

	/** Gives the installed package a launcher activity. */
	private ComponentName launchable(String packageName) {
		// The component is the package name plus ".Main", e.g. "com.example.game.sanguo.Main".
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Registers the activity and its MAIN/LAUNCHER filter so the package manager can resolve a
		// launcher activity for the package; without it the start button has nothing to launch.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		return main;
	}

	/** The package leaves the device, which then says PACKAGE_REMOVED. */
	private void uninstall(String packageName) {
		// The package goes first, then the broadcast, so any receiver checking the package manager
		// finds it already gone.
		shadowOf(app.getPackageManager()).removePackage(packageName);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + packageName)));
	}

	@Test
	public void installedGamesAreListedAndStartOpenOrUninstall() {
		Host.install(PARKOUR, "1.3.0");
		Host.install(SANGUO, "2.0.0");
		ComponentName main = launchable(SANGUO);
		sync();
		GameIndexActivity index = open();
		// Both packages are installed, but only SANGUO is behind the backend (2.0.0 against
		// 2.0.1), so one update is counted.
		assertEquals("已安装(2)", text(index.getWindow().getDecorView(), R.id.text_mygame_1));
		assertEquals("可更新(1)", text(index.getWindow().getDecorView(), R.id.text_mygame_2));
		ListView games = (ListView) find(index, "installed", R.id.mygames_list);
		// Row 1 shows SANGUO, the package given a launcher activity above.
		View row = games.getChildAt(1);
		assertEquals("三国战纪", text(row, R.id.mygame_name));
		assertEquals("45.2MB", text(row, R.id.mygame_size));
		final ImageView icon = (ImageView) row.findViewById(R.id.mygame_icon);
		// the backend's icons are 96 px, the placeholder 48
		Host.waitFor(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 96);

		// The start button must launch the component registered by launchable.
		row.findViewById(R.id.mygame_btn_start).performClick();
		assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
		// An item click opens the detail page with the game's page path; a long click asks the
		// system to delete the package.
		games.performItemClick(row, 1, 1);
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(GameDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("/games/20140520.html", detail.getStringExtra(M_URL));
		games.getOnItemLongClickListener().onItemLongClick(games, row, 1, 1);
		Intent uninstall = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:" + SANGUO, uninstall.getDataString());
	}

	@Test
	public void afterTheFirstGameIsRemovedItsReusedRowStartsTheNextGame() {
		Host.install(PARKOUR, "1.3.0");
		Host.install(SANGUO, "2.0.0");
		ComponentName main = launchable(SANGUO);
		sync();
		// Created before the uninstall broadcast, as in the other tests that send one; the re-sync
		// that follows is what the wait below looks for.
		Robolectric.buildService(NetworkService.class).create();
		ListView games = (ListView) find(open(), "installed", R.id.mygames_list);
		// Row 0 is PARKOUR's; once PARKOUR is removed the same view shows SANGUO, and its start
		// button must launch SANGUO, not the removed package.
		View row = games.getChildAt(0);
		final Object list = locals().getInstalledInfoList();
		uninstall(PARKOUR);
		Host.waitFor(() -> locals().getInstalledInfoList() != list && games.getChildCount() == 1);
		assertSame(row, games.getChildAt(0));
		assertEquals("三国战纪", text(row, R.id.mygame_name));
		row.findViewById(R.id.mygame_btn_start).performClick();
		assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
	}

	@Test
	public void afterTheFirstUpdateFinishesItsReusedRowShowsNoProgress() {
		// At 1.2.0 PARKOUR is behind too, so the update page has two rows and row 0 is the first
		// update started.
		Host.install(PARKOUR, "1.2.0");
		Host.install(SANGUO, "2.0.0");
		sync();
		GameIndexActivity index = open();
		View row = updateRow(index);
		row.findViewById(R.id.update_game_btn_start).performClick();
		ListView list = (ListView) find(index, "update", R.id.update_games_list);
		// The finished update leaves the list; the one remaining row reuses row 0's view, so its
		// progress text must be cleared to empty.
		Host.waitFor(() -> updates().getUpdateInfoListSize() == 1 && list.getChildCount() == 1);
		assertSame(row, list.getChildAt(0));
		assertEquals("三国战纪", text(row, R.id.update_game_name));
		assertEquals("", text(row, R.id.text_pro));
	}

	@Test
	public void anUpdateDownloadsWithItsProgressThenInstallsAndLeavesTheList() {
		Host.install(SANGUO, "2.0.0");
		sync();
		GameIndexActivity index = open();
		View row = updateRow(index);
		assertEquals("版本更新:2.0.0->2.0.1", text(row, R.id.updateinfo_text));
		assertEquals("新版大小:45.2MB", text(row, R.id.update_game_size));
		assertEquals("更新", text(row, R.id.update_game_btn_start));

		row.findViewById(R.id.update_game_btn_start).performClick();
		// An empty list means the download finished and the update was handed to the installer.
		Host.waitFor(() -> updates().getUpdateInfoListSize() == 0);
		assertEquals("已下载 100%", text(row, R.id.text_pro));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The installer intent points at the downloaded apk named after the game and the new
		// version.
		assertTrue(install.getData().getPath().endsWith("/momogames/download/sanguo_2.0.1.apk"));
		assertEquals("可更新(0)", text(index.getWindow().getDecorView(), R.id.text_mygame_2));
		assertEquals(View.VISIBLE, find(index, "update", R.id.relative_no_update).getVisibility());
	}

	@Test
	public void aStoppedUpdateResumesAndAFailedOneRetries() throws Exception {
		Host.install(SANGUO, "2.0.0");
		sync();
		GameIndexActivity index = open();
		View button = updateRow(index).findViewById(R.id.update_game_btn_start);
		final UpdateGameInfo update = updates().getUpdateGameInfo(0);
		// The first click starts the download and the second stops it, leaving CANCELLED and the
		// button reading "继续".
		button.performClick();
		button.performClick();
		Host.waitFor(() -> true);
		assertEquals(State.CANCELLED, update.getState());
		assertEquals("继续", ((TextView) button).getText().toString());

		// With the backend unreachable the resumed download fails, and the button then reads "重试".
		Host.offline();
		button.performClick();
		Host.waitFor(() -> update.getState() == State.FAILURE);
		assertEquals("重试", ((TextView) button).getText().toString());
		// a new sync lists the game again, but the entry already there keeps its download
		Host.backend();
		sync();
		assertEquals(1, updates().getUpdateInfoListSize());
		assertEquals(State.FAILURE, updates().getUpdateGameInfo(0).getState());

		// With the backend back, the same button retries the failed entry and the update completes
		// to an install intent.
		button.performClick();
		Host.waitFor(() -> updates().getUpdateInfoListSize() == 0);
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void theDetailPageStartsTheSameUpdate() throws Exception {
		Host.install(SANGUO, "2.0.0");
		sync();
		Robolectric.buildService(NetworkService.class).create();
		Intent intent = new Intent(app, GameDetailActivity.class).putExtra(M_TITLE, "三国战纪").putExtra(M_URL, "/games/20140520.html");
		GameDetailActivity detail = Robolectric.buildActivity(GameDetailActivity.class, intent).setup().get();
		WebView web = ((PullToRefreshWebView) detail.findViewById(R.id.web_games_detail)).getRefreshableView();
		// The detail page's bridge object, registered on its WebView under the name "android".
		Object page = shadowOf(web).getJavascriptInterface("android");
		// Called by reflection, as the page's script would, with the game's fields joined by "|".
		page.getClass().getMethod("getDownloadInfo", String.class).invoke(page, "三国战纪|x.png|102|45.2MB|/games/20140520.html");
		TextView download = (TextView) detail.findViewById(R.id.download_text);
		// SANGUO is already installed at an older version, so the button offers an update rather
		// than a download.
		assertEquals("更新", download.getText().toString());
		download.performClick();
		// the host is on a mobile network: confirm
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("开始更新", ShadowToast.getTextOfLatestToast());
		assertEquals("更新中", download.getText().toString());
		// Waits on the entry in the shared update manager, the same one the updatable page reads.
		Host.waitFor(() -> updates().getUpdateGameInfo(0).getState() == State.SUCCESS);

		// the updatable page finds it done: installs it and drops it
		updateRow(open());
		assertEquals(0, updates().getUpdateInfoListSize());
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void aRemovedPackageLeavesTheInstalledListAndItsUpdate() {
		Host.install(SANGUO, "2.0.0");
		sync();
		Robolectric.buildService(NetworkService.class).create();
		GameIndexActivity index = open();
		final Object list = locals().getInstalledInfoList();

		uninstall(SANGUO);
		// the receiver syncs again afterwards (the games list from api.example): a new list
		Host.waitFor(() -> locals().getInstalledInfoList() != list);
		// After the re-sync both managers are empty, and the screen's headings and empty panel
		// follow.
		assertEquals(0, locals().getInstalledInfoListSize());
		assertEquals(0, updates().getUpdateInfoListSize());
		assertEquals("已安装(0)", text(index.getWindow().getDecorView(), R.id.text_mygame_1));
		assertEquals("可更新(0)", text(index.getWindow().getDecorView(), R.id.text_mygame_2));
		assertEquals(View.VISIBLE, find(index, "installed", R.id.relative_no_game).getVisibility());
	}

	@Test
	public void anEmptyUpdateCheckAnswerStillEndsTheLoading() throws Exception {
		// Host.answering serves an empty body; the server is stopped in finally so it is freed
		// even if the wait fails.
		HttpServer server = Host.answering("");
		try {
			app.httpUtils.send(POST, Constant.CHECK_URL, new LocalGamesCallBack(app, handler));
			// Ending this wait shows LocalGamesCallBack still sends LOAD_DATA_FINISHED on an empty
			// answer, and the check below shows it adds no update.
			Host.waitFor(() -> checked[0]);
		} finally {
			server.stop(0);
		}
		assertEquals(0, updates().getUpdateInfoListSize());
	}

	@Test
	public void theClosedScreenLeavesNoReceiverOfItsPages() {
		// The count after a full create-to-destroy run must match the count before, so no page
		// leaves a receiver registered.
		int before = shadowOf(app).getRegisteredReceivers().size();
		Robolectric.buildActivity(GameIndexActivity.class).setup().pause().stop().destroy();
		assertEquals(before, shadowOf(app).getRegisteredReceivers().size());
	}

	@Test
	public void emptyListsShowTheirPanelsAndFindGameLeavesForThePortal() {
		Host.install(PARKOUR, "1.3.0");
		sync();
		GameIndexActivity index = open();
		// the backend has nothing newer: no update rows
		assertEquals(1, locals().getInstalledInfoListSize());
		assertEquals(View.VISIBLE, find(index, "update", R.id.relative_no_update).getVisibility());
		assertEquals(View.GONE, find(index, "installed", R.id.relative_no_game).getVisibility());

		// Removed without a broadcast, so only the next sync() notices the package is gone.
		shadowOf(app.getPackageManager()).removePackage(PARKOUR);
		sync();
		index = open();
		assertEquals("已安装(0)", text(index.getWindow().getDecorView(), R.id.text_mygame_1));
		assertEquals(View.VISIBLE, find(index, "installed", R.id.relative_no_game).getVisibility());
		// The find-game button opens MainActivity at position 3 and finishes this screen.
		find(index, "installed", R.id.btn_find_game).performClick();
		Host.waitFor(() -> true);
		Intent portal = shadowOf(index).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), portal.getComponent().getClassName());
		assertEquals(3, portal.getIntExtra(POSITION, 0));
		assertTrue(index.isFinishing());
	}
}
