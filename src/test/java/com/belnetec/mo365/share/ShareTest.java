/*
 * Drives the share dialogs of the portal, news and game pages through ShareSDK platforms, checking
 * what each platform was last given, the notification tickers, toasts and the SHARE_RESULT_ACTION
 * broadcasts that the tests count as rewards. share opens a dialog from a button, pick clicks a
 * grid position and idles the main looper, and shared reads a platform's last ShareParams. The
 * Tickers shadow records every notification as "id ticker" because the program cancels each at
 * once; setUp empties it and resets the static ShareUtills.SHARE_NEWS, which would otherwise carry
 * from one test to the next. The backend records the user ids of rewarded shares.
 */
package com.belnetec.mo365.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import backend.PortalBackend;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.authorize.AuthorizeAdapter;

import com.belnetec.mo365.Host;
import com.belnetec.mo365.R;
import com.belnetec.mo365.activity.GameDetailActivity;
import com.belnetec.mo365.activity.MainActivity;
import com.belnetec.mo365.activity.NewsActivity;
import com.belnetec.mo365.base.MyApplication;
import com.belnetec.mo365.setting.MyShareAdapter;
import com.belnetec.mo365.utils.PreferencesUtils;
import com.belnetec.mo365.view.PullToRefreshWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareTest.Tickers.class)
public class ShareTest {

	/** Keeps "id ticker" of every notification: the program cancels each one at once. */
	@Implements(NotificationManager.class)
	public static class Tickers extends ShadowNotificationManager {
		/**
		 * Static so the tests read it without the shadow instance; cleared in setUp and again
		 * before each action a test checks.
		 */
		static final List<String> shown = new ArrayList<String>();

		@Implementation
		protected void notify(int id, Notification notification) {
			// Recorded before the superclass call, so a later cancel cannot lose it.
			shown.add(id + " " + notification.tickerText);
			super.notify(id, notification);
		}
	}

	private static final String TEXT = "摸摸手游帮：好玩的手游、礼包和开服信息，玩游戏还能赚M币，快来一起玩吧！";
	private static final String URL = "http://m.gamehub.example/app/";
	/**
	 * The tickers of a finished share: 1000 while fetching, then 2000 on success.
	 */
	private static final List<String> DONE = Arrays.asList("1000 正在获取分享信息。。。", "2000 分享成功。。。");
	private PortalBackend backend;

	@Before
	public void setUp() throws Exception {
		Host.device();
		backend = Host.backend();
		Tickers.shown.clear();
		ShareUtills.SHARE_NEWS = false; // a fresh process
	}

	private static WebView web(Activity activity, int id) {
		return ((PullToRefreshWebView) activity.findViewById(id)).getRefreshableView();
	}

	private static MainActivity portal() {
		// Each call builds a new MainActivity, so a test can open a fresh portal after another
		// page.
		MainActivity portal = Robolectric.buildActivity(MainActivity.class).setup().get();
		// its update dialog (version 2.2 is out) comes first
		Host.waitFor(() -> ((MyApplication) RuntimeEnvironment.getApplication()).isUpdate);
		// the page has the focus, as on a device (the host's WebView takes none)
		shadowOf(portal).setCurrentFocus(web(portal, R.id.webView));
		return portal;
	}

	private static <T extends Activity> T page(Class<T> type, String url) {
		// News and game pages take their title and URL as the M_TITLE and M_URL extras; the URL
		// here is a path only.
		return Robolectric.buildActivity(type, new Intent().putExtra("M_TITLE", "页面").putExtra("M_URL", url)).setup().get();
	}

	/** Taps the share button; the grid of the dialog it opens. */
	private static GridView share(Activity activity, int button) {
		activity.findViewById(button).performClick();
		return (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.grid_share);
	}

	private static void pick(GridView grid, int position) {
		// The item view comes from the adapter as the grid would build it; idling lets the share's
		// posted callbacks finish before the asserts.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String name(GridView grid, int position) {
		return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.share_type)).getText().toString();
	}

	private static Platform.ShareParams shared(String platform) {
		// null when the platform has shared nothing, as after an authorization alone.
		return ShareSDK.getPlatform(RuntimeEnvironment.getApplication(), platform).getLastShared();
	}

	private static int rewards() {
		// Counts SHARE_RESULT_ACTION among all broadcasts the app sent in this test; each rewarded
		// success sends one.
		int n = 0;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("SHARE_RESULT_ACTION".equals(intent.getAction())) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void thePortalShareButtonSharesTheAppTextUrlAndImage() {
		MainActivity portal = portal();
		// Grid positions 2 to 5 hold these platforms; 0 and 1 are the two weibo platforms and 6 is
		// More.
		String[] platforms = { "QZone", "QQ", "Wechat", "WechatMoments" };
		for (int i = 0; i < platforms.length; i++) {
			GridView grid = share(portal, R.id.share_1);
			assertEquals(7, grid.getCount());
			assertEquals("新浪微博", name(grid, 0));
			assertEquals("更多", name(grid, 6));
			Tickers.shown.clear();
			pick(grid, i + 2);
			// Picking an item closes the dialog.
			assertFalse(grid.isAttachedToWindow());
			Platform.ShareParams params = shared(platforms[i]);
			assertEquals(TEXT, params.get("text"));
			assertEquals(URL, params.get("url"));
			assertEquals("http://m.gamesite.example/app/share.png", params.get("imageUrl"));
			// Only WechatMoments (i == 3) takes the full text as title; the others take the short
			// app name.
			assertEquals(i == 3 ? TEXT : "摸摸手游帮", params.get("title"));
			assertEquals(DONE, Tickers.shown);
			// One reward per share: 1 after QZone, 4 after WechatMoments.
			assertEquals(i + 1, rewards());
		}
		// More hands the text and URL, joined by a space, to an ACTION_SEND intent.
		pick(share(portal, R.id.share_1), 6);
		Intent send = shadowOf(portal).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(TEXT + " " + URL, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void weiboAuthorizesFirstThenSharesTheEditedText() {
		MainActivity portal = portal();
		String[] platforms = { "SinaWeibo", "TencentWeibo" };
		for (int i = 0; i < 2; i++) {
			// The first pick of a weibo platform only authorizes: a toast, the 1000 authorizing
			// ticker and nothing shared.
			pick(share(portal, R.id.share_1), i);
			assertEquals("授权成功,再次点击分享即可", ShadowToast.getTextOfLatestToast());
			assertEquals(Arrays.asList("1000 正在获取授权信息。。。"), Tickers.shown);
			assertNull(shared(platforms[i]));
			// the authorization page, restyled by the app's adapter: no title bar
			AuthorizeAdapter page = ShareSDK.getPlatform(portal, platforms[i]).getLastAdapter();
			assertTrue(page instanceof MyShareAdapter);
			assertEquals(View.GONE, page.getTitleLayout().getVisibility());
			// Later picks open an edit dialog prefilled with the text and a newline; tickers are
			// cleared before each button, so the checks after the loop see only the OK pass and
			// its edited text.
			for (int button : new int[] { R.id.btn_share_cancel, R.id.btn_share_ok }) {
				Tickers.shown.clear();
				pick(share(portal, R.id.share_1), i);
				Dialog edit = ShadowDialog.getLatestDialog();
				EditText text = (EditText) edit.findViewById(R.id.share_et_1);
				assertEquals(TEXT + "\n", text.getText().toString());
				text.setText("好玩 " + i);
				edit.findViewById(button).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				assertFalse(edit.isShowing());
			}
			assertEquals("好玩 " + i, shared(platforms[i]).get("text"));
			assertEquals(URL, shared(platforms[i]).get("url"));
			assertEquals(DONE, Tickers.shown);
			Tickers.shown.clear();
		}
		// One reward per platform, two in all, though each was picked three times.
		assertEquals(2, rewards());
	}

	@Test
	public void theWeiboEditDialogClosesAndSharesOnAPageWithoutFocus() {
		// A news page has no focused view, unlike the portal; the edit dialog must still close on
		// either button.
		NewsActivity page = page(NewsActivity.class, "/news/3.html");
		pick(share(page, R.id.share), 0); // authorizes
		assertNull(page.getCurrentFocus());
		for (int button : new int[] { R.id.btn_share_cancel, R.id.btn_share_ok }) {
			pick(share(page, R.id.share), 0);
			Dialog edit = ShadowDialog.getLatestDialog();
			edit.findViewById(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(edit.isShowing());
		}
		// The OK pass shares the prefilled text unchanged.
		assertEquals(TEXT + "\n", shared("SinaWeibo").get("text"));
	}

	@Test
	public void aSuccessfulShareEarnsTheRewardOnlyWhenLoggedIn() {
		MainActivity portal = portal();
		int before = backend.shares().size();
		// With nobody signed in the share still broadcasts a result but records nobody at the
		// backend; after sign-in the same share records 10001 only.
		pick(share(portal, R.id.share_1), 3);
		assertEquals(1, rewards());
		PreferencesUtils.putBoolean(portal, "is_login", true);
		PreferencesUtils.putString(portal, "user_id", "10001");
		pick(share(portal, R.id.share_1), 3);
		Host.waitFor(() -> backend.shares().size() > before);
		assertEquals(Arrays.asList("10001"), backend.shares().subList(before, backend.shares().size()));
	}

	@Test
	public void aCancelledOrFailedShareShowsItAndEarnsNothing() {
		NewsActivity page = page(NewsActivity.class, "/news/1.html");
		Platform qzone = ShareSDK.getPlatform(page, "QZone");
		// The listeners are called directly: a cancel posts the 3000 ticker, an error only toasts,
		// and neither counts as a reward.
		new SharePlatformListener(page, null).onCancel(qzone, Platform.ACTION_SHARE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("3000 分享取消"), Tickers.shown);
		new SharePlatformListener(page, null).onError(qzone, Platform.ACTION_SHARE, new Exception());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Tickers.shown.size());
		assertEquals(0, rewards());
		// The authorize listener answers a cancel and an error with toasts only.
		new AuthorizePlatformListener(page).onCancel(qzone, Platform.ACTION_AUTHORIZING);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("授权取消", ShadowToast.getTextOfLatestToast());
		new AuthorizePlatformListener(page).onError(qzone, Platform.ACTION_AUTHORIZING, new Exception());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aGamePageSharesTheGameWithTheFeedItemFirst() {
		GameDetailActivity page = page(GameDetailActivity.class, "/games/102.html");
		WebView webView = web(page, R.id.web_games_detail);
		GameDetailActivity.JsObject js = (GameDetailActivity.JsObject) shadowOf(webView).getJavascriptInterface("android");
		// Both calls pass fields joined by |; shareGame gives name, page URL, icon and download
		// URL.
		js.getDownloadInfo("三国战纪|http://img.gamestore.example/102.png|102|12M|/games/102.html");
		js.shareGame("三国战纪|http://m.gamesite.example/games/102.html|http://img.gamestore.example/102.png|http://m.gamesite.example/d/102");
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = share(page, R.id.share);
		// With game content the grid has 8 items, the feed item first; picking it loads openShare
		// with the page URL and 1.
		assertEquals(8, grid.getCount());
		assertEquals("动态", name(grid, 0));
		String feed = "javascript:MO365.Dgt.openShare('" + webView.getUrl() + "',1);";
		pick(grid, 0);
		assertEquals(feed, shadowOf(webView).getLastLoadedUrl());
		// Position 3 is QZone here, one later than on the portal's grid; the text names the game,
		// the page is told through shareGame with id 102, and no reward follows.
		pick(share(page, R.id.share), 3);
		assertTrue(((String) shared("QZone").get("text")).startsWith("好游戏当然要分享，我刚在@乐玩盒子  下载了三国战纪，"));
		assertEquals("http://m.gamesite.example/games/102.html", shared("QZone").get("url"));
		assertEquals("javascript:MO365.Dgt.shareGame('102');", shadowOf(webView).getLastLoadedUrl());
		assertEquals(0, rewards());
	}

	@Test
	public void aNewsPageSharesTheAppUntilItsContentArrivesAndEarnsNoReward() {
		NewsActivity page = page(NewsActivity.class, "/news/1.html");
		WebView webView = web(page, R.id.web_detail);
		NewsActivity.JsObject js = (NewsActivity.JsObject) shadowOf(webView).getJavascriptInterface("android");
		// Before shareNews the page shows the app's 7-item grid, and shareInvite with an empty
		// string leaves it so.
		assertEquals(7, share(page, R.id.share).getCount());
		js.shareInvite("");
		assertEquals(7, ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.grid_share)).getCount());
		js.shareNews("新服开启|http://m.gamesite.example/news/1.html|http://img.gamesite.example/1.png");
		GridView grid = share(page, R.id.share);
		assertEquals(8, grid.getCount());
		// 0 in the feed call marks news, where a game page passes 1.
		String feed = "javascript:MO365.Dgt.openShare('" + webView.getUrl() + "',0);";
		// Position 4 is QQ in the 8-item grid: the news title and URL go out joined by a space,
		// and the feed script is not loaded.
		pick(grid, 4);
		assertEquals("新服开启 http://m.gamesite.example/news/1.html", shared("QQ").get("text"));
		assertEquals("http://img.gamesite.example/1.png", shared("QQ").get("imageUrl"));
		assertNotEquals(feed, shadowOf(webView).getLastLoadedUrl());
		pick(share(page, R.id.share), 0);
		assertEquals(feed, shadowOf(webView).getLastLoadedUrl());
		assertEquals(0, rewards());
		// the app's next share, signed in, earns its reward
		PreferencesUtils.putBoolean(page, "is_login", true);
		PreferencesUtils.putString(page, "user_id", "10001");
		int before = backend.shares().size();
		// A fresh portal's share earns the reward and a backend record, as the news page's shares
		// did not.
		pick(share(portal(), R.id.share_1), 3);
		assertEquals(1, rewards());
		Host.waitFor(() -> backend.shares().size() > before);
	}

	@Test
	public void aPageSharesToMomentsAndQzoneAtOnceWithoutReward() {
		NewsActivity page = page(NewsActivity.class, "/news/2.html");
		NewsActivity.JsObject js = (NewsActivity.JsObject) shadowOf(web(page, R.id.web_detail)).getJavascriptInterface("android");
		// These bridge calls share at once with no dialog, each taking title|url|image.
		js.shareToWeixin("签到领M币|http://m.gamehub.example/qd/|http://img.gamesite.example/qd.png");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("签到领M币", shared("WechatMoments").get("title"));
		assertEquals("http://m.gamehub.example/qd/", shared("WechatMoments").get("url"));
		js.shareToQzone("转币|http://m.gamehub.example/zb/|http://img.gamesite.example/zb.png");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("转币", shared("QZone").get("text"));
		assertEquals("http://img.gamesite.example/zb.png", shared("QZone").get("imageUrl"));
		assertEquals(0, rewards());
		// the flag holds back one reward only
		new SharePlatformListener(page, null).onComplete(ShareSDK.getPlatform(page, "QZone"), Platform.ACTION_SHARE, null);
		shadowOf(Looper.getMainLooper()).idle();
		// A later success outside these bridge calls broadcasts its reward again.
		assertEquals(1, rewards());
	}
}
