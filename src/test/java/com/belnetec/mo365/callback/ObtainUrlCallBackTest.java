/*
 * Tests ObtainUrlCallBack by fetching the ad config through the application's httpUtils and
 * collecting what the callback sends to a main-thread Handler. A normal answer arrives as
 * LOAD_IMG_URL_SUCCESS with an AdEntity. An unreachable backend or an empty body arrives as
 * LOAD_IMG_URL_FAIL. The class implements ContentValue so that its constants can be used
 * unqualified.
 */
package com.belnetec.mo365.callback;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belnetec.mo365.Host;
import com.belnetec.mo365.base.MyApplication;
import com.belnetec.mo365.bean.AdEntity;
import com.belnetec.mo365.bean.ContentValue;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObtainUrlCallBackTest implements ContentValue {

	private final List<Message> messages = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The Looper recycles a Message after handling it, so the handler keeps a copy.
			messages.add(Message.obtain(msg));
		}
	};

	private void fetchAd() {
		MyApplication application = (MyApplication) RuntimeEnvironment.getApplication();
		application.httpUtils.send(GET, "http://m.gamesite.example/app/ad/config.txt", new ObtainUrlCallBack(handler));
		// Blocks until at least one message has arrived; the tests read only the first one.
		Host.waitFor(() -> !messages.isEmpty());
	}

	@Test
	public void theAdConfigComesBackAsAnAdEntity() throws Exception {
		Host.backend();
		fetchAd();
		assertEquals(LOAD_IMG_URL_SUCCESS, messages.get(0).what);
		AdEntity ad = (AdEntity) messages.get(0).obj;
		assertEquals("http://img.gamesite.example/ad/20140612_launch.jpg", ad.image_url);
		assertEquals("/games/20140520.html", ad.game_url);
	}

	@Test
	public void anUnreachableBackendOrAnEmptyConfigReportsTheFailure() throws Exception {
		Host.offline();
		fetchAd();
		assertEquals(LOAD_IMG_URL_FAIL, messages.get(0).what);
		// Cleared so that the second fetch's result sits at index 0.
		messages.clear();
		HttpServer server = Host.answering("");
		try {
			fetchAd();
		} finally {
			// The stub server is stopped even if the fetch fails, so later tests do not reach it.
			server.stop(0);
		}
		assertEquals(LOAD_IMG_URL_FAIL, messages.get(0).what);
	}
}
