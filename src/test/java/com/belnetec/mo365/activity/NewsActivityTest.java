/*
 * Robolectric tests that drive NewsActivity through its launch intent, its WebView and the
 * JavaScript object the page script reaches under the name "android", then check what the view
 * loaded, showed or started. open() builds a fresh activity for each case and caches its web view
 * and that interface object, so the helpers and every assertion after it read the most recent
 * activity. setUp prepares the device and backend from Host before each test. The tests expect
 * relative page paths to resolve against the backend site, and expect uploads and the game list to
 * be answered by it.
 */
package com.belnetec.mo365.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.belnetec.mo365.Host;
import com.belnetec.mo365.R;
import com.belnetec.mo365.base.MyApplication;
import com.belnetec.mo365.callback.TotalGamesCallBack;
import com.belnetec.mo365.download.DownloadService;
import com.belnetec.mo365.download.ui.DownloadIndexActivity;
import com.belnetec.mo365.floatwindow.FloatView2;
import com.belnetec.mo365.utils.SystemUtils;
import com.belnetec.mo365.view.PullToRefreshWebView;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

	/**
	 * These three are set together by open() and stay null until a test calls it; each later call
	 * replaces all three.
	 */
	private NewsActivity activity;
	private WebView web;
	private NewsActivity.JsObject page;

	/**
	 * Runs before every test, so each case starts from the same Host device and backend setup
	 * whatever the previous test left.
	 */
	@Before
	public void setUp() throws Exception {
		Host.device();
		Host.backend();
	}

	private void open(String url) {
		// The activity reads its title and page from "M_TITLE" and "M_URL". As the first test
		// checks, the URL may be a site path or a full URL.
		Intent intent = new Intent().putExtra("M_TITLE", "新闻").putExtra("M_URL", url);
		// setup() takes the activity through create, start and resume, so the first page load has
		// already been requested when this returns.
		activity = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
		// The WebView is wrapped by PullToRefreshWebView, and getRefreshableView() returns the
		// inner view that loads the pages.
		web = ((PullToRefreshWebView) activity.findViewById(R.id.web_detail)).getRefreshableView();
		// The tests call this object's methods directly, in the same way the page script would;
		// the cast fails if the registered object is not a NewsActivity.JsObject.
		page = (NewsActivity.JsObject) shadowOf(web).getJavascriptInterface("android");
	}

	private String loaded() {
		// Only the last load is kept. javascript: calls into the page count as loads too, so after
		// such a call this returns the script URL, not the page.
		return shadowOf(web).getLastLoadedUrl();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void aPathGetsTheSiteAndAFullUrlStaysAsItIs() {
		open("/dongtai/share.php?url=http://m.gamesite.example/games/20140520.html");
		assertEquals("http://m.gamesite.example/dongtai/share.php?url=http://m.gamesite.example/games/20140520.html", loaded());
		// A full URL on another host is loaded unchanged.
		open("http://m.gameportal.example/games/news/1.html");
		assertEquals("http://m.gameportal.example/games/news/1.html", loaded());
	}

	@Test
	public void theGameCardAppearsWithThePageInfoOpensTheGameAndStartsItOnceInstalled() {
		open("/games/news/1.html");
		View card = activity.findViewById(R.id.relative_bottom);
		// The game card stays hidden until the page reports a game.
		assertEquals(View.GONE, card.getVisibility());
		page.getDownloadInfo(GameDetailActivityTest.SANGUO);
		// Runs whatever the call posted to the main thread before the card is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, card.getVisibility());
		assertEquals("三国战纪", text(R.id.text_detail_name));
		assertEquals("游戏大小：25.3MB", text(R.id.text_detail_size));
		assertEquals("下载", text(R.id.image_detail_down_text));
		// Tapping the info area opens GameDetailActivity with the game's name and its page path
		// resolved to a full URL.
		activity.findViewById(R.id.relative_detail).performClick();
		Intent game = shadowOf(activity).getNextStartedActivity();
		assertEquals(GameDetailActivity.class.getName(), game.getComponent().getClassName());
		assertEquals("三国战纪", game.getStringExtra("M_TITLE"));
		assertEquals("http://m.gamesite.example/games/20140520.html", game.getStringExtra("M_URL"));

		// The record's fields are split on "|" as name, icon, id, size and path. Here the size
		// field holds text, so the card shows no size and offers no download.
		page.getDownloadInfo("新游|http://img.gamestore.example/new.png|106|新游预告|/games/20140701.html");
		assertEquals("游戏大小：暂无大小", text(R.id.text_detail_size));
		assertEquals("暂无下载", text(R.id.image_detail_down_text));

		// installed and synced, with no download: the card starts the game
		ComponentName launcher = Host.launcher(Host.install("com.example.game.sanguo", "2.0.1"));
		// Sends the game-list update through the app's httpUtils so that the local game manager
		// learns id 102. waitFor blocks until that has happened.
		MyApplication app = MyApplication.getInstance();
		app.httpUtils.send(HttpMethod.POST, "http://m.gamesite.example/game/post.php?action=update_game", new TotalGamesCallBack(app, null));
		Host.waitFor(() -> DownloadService.getLocalGameManager(app).hasGame("102"));
		// With the package installed and the game known locally, the same record now shows the
		// start label instead of the download label.
		page.getDownloadInfo(GameDetailActivityTest.SANGUO);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("启动", text(R.id.image_detail_down_text));
		// The button starts the installed package's launcher activity, and it sends no
		// MO365.Game.Down call to the page.
		activity.findViewById(R.id.image_detail_down).performClick();
		assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
		assertFalse(loaded().contains("MO365.Game.Down"));
	}

	@Test
	public void aRefusedUploadShowsTheServersMessage() throws Exception {
		open("/bbs/forum-102-0-1.html");
		// openPhoto starts a picker for a result. The test answers it with a Pictures URI whose
		// file holds plain text, and the server's refusal appears as a toast.
		page.openPhoto();
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		byte[] notAnImage = "hello".getBytes("UTF-8");
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Pictures.pick("note.txt", notAnImage)));
		Host.waitFor(() -> ShadowToast.showedToast("上传失败:只能上传jpg、png、gif图片"));
		// A failed upload leaves the page where it was, without a reload.
		assertEquals("http://m.gamesite.example/bbs/forum-102-0-1.html", loaded());
	}

	@Test
	public void aPictureWithoutAFileUploadsNothingAndAFailedUploadStopsWaiting() throws Exception {
		// The number of uploads the backend has received so far. Comparing against it later shows
		// that no new upload was sent.
		int uploads = Host.backend().uploads().size();
		open("/bbs/forum-102-0-1.html");
		page.openPhoto();
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		// This URI is not served by Pictures, so there is no file behind it. No waiting dialog
		// shows and nothing is uploaded.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.cloud/photos/1")));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(uploads, Host.backend().uploads().size());
		// With the backend unreachable, a real file's upload fails. The test waits until the
		// waiting dialog closes, then checks that the page did not move.
		Host.offline();
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Pictures.pick("a.png", new byte[] { 1 })));
		Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("http://m.gamesite.example/bbs/forum-102-0-1.html", loaded());
	}

	@Test
	public void aLinkToAnotherSiteOpensInTheBrowserAndAMissingGameStartsNothing() {
		open("/games/news/1.html");
		WebViewClient client = shadowOf(web).getWebViewClient();
		// For a host the app does not keep in the web view, shouldOverrideUrlLoading returns true
		// and hands the link to an ACTION_VIEW intent.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://www.elsewhere.org/page.html"));
		assertEquals("http://m.gamesite.example/games/news/1.html", loaded());
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.elsewhere.org/page.html", browser.getDataString());
		// This host, unlike the one above, loads inside the web view itself.
		client.shouldOverrideUrlLoading(web, "http://m.gamehub.example/games/2.html");
		assertEquals("http://m.gamehub.example/games/2.html", loaded());
		// Asking to run a package that is not installed starts nothing.
		page.runGame("com.example.game.missing");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void backClosesTheEditorFirstThenThePageAndOtherKeysDoNeither() {
		open("/bbs/forum-102-0-1.html");
		// Marks the reply editor as open, so the first back press goes to the page.
		page.isPublish();
		// A key other than back neither loads a script nor finishes the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals("http://m.gamesite.example/bbs/forum-102-0-1.html", loaded());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("javascript:MO365.Editor.closereplay();", loaded());
		assertFalse(activity.isFinishing());
		// The first back press cleared the editor state, so this press finishes the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theFloatIconCanBeDraggedAndOpensTheDownloads() {
		open("/games/news/1.html");
		// The float icon is added to the window manager as a FloatView2. The loop keeps the last
		// such view it finds.
		page.showFloatWindow();
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		View icon = null;
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (view instanceof FloatView2) icon = view;
		}
		// The test keeps this object and reads it again after the drag, so the drag must move the
		// window by changing these fields on the shared object.
		WindowManager.LayoutParams params = MyApplication.getInstance().getWindowParams();
		int x = params.x;
		int y = params.y;
		// Worked example: a press at (x+10, y+10) and a move to (x+210, y-290) is a shift of (200,
		// -300), so the window ends at (x+200, y-300). A drag opens nothing.
		touch(icon, MotionEvent.ACTION_DOWN, x + 10, y + 10);
		touch(icon, MotionEvent.ACTION_MOVE, x + 210, y - 290);
		touch(icon, MotionEvent.ACTION_UP, x + 210, y - 290);
		assertEquals(x + 200, params.x);
		assertEquals(y - 300, params.y);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// A press and release at the same point counts as a tap and opens DownloadIndexActivity.
		touch(icon, MotionEvent.ACTION_DOWN, params.x + 10, params.y + 10);
		touch(icon, MotionEvent.ACTION_UP, params.x + 10, params.y + 10);
		assertEquals(DownloadIndexActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** A touch at these screen coordinates, as the float window (placed below the status bar) receives it. */
	private static void touch(View icon, int action, int rawX, int rawY) {
		WindowManager.LayoutParams params = MyApplication.getInstance().getWindowParams();
		MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, rawX, rawY, 0);
		// Subtracts the window's origin and the status bar height, so the event's local
		// coordinates are measured from the icon's own top-left corner.
		event.offsetLocation(-params.x, -params.y - SystemUtils.getStatusBarHeight(icon.getContext()));
		icon.dispatchTouchEvent(event);
	}
}
