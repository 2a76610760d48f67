/*
 * Checks that NetworkService keeps MyApplication.netWorkType in step with connectivity broadcasts
 * while it runs, and stops following once destroyed. The network helper rewrites the shadow
 * ConnectivityManager, sends CONNECTIVITY_ACTION and idles the main looper, so the receiver has
 * run before each assertion.
 */
package com.belnetec.mo365.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.belnetec.mo365.Host;
import com.belnetec.mo365.base.MyApplication;
import com.belnetec.mo365.bean.NetWorkType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkServiceTest {

	private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

	/** The host's network becomes wifi, mobile or none (null), then tells the apps. */
	private void network(Integer type) {
		// Both wifi and mobile infos are rewritten every time, only the one matching type
		// connected; network(TYPE_MOBILE) leaves wifi DISCONNECTED and makes mobile active, and
		// null disconnects both and sets no active info.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = null;
		for (int t : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
			boolean on = type != null && type == t;
			NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, t, 0, true, on);
			shadowOf(cm).setNetworkInfo(t, info);
			if (on) {
				active = info;
			}
		}
		shadowOf(cm).setActiveNetworkInfo(active);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Without idling, the broadcast would still be queued when the assertion runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theNetworkTypeFollowsConnectivityChanges() {
		Host.device();
		network(ConnectivityManager.TYPE_WIFI);
		// Wifi was set while no service listened, so this first value must come from the service's
		// own create.
		ServiceController<NetworkService> service = Robolectric.buildService(NetworkService.class).create();
		assertEquals(NetWorkType.TYPE_WIFI, app.netWorkType);
		network(ConnectivityManager.TYPE_MOBILE);
		assertEquals(NetWorkType.TYPE_MOBILE, app.netWorkType);
		network(null);
		assertEquals(NetWorkType.TYPE_NONE, app.netWorkType);

		// stopped, the service no longer follows
		service.destroy();
		// After destroy this broadcast goes unheard and TYPE_NONE remains.
		network(ConnectivityManager.TYPE_WIFI);
		assertEquals(NetWorkType.TYPE_NONE, app.netWorkType);
	}
}
