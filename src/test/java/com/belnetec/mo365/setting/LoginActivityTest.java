/*
 * Exercises sign-in and sign-out: the portal page's JavaScript bridge leads to WaitingLogin and
 * then LoginActivity, which signs in through QQ when its package is installed or through a web
 * page otherwise, posts to the backend and stores the user in the momogames preferences. Success
 * is checked through the stored keys, the JPush alias, a toast, a login-state broadcast whose
 * script must reach the portal's WebView, and the next activity started. A server failure, an
 * unreadable answer and a cancelled sign-in must leave no user_id behind. Each test starts from
 * Host.device() and picks its server with Host.backend(), Host.offline() or Host.answering().
 */
package com.belnetec.mo365.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import backend.PortalBackend;
import cn.jpush.android.api.JPushInterface;

import com.belnetec.mo365.Host;
import com.belnetec.mo365.R;
import com.belnetec.mo365.activity.MainActivity;
import com.belnetec.mo365.activity.NewsActivity;
import com.belnetec.mo365.activity.WaitingLogin;
import com.belnetec.mo365.base.MyApplication;
import com.belnetec.mo365.view.PullToRefreshWebView;
import com.sun.net.httpserver.HttpServer;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private MyApplication app;

	@Before
	public void setUp() {
		Host.device();
		app = (MyApplication) RuntimeEnvironment.getApplication();
	}

	private SharedPreferences prefs() {
		// The file the app's login keys are stored in, opened in private mode (0).
		return app.getSharedPreferences("momogames", 0);
	}

	private void installQQ() {
		// Version null: the package only has to be present for the QQ path.
		Host.install("com.tencent.mobileqq", null);
	}

	private LoginActivity signInWithQQ() {
		installQQ();
		// QQ is installed first so setup takes the QQ path; the wait covers success and failure,
		// since both end by finishing the activity.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Host.waitFor(login::isFinishing);
		return login;
	}

	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The newest broadcast the app sent; an empty list throws instead.
		return sent.get(sent.size() - 1);
	}

	@Test
	public void thePersonalPageAsksForSignInAndQQSignsIn() throws Exception {
		PortalBackend backend = Host.backend();
		installQQ();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView page = ((PullToRefreshWebView) main.findViewById(R.id.webView)).getRefreshableView();
		((MainActivity.JsObject) shadowOf(page).getJavascriptInterface("android")).waitingLogin("user1");
		// Calling the bridge's waitingLogin as the page would must start WaitingLogin.
		Intent toWaiting = shadowOf(main).getNextStartedActivity();
		assertEquals(WaitingLogin.class.getName(), toWaiting.getComponent().getClassName());

		WaitingLogin waiting = Robolectric.buildActivity(WaitingLogin.class, toWaiting).setup().get();
		ViewGroup screen = (ViewGroup) ((ViewGroup) waiting.findViewById(android.R.id.content)).getChildAt(0);
		// The button that moves on is found as the last child of the content root, so a change in
		// that layout's child order breaks this step.
		screen.getChildAt(screen.getChildCount() - 1).performClick();
		assertTrue(waiting.isFinishing());
		Intent toLogin = shadowOf(waiting).getNextStartedActivity();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		Host.waitFor(login::isFinishing);

		// The backend's record of the login post: the stored name and avatar must match what was
		// posted, and the stored id is the backend's, five digits starting with 1, such as 10001.
		Map<String, String> posted = backend.lastLogin();
		assertEquals("860000000000001", posted.get("phoneid"));
		assertEquals(posted.get("mname"), prefs().getString("user_name", null));
		assertEquals(posted.get("mavatar"), prefs().getString("user_icon", null));
		assertEquals("1", prefs().getString("user_grade", null));
		assertTrue(prefs().getBoolean("is_login", false));
		String userId = prefs().getString("user_id", null);
		assertTrue(userId.matches("1\\d{4}"));
		assertEquals(userId, JPushInterface.getAlias());
		assertEquals("登陆成功", ShadowToast.getTextOfLatestToast());
		// The broadcast's script carries the posted nid and acode, and the portal page must load
		// the same script, which ties the broadcast to MainActivity's WebView.
		String script = lastBroadcast().getStringExtra("KEY_LOGIN_STATE_TARGET");
		assertTrue(script.startsWith("javascript:App.loginWithApp('" + posted.get("nid") + "','" + posted.get("acode") + "'"));
		assertEquals(script, shadowOf(page).getLastLoadedUrl());
		// After a QQ sign-in the user is taken to the personal center page.
		Intent center = shadowOf(login).getNextStartedActivity();
		assertEquals(NewsActivity.class.getName(), center.getComponent().getClassName());
		assertEquals("个人中心", center.getStringExtra("M_TITLE"));
		assertEquals("http://m.sample-site.example/member/", center.getStringExtra("M_URL"));
		assertFalse(app.isUser);
	}

	@Test
	public void withoutQQTheLoginPageSignsInOrFails() throws Exception {
		Host.backend();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Without QQ the activity loads the web oauth page, which the test then fetches itself.
		String url = shadowOf(login.webView).getLastLoadedUrl();
		assertEquals("http://m.sample-site.example/app/qq2.1/oauth/index.php?_callback=android", url);
		String html;
		try (InputStream in = new URL(url).openStream()) {
			html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
		// The page's call to android.getUserInfo with four quoted arguments is found and replayed
		// on the activity's bridge, as the WebView would.
		Matcher call = Pattern.compile("android\\.getUserInfo\\('(.*?)','(.*?)','(.*?)','(.*?)'\\)").matcher(html);
		assertTrue(call.find());
		login.object.getUserInfo(call.group(1), call.group(2), call.group(3), call.group(4));
		assertEquals("10001", prefs().getString("user_id", null));
		assertEquals("小明", prefs().getString("user_name", null));
		assertEquals("3", prefs().getString("user_grade", null));
		assertEquals("http://img.gamesite.example/avatar/10001.png", prefs().getString("user_icon", null));
		assertTrue(prefs().getBoolean("is_login", false));
		assertTrue(lastBroadcast().hasExtra("KEY_LOGIN_STATE_TARGET"));
		assertEquals("10001", JPushInterface.getAlias());
		// The web path finishes without opening the personal center, unlike the QQ path.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(login.isFinishing());

		// Cleared so the failure below cannot see the user stored above.
		prefs().edit().clear().commit();
		LoginActivity failed = Robolectric.buildActivity(LoginActivity.class).setup().get();
		failed.object.onFailed();
		assertEquals("登录失败!", ShadowToast.getTextOfLatestToast());
		assertTrue(failed.isFinishing());
		assertFalse(prefs().contains("user_id"));
	}

	@Test
	public void aSignInTheServerDoesNotTakeSaysSo() {
		// With no server the login post fails, so the QQ sign-in ends with the failure toast and
		// stores no user.
		Host.offline();
		signInWithQQ();
		assertEquals("登录失败!", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().contains("user_id"));
	}

	@Test
	public void theLoginPageKeepsQQsPagesSendsOtherSitesToTheBrowserAndLeavesOnlyOnBack() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		String qq = "https://graph.qq.com/oauth2.0/authorize?client_id=1";
		// One WebViewClient decides: QQ pages load in place, while other sites go to an outside
		// activity with their URL as data and leave the last loaded URL the QQ one.
		shadowOf(login.webView).getWebViewClient().shouldOverrideUrlLoading(login.webView, qq);
		assertEquals(qq, shadowOf(login.webView).getLastLoadedUrl());
		shadowOf(login.webView).getWebViewClient().shouldOverrideUrlLoading(login.webView, "http://www.elsewhere.org/page.html");
		assertEquals(qq, shadowOf(login.webView).getLastLoadedUrl());
		assertEquals("http://www.elsewhere.org/page.html", shadowOf(login).getNextStartedActivity().getDataString());
		// Only the back key finishes the activity; volume up leaves it open.
		login.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(login.isFinishing());
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(login.isFinishing());
	}

	@Test
	public void signingOutForgetsTheUser() throws Exception {
		Host.backend();
		// Signed in first so sign-out has sessions and stored keys to clear.
		signInWithQQ();
		Intent intent = new Intent(app, NewsActivity.class).putExtra("M_TITLE", "个人中心")
				.putExtra("M_URL", "http://m.sample-site.example/member/");
		NewsActivity center = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
		WebView page = ((PullToRefreshWebView) center.findViewById(R.id.web_detail)).getRefreshableView();
		((NewsActivity.JsObject) shadowOf(page).getJavascriptInterface("android")).exitLogin();
		// Sign-out through the personal center's bridge must end both QQ sessions, broadcast the
		// logout script, drop every user key, set is_login false, stop push and finish the page.
		assertFalse(app.mTencent.isSessionValid());
		assertFalse(app.mQQAuth.isSessionValid());
		assertEquals("javascript:Member.Logout()", lastBroadcast().getStringExtra("KEY_LOGIN_STATE_TARGET"));
		for (String key : new String[] {"user_id", "user_name", "user_grade", "user_icon"}) {
			assertNull(prefs().getString(key, null));
		}
		assertFalse(prefs().getBoolean("is_login", true));
		assertTrue(JPushInterface.isPushStopped());
		assertEquals("您已经退出登录", ShadowToast.getTextOfLatestToast());
		assertTrue(center.isFinishing());
	}

	@Test
	public void anAnswerTheClientCannotReadStoresNoUser() throws Exception {
		// A bare 0 cannot be read as a user; the server stops in finally even if the sign-in
		// throws.
		HttpServer server = Host.answering("0");
		try {
			signInWithQQ();
		} finally {
			server.stop(0);
			Host.offline();
		}
		assertFalse(prefs().contains("user_id"));
		assertFalse(prefs().getBoolean("is_login", false));
	}

	@Test
	public void aCancelledQQSignInPostsAndStoresNothing() throws Exception {
		installQQ();
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class);
		// The private listener is read by reflection before setup and wrapped, so QQ's completion
		// becomes a cancel while errors and cancels pass straight through.
		Field field = LoginActivity.class.getDeclaredField("iUiListener");
		field.setAccessible(true);
		final IUiListener listener = (IUiListener) field.get(controller.get());
		field.set(controller.get(), new IUiListener() { // QQ answers that the user backed out
			@Override
			public void onComplete(Object response) {
				listener.onCancel();
			}

			@Override
			public void onError(UiError error) {
				listener.onError(error);
			}

			@Override
			public void onCancel() {
				listener.onCancel();
			}
		});
		// setup runs the QQ sign-in with the wrapped listener; idling lets any posted work finish
		// before the checks.
		LoginActivity login = controller.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs().contains("userdata")); // stored just before the post
		assertFalse(prefs().contains("is_login"));
		assertFalse("登陆成功".equals(ShadowToast.getTextOfLatestToast()));
		// The progress wheel is hidden again and the activity stays open for another try.
		assertEquals(View.GONE, login.progressWheel.getVisibility());
		assertFalse(login.isFinishing());
	}
}
