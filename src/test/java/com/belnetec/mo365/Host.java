package com.belnetec.mo365;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import backend.PortalBackend;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * The host's part in the tests: the device's phone id, the backend replacement as the HTTP
 * proxy, and the main looper run until something has happened.
 */
public final class Host {

	private static PortalBackend backend;

	private Host() {
	}

	/** The backend replacement, started once and answering every http host through the proxy. */
	public static synchronized PortalBackend backend() throws IOException {
		if (backend == null) {
			backend = PortalBackend.start();
		}
		backend.useAsProxy();
		return backend;
	}

	/** Sends the app's HTTP to a port where nothing listens. */
	public static void offline() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
	}

	/** Gives the device the phone id the app reads. */
	public static void device() {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
	}

	/** Runs the main looper until the condition holds; fails after 10 seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(0);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
