/*
 * Checks GameDetailActivity through its web view and the JavaScript object the activity registers
 * under the name "android". open() builds the activity with a title and URL extra. It then takes
 * the page object from the web view and calls getDownloadInfo with SANGUO, the way a loaded page
 * would, so the activity knows the game id 102. The tests then act either as the user (clicks and
 * keys) or as the page (calls on the object). They check the last URL the web view loaded and the
 * intents the activity started. The device and backend replacement are set up again before each
 * test.
 */
package com.belnetec.mo365.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.belnetec.mo365.Host;
import com.belnetec.mo365.R;
import com.belnetec.mo365.playvideo.PlayVideoActivity;
import com.belnetec.mo365.utils.PreferencesUtils;
import com.belnetec.mo365.view.ImageTextButton;
import com.belnetec.mo365.view.PullToRefreshWebView;

import backend.PortalBackend;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameDetailActivityTest {

	/**
	 * The fields are separated by "|": title, icon URL, game id, size and page path. The id 102 is
	 * what the favorite and forum URLs below are built from.
	 */
	static final String SANGUO = "三国战纪|http://img.gamestore.example/sanguo.png|102|25.3M|/games/20140520.html";

	private PortalBackend backend;
	private GameDetailActivity activity;
	private WebView web;
	private GameDetailActivity.JsObject page;

	@Before
	public void setUp() throws Exception {
		Host.device();
		backend = Host.backend();
	}

	private void open(String url) {
		Intent intent = new Intent().putExtra("M_TITLE", "三国战纪").putExtra("M_URL", url);
		// setup() runs the activity through create, start and resume, so the first page load has
		// happened when open returns.
		activity = Robolectric.buildActivity(GameDetailActivity.class, intent).setup().get();
		web = ((PullToRefreshWebView) activity.findViewById(R.id.web_games_detail)).getRefreshableView();
		page = (GameDetailActivity.JsObject) shadowOf(web).getJavascriptInterface("android");
		// This stands in for the page handing over its game data once loaded. The tests that
		// follow rely on the id from it.
		page.getDownloadInfo(SANGUO);
	}

	private String loaded() {
		return shadowOf(web).getLastLoadedUrl();
	}

	/**
	 * A path is joined to the site prefix, while a URL that starts with a scheme is loaded
	 * unchanged, on either host.
	 */
	@Test
	public void aPathGetsTheSiteAndAFullUrlStaysAsItIs() {
		open("/games/20140520.html");
		assertEquals("http://m.gamesite.example/games/20140520.html", loaded());
		assertEquals("三国战纪", ((TextView) activity.findViewById(R.id.text_title)).getText().toString());
		open("http://m.gameportal.example/games/20140520.html");
		assertEquals("http://m.gameportal.example/games/20140520.html", loaded());
		open("http://m.gamesite.example/games/20140418.html");
		assertEquals("http://m.gamesite.example/games/20140418.html", loaded());
	}

	@Test
	public void favoriteTogglesThroughThePageOnlyWhenLoggedIn() {
		open("/games/20140520.html");
		// Without the is_login preference the click loads nothing new and shows no toast.
		activity.findViewById(R.id.favorites).performClick();
		assertEquals("http://m.gamesite.example/games/20140520.html", loaded());
		assertFalse(ShadowToast.showedToast("喜欢成功"));

		PreferencesUtils.putBoolean(RuntimeEnvironment.getApplication(), "is_login", true);
		activity.findViewById(R.id.favorites).performClick();
		// The JavaScript call carries the id 102 from SANGUO.
		assertEquals("javascript:MO365.Game.Favorite(102);", loaded());
		assertEquals("喜欢成功", ShadowToast.getTextOfLatestToast());
		// Once the page reports the favorite as set, the next click calls disFavorite instead.
		page.favorite("1"); // the page confirms
		activity.findViewById(R.id.favorites).performClick();
		assertEquals("javascript:MO365.Game.disFavorite(102);", loaded());
		assertEquals("取消喜欢", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theCommunityButtonOpensTheForumThenTheEditor() {
		open("/games/20140520.html");
		ImageTextButton bbs = (ImageTextButton) activity.findViewById(R.id.bbs);
		// The first click opens the forum page for game 102. After the page calls openForum, the
		// same button opens the editor.
		bbs.performClick();
		assertEquals("http://m.gamesite.example/bbs/forum-102-0-1.html", loaded());
		page.openForum();
		bbs.performClick();
		assertEquals("javascript:MO365.Editor.open();", loaded());
	}

	@Test
	public void thePageOpensTheImageBrowserThePlayerAndTheNextPage() {
		open("/games/20140520.html");
		page.showGameImg("1", new String[] { "http://img.gamestore.example/s1.png", "http://img.gamestore.example/s2.png" });
		Intent images = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageBrowserActivity.class.getName(), images.getComponent().getClassName());
		// The index goes through as the string the page passed.
		assertEquals("1", images.getStringExtra("index"));
		assertEquals(Arrays.asList("http://img.gamestore.example/s1.png", "http://img.gamestore.example/s2.png"),
				images.getStringArrayListExtra("list"));

		page.playVideo("http://video.gamesite.example/sanguo.mp4");
		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayVideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("http://video.gamesite.example/sanguo.mp4", video.getStringExtra("M_URL"));

		// openWeb takes "title|path". A game path opens another detail screen with the path still
		// relative, while any other path opens NewsActivity.
		page.openWeb("三国战纪|/games/20140603.html");
		Intent game = shadowOf(activity).getNextStartedActivity();
		assertEquals(GameDetailActivity.class.getName(), game.getComponent().getClassName());
		assertEquals("/games/20140603.html", game.getStringExtra("M_URL"));
		page.openWeb("客服|/member/faq.php");
		assertEquals(NewsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPickedPictureIsUploadedAndItsUrlGivenToThePage() throws Exception {
		open("/games/20140520.html");
		page.openPhoto();
		// openPhoto starts a GET_CONTENT picker for a result, and the result is handed back below
		// as if a file had been picked.
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0 };
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Pictures.pick("shot.png", png)));
		// The upload runs off the main thread, so the test waits until the page has been given a
		// URL.
		Host.waitFor(() -> loaded().startsWith("javascript:editor.appbackimg"));
		String url = backend.uploads().get(backend.uploads().size() - 1).url();
		assertEquals("javascript:editor.appbackimg('" + url + "')", loaded());
		// The exact bytes picked must reach the backend's last upload unchanged.
		assertTrue(Arrays.equals(png, backend.uploads().get(backend.uploads().size() - 1).bytes()));
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLinkToAnotherSiteOpensInTheBrowser() {
		open("/games/20140520.html");
		// Returning true means the web view does not load the link itself, so the page stays as it
		// was and the link goes to a view intent instead.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.elsewhere.org/page.html"));
		assertEquals("http://m.gamesite.example/games/20140520.html", loaded());
		assertEquals("http://www.elsewhere.org/page.html", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void backClosesTheEditorFirstThenThePageAndOtherKeysDoNeither() {
		open("/games/20140520.html");
		// The page reports that the editor is open.
		page.isPublish();
		// A key other than back neither changes the page nor starts anything.
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals("http://m.gamesite.example/games/20140520.html", loaded());
		assertNull(shadowOf(activity).getNextStartedActivity());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("javascript:MO365.Editor.close();", loaded());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// With the editor closed, back finishes the screen and starts MainActivity, because the
		// task list set up in this test says no MainActivity is below.
		assertTrue(activity.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// With MainActivity at the base of the task, the back button finishes without starting
		// another MainActivity.
		task.baseActivity = new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class);
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
		open("/games/20140520.html");
		activity.findViewById(R.id.back).performClick();
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
