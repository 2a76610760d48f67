/*
 * Checks MainActivity, the portal screen: five bottom tabs over one pull-to-refresh web view, a
 * floating icon added to the app's window manager, and a JavaScript object registered as
 * "android". Every test starts offline on a fresh device. Tests that need the update check call
 * Host.backend(), and Host.network picks the connection type. Calls the page would make go through
 * js(). Some run on a background thread and then idle the main looper, since their effects must
 * land on the UI thread. The update tests wait in real time for the dialog and for the install
 * intent, since checking and downloading run off the main thread.
 */
package com.belnetec.mo365.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.belnetec.mo365.Host;
import com.belnetec.mo365.R;
import com.belnetec.mo365.base.MyApplication;
import com.belnetec.mo365.bean.ContentValue;
import com.belnetec.mo365.callback.UpdateAppCallBack;
import com.belnetec.mo365.download.DownloadInfo;
import com.belnetec.mo365.download.DownloadService;
import com.belnetec.mo365.download.ui.DownloadIndexActivity;
import com.belnetec.mo365.floatwindow.FloatView;
import com.belnetec.mo365.mygame.ui.GameIndexActivity;
import com.belnetec.mo365.view.PullToRefreshWebView;
import com.lidroid.xutils.http.ResponseInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest implements ContentValue {
	/**
	 * Index i is tab i, and its page URL is URLS[i].
	 */
	private static final int[] BTN = {R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5};
	private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
	/**
	 * The update file the app is expected to save in DOWNLOAD_PATH and hand to the installer.
	 */
	private final File apk = new File(DOWNLOAD_PATH, "mo365_v2.2.apk");
	private MainActivity main;
	private PullToRefreshWebView pt;
	private WebView web;

	@Before
	public void setUp() {
		Host.device();
		// Offline by default, so no update dialog appears unless a test asks for the backend.
		Host.offline();
	}

	private void open(Intent intent) {
		main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		pt = (PullToRefreshWebView) main.findViewById(R.id.webView);
		web = pt.getRefreshableView();
	}

	private String url() {
		return shadowOf(web).getLastLoadedUrl();
	}

	private View view(int id) {
		return main.findViewById(id);
	}

	private MainActivity.JsObject js() {
		return (MainActivity.JsObject) shadowOf(web).getJavascriptInterface("android");
	}

	private Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	private FloatView floatView() {
		// The float icon is found among the views added to app.wm. null means it has been removed.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.wm)).getViews())
			if (v instanceof FloatView) return (FloatView) v;
		return null;
	}

	private void touch(View v, int action, float x, float y) {
		// Each event uses the same down time and event time, which is enough for the views under
		// test.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/**
	 * The finger goes down at y 0, moves to 100 and then to the given y. A final y of 150 is too
	 * short to refresh, while 500 is enough.
	 */
	private void pull(float to) {
		touch(pt, MotionEvent.ACTION_DOWN, 50, 0);
		touch(pt, MotionEvent.ACTION_MOVE, 50, 100);
		touch(pt, MotionEvent.ACTION_MOVE, 50, to);
		touch(pt, MotionEvent.ACTION_UP, 50, to);
	}

	/**
	 * join() makes sure the call has returned before the caller goes on, but work it posted to the
	 * main looper still waits for an idle.
	 */
	private void onBackgroundThread(Runnable r) throws InterruptedException {
		Thread t = new Thread(r);
		t.start();
		t.join();
	}

	private void assertTab(int tab) {
		assertEquals(URLS[tab], url());
		// The selected tab's background is #ff5d3e, and the others are #222222.
		assertEquals(Color.parseColor("#ff5d3e"), ((ColorDrawable) view(BTN[tab]).getBackground()).getColor());
	}

	@Test
	public void thePortalOpensOnTabTwoOrThePositionExtra() {
		// With no intent the portal opens on tab 2, and the POSITION extra overrides that.
		open(null);
		assertTab(2);
		assertEquals(View.VISIBLE, floatView().getVisibility());
		open(new Intent(app, MainActivity.class).putExtra(POSITION, 3));
		assertTab(3);
	}

	@Test
	public void eachBottomButtonLoadsItsTabAndTabFourSwapsSearchForDynamic() {
		open(null);
		for (int i = 0; i < 5; i++) {
			view(BTN[i]).performClick();
			assertTab(i);
			for (int j = 0; j < 5; j++)
				if (j != i) assertEquals(Color.parseColor("#222222"), ((ColorDrawable) view(BTN[j]).getBackground()).getColor());
			// On tab 4 the search box and share button give way to the dynamic controls. The float
			// icon shows only on tabs 0 and 2.
			int search = i == 4 ? View.GONE : View.VISIBLE;
			assertEquals(search, view(R.id.editext).getVisibility());
			assertEquals(search, view(R.id.share_1).getVisibility());
			assertEquals(i == 4 ? View.VISIBLE : View.GONE, view(R.id.dynamic).getVisibility());
			assertEquals(i == 4 ? View.VISIBLE : View.GONE, view(R.id.text_dynamic).getVisibility());
			assertEquals(i == 0 || i == 2 ? View.VISIBLE : View.GONE, floatView().getVisibility());
		}
		view(R.id.dynamic).performClick();
		assertEquals("javascript:MO365.Dgt.open();", url());
	}

	@Test
	public void theSearchBoxOpensTheSearchPageOfTheTab() {
		open(null);
		// Tab 3 opens the same search path as tab 2. Tab 4 is left out because its search box is
		// hidden.
		String[] paths = {"/s/f/", "/s/a/", "/s/g/", "/s/g/"};
		for (int i = 0; i < paths.length; i++) {
			view(BTN[i]).performClick();
			view(R.id.editext).performClick();
			Intent search = next();
			assertEquals(NewsActivity.class.getName(), search.getComponent().getClassName());
			assertEquals(paths[i], search.getStringExtra(M_URL));
			assertEquals("搜索", search.getStringExtra(M_TITLE));
		}
	}

	@Test
	public void pullingThePageDownFarEnoughReloadsIt() {
		open(null);
		web.loadUrl("http://m.gamehub.example/games/201405/1.html");
		pull(150);
		assertFalse(pt.isPullRefreshing());
		pull(500);
		// A refresh reloads the current tab, tab 2, not the page that was showing.
		assertTrue(pt.isPullRefreshing());
		assertEquals(URLS[2], url());
		TextView time = (TextView) pt.findViewById(R.id.pull_to_refresh_header_time);
		shadowOf(web).getWebViewClient().onPageFinished(web, URLS[2]);
		assertFalse(pt.isPullRefreshing());
		assertTrue(time.getText().toString().startsWith("上次更新时间"));
		// When the page finishes, the refresh ends, the header shows the update time, the page is
		// sent appHave with an empty list, and the header collapses to height 0.
		assertEquals("javascript:MO365.App.appHave('');", url());
		assertEquals(0, ((View) time.getParent()).getLayoutParams().height);
		// these pages reload themselves, not the tab
		web.loadUrl("http://m.gameportal.example/kc/");
		// A page under /kc/ is reloaded as itself rather than replaced by the tab.
		pull(500);
		assertEquals("http://m.gameportal.example/kc/", url());
	}

	@Test
	public void offlineTheRefreshShowsTheNoWifiPage() {
		// With network type -1 the refresh loads the bundled no-wifi page, and refreshWebView
		// keeps it there.
		Host.network(-1);
		open(null);
		pull(500);
		assertEquals("file:///android_asset/no-wifi.html", url());
		js().refreshWebView();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("file:///android_asset/no-wifi.html", url());
	}

	@Test
	public void theFloatIconCanBeDraggedAndTappedOpensTheDownloads() {
		open(null);
		FloatView icon = floatView();
		int x = app.getWindowParams().x, y = app.getWindowParams().y;
		touch(icon, MotionEvent.ACTION_DOWN, 100, 100);
		// The finger moves 60 right and 60 up, and the icon's window parameters move by x+60 and
		// y-60. A drag is not a tap, so nothing opens.
		touch(icon, MotionEvent.ACTION_MOVE, 160, 40);
		touch(icon, MotionEvent.ACTION_UP, 160, 40);
		assertEquals(x + 60, app.getWindowParams().x);
		assertEquals(y - 60, app.getWindowParams().y);
		assertNull(next());
		touch(icon, MotionEvent.ACTION_DOWN, 100, 100);
		// A 1 px move between down and up still counts as a tap.
		touch(icon, MotionEvent.ACTION_UP, 101, 101);
		assertEquals(DownloadIndexActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void theBridgeOpensPagesGamesAndTheLogin() {
		open(null);
		js().openWeb("三国战纪|/games/20140520.html");
		Intent detail = next();
		assertEquals(GameDetailActivity.class.getName(), detail.getComponent().getClassName());
		// A relative path from this screen is joined to the portal prefix before it reaches the
		// detail screen.
		assertEquals("http://m.gameportal.example/games/20140520.html", detail.getStringExtra(M_URL));
		assertEquals("三国战纪", detail.getStringExtra(M_TITLE));
		js().openWeb("活动|/act/list.html");
		assertEquals(NewsActivity.class.getName(), next().getComponent().getClassName());
		js().ManagerGame();
		assertEquals(GameIndexActivity.class.getName(), next().getComponent().getClassName());

		// runGame does nothing for a package that is not installed. Once installed, its launcher
		// component is started.
		js().runGame("com.example.game.sanguo");
		assertNull(next());
		ComponentName launcher = Host.launcher(Host.install("com.example.game.sanguo", null));
		js().runGame("com.example.game.sanguo");
		assertEquals(launcher, next().getComponent());

		// "qiandao user1" both opens the login screen and sets isUser.
		js().waitingLogin("qiandao user1");
		assertEquals(WaitingLogin.class.getName(), next().getComponent().getClassName());
		assertTrue(app.isUser);
		main.sendBroadcast(new Intent(MAIN_ACTIVITY_ACTION).putExtra(KEY_LOGIN_STATE_TARGET, "http://m.gamehub.example/act/"));
		shadowOf(Looper.getMainLooper()).idle();
		// The login broadcast loads its target URL. 600 ms later the sign-in page opens and the
		// web view goes back to tab 2.
		assertEquals("http://m.gamehub.example/act/", url());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Intent signIn = next();
		assertEquals("签到", signIn.getStringExtra(M_TITLE));
		assertEquals("http://m.gameportal.example/qiandao/", signIn.getStringExtra(M_URL));
		assertEquals(URLS[2], url());
	}

	@Test
	public void bridgeCallsFromThePageThreadChangeTheScreenOnTheUiThread() throws Exception {
		open(null);
		onBackgroundThread(() -> {
			js().setTitle("0");
			js().hideFloatView();
		});
		shadowOf(Looper.getMainLooper()).idle();
		// setTitle("0") selects tab 0 once the main looper runs, which is why the reload below
		// lands on URLS[0].
		assertTab(0);
		assertEquals(View.GONE, floatView().getVisibility());
		String[] calls = {"reload", "refreshWebView"};
		for (String call : calls) {
			web.loadUrl("http://m.gamehub.example/games/201405/1.html");
			onBackgroundThread(() -> {
				if (call.equals("reload")) js().reload();
				else js().refreshWebView();
			});
			// Still the old page until the looper runs, so the reload is posted rather than done
			// on the calling thread.
			assertEquals(call, "http://m.gamehub.example/games/201405/1.html", url());
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(call, URLS[0], url());
		}
	}

	@Test
	public void theBridgeCopiesAsksForTheNetworkAndTakesTheDownloadInfo() throws Exception {
		Host.network(ConnectivityManager.TYPE_WIFI);
		open(null);
		js().copyText("礼包码 ABCD-1234");
		ClipboardManager clip = (ClipboardManager) app.getSystemService(ClipboardManager.class);
		assertEquals("礼包码 ABCD-1234", clip.getPrimaryClip().getItemAt(0).getText().toString());

		// The dialog is created through the main looper, so it is only available after idle.
		onBackgroundThread(() -> js().setAccessNetwork());
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, next().getAction());

		js().getDownloadInfo("三国战纪|http://img.gamestore.example/icon/102.png|102|35.2MB|/games/20140520.html");
		String url = "http://down.gamesite.example/apk/sanguo_2.0.1.apk";
		// A download of the APK type is matched to the info the page gave earlier and stored under
		// game id 102, with its page path joined to the portal prefix.
		shadowOf(web).getDownloadListener().onDownloadStart(url, "", "", "application/vnd.android.package-archive", 1 << 20);
		DownloadInfo info = DownloadService.getDownloadManager(app).getDownloadInfo("102");
		assertEquals("三国战纪", info.getGameName());
		assertEquals("http://img.gamestore.example/icon/102.png", info.getIconUrl());
		assertEquals("http://m.gameportal.example/games/20140520.html", info.getWebUrl());
		assertEquals(url, info.getUrl());
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() throws Exception {
		open(null);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back only warns. After 2.1 s the window has passed, so the next back warns
		// again, and a third press within the window finishes the screen and removes the float
		// icon.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		Thread.sleep(2100);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
		assertNull(floatView());
	}

	@Test
	public void theFloatIconGoesWithTheScreenWhetherBackOrTheSystemClosesIt() {
		// Destroying without a back press must also remove the float icon.
		ActivityController<MainActivity> system = Robolectric.buildActivity(MainActivity.class).setup();
		assertNotNull(floatView());
		system.destroy();
		assertNull(floatView());
		ActivityController<MainActivity> back = Robolectric.buildActivity(MainActivity.class).setup();
		back.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		back.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		back.destroy();
		assertNull(floatView());
	}

	@Test
	public void aLinkToAnotherSiteOpensInTheBrowser() {
		open(null);
		String tab = url();
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.elsewhere.org/page.html"));
		assertEquals(tab, url());
		assertEquals("http://www.elsewhere.org/page.html", next().getDataString());
	}

	private Dialog updateDialog() {
		// The update check runs off the main thread, so this waits for any dialog to appear.
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		return ShadowDialog.getLatestDialog();
	}

	private String lines(Dialog dialog) {
		ViewGroup lines = (ViewGroup) dialog.findViewById(R.id.linear_message_1);
		String text = "";
		// The dialog's message is split over several TextViews, and their texts are joined in
		// order.
		for (int i = 0; i < lines.getChildCount(); i++) text += ((TextView) lines.getChildAt(i)).getText();
		return text;
	}

	private void assertInstallStarts(Dialog dialog) {
		dialog.findViewById(R.id.btn_2).performClick();
		// The download finishes off the main thread before the install intent is started.
		Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = next();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(apk.length() > 0);
	}

	@Test
	public void aNewerVersionIsOfferedThenDownloadedAndInstalled() throws Exception {
		Host.backend();
		Host.network(ConnectivityManager.TYPE_MOBILE);
		open(null);
		Dialog dialog = updateDialog();
		assertTrue(app.isUpdate);
		assertTrue(lines(dialog).contains("V2.2版"));
		// On mobile nothing is downloaded before the user agrees.
		assertFalse(apk.exists());
		assertInstallStarts(dialog);
	}

	@Test
	public void onWifiTheNewVersionIsDownloadedFirstThenTheInstallOffered() throws Exception {
		Host.backend();
		Host.network(ConnectivityManager.TYPE_WIFI);
		open(null);
		Dialog dialog = updateDialog();
		// On wifi the file is already downloaded when the dialog appears, and the dialog says so.
		assertTrue(apk.exists());
		assertTrue(lines(dialog).contains("下载完成"));
		assertInstallStarts(dialog);
	}

	@Test
	public void onMobileAnUpdateDownloadedBeforeIsInstalledAtOnce() throws Exception {
		apk.getParentFile().mkdirs();
		// A file already in place means the install is offered with no new download.
		Files.write(apk.toPath(), new byte[] { 'P', 'K' });
		Host.backend();
		Host.network(ConnectivityManager.TYPE_MOBILE);
		open(null);
		assertInstallStarts(updateDialog());
	}

	@Test
	public void anEmptyVersionFileOffersNothing() throws Exception {
		final boolean[] read = { false };
		// The server returned here answers with an empty body. The callback subclass marks when it
		// has been handled, so the check runs only after the response is read.
		HttpServer server = Host.answering("");
		try {
			app.httpUtils.send(GET, "http://update.gameportal.example/android/versioninfo.xml", new UpdateAppCallBack(app) {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					super.onSuccess(responseInfo);
					read[0] = true;
				}
			});
			Host.waitFor(() -> read[0]);
		} finally {
			server.stop(0);
		}
		assertFalse(app.isUpdate);
	}

	@Test
	public void aFailedUpdateDownloadSaysSo() throws Exception {
		Host.backend();
		open(null);
		Dialog dialog = updateDialog();
		// With the backend gone, the download started by the button fails, and a failure toast is
		// shown instead of an install intent.
		Host.offline();
		dialog.findViewById(R.id.btn_2).performClick();
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("下载失败"));
		assertNull(next());
	}

	@Test
	public void theSameVersionOffersNothingAndDropsAnOldUpdateFile() throws Exception {
		// The installed version is made equal to the offered one, so no update is offered, and the
		// old file at apk is deleted.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.2";
		apk.getParentFile().mkdirs();
		assertTrue(apk.createNewFile());
		Host.backend();
		open(null);
		Host.waitFor(() -> !apk.exists());
		assertFalse(app.isUpdate);
		assertNull(ShadowDialog.getLatestDialog());
	}
}
