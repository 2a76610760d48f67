/*
 * Test helper with only static state: one shared backend for the whole run, plus the previous
 * test's application so its pending work can finish before the next test starts. Tests redirect
 * the app's HTTP by setting the http.proxyHost and http.proxyPort system properties, pointing them
 * at the backend, a dead port or a one-answer server. They set up the device's network, packages
 * and phone id through Robolectric shadows, and run the main looper until a condition holds.
 */
package com.belnetec.mo365;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import backend.PortalBackend;

import com.belnetec.mo365.base.MyApplication;
import com.belnetec.mo365.bean.ContentValue;
import com.belnetec.mo365.download.DownloadService;
import com.belnetec.mo365.service.NetworkService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part in the tests: the device's phone id, the backend replacement as the HTTP
 * proxy, and the main looper run until something has happened.
 */
public final class Host {

	private static PortalBackend backend;
	private static MyApplication previous;

	private Host() {
	}

	/** The backend replacement, started once and answering every http host through the proxy. */
	public static synchronized PortalBackend backend() throws IOException {
		if (backend == null) {
			backend = PortalBackend.start();
		}
		// The proxy is set on every call, not only at start, because offline and answering
		// overwrite the same properties in between.
		backend.useAsProxy();
		return backend;
	}

	/** Sends the app's HTTP to a port where nothing listens. */
	public static void offline() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
	}

	/** Sends the app's HTTP to a server that answers every request with this body (stop it after use). */
	public static HttpServer answering(String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system pick a free port, which is then read back for the proxy setting.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A length of -1 tells HttpServer the response has no body, which is how an empty
			// answer is sent.
			exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	/** The host's network (-1: none), then NetworkService as the application starts it. */
	public static void network(int type) {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type leaves no active network and clears both the wifi and mobile entries;
		// otherwise, only the entry matching the type is filled.
		NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, type == ConnectivityManager.TYPE_WIFI ? info : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, type == ConnectivityManager.TYPE_MOBILE ? info : null);
		// Creating the service runs its onCreate, which registers the receivers and reads the
		// network just set.
		Robolectric.buildService(NetworkService.class).create();
	}

	/** Installs a package on the device. */
	public static PackageInfo install(String pkg, String version) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		return info;
	}

	/** Gives an installed package the launcher activity its launch intent opens. */
	public static ComponentName launcher(PackageInfo info) {
		// The launcher activity is named after the package with ".Main" appended, so package p.q
		// gets p.q.Main.
		ComponentName launcher = new ComponentName(info.packageName, info.packageName + ".Main");
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(launcher, filter);
		return launcher;
	}

	/**
	 * Gives the device the phone id the app reads; the app's process and its folder on the
	 * storage card start afresh.
	 */
	public static void device() {
		// The previous application is settled before the folder is deleted. It is then replaced by
		// this test's application, so the next call settles this one in turn.
		settle(previous);
		previous = (MyApplication) RuntimeEnvironment.getApplication();
		newProcess();
		delete(new File(ContentValue.APP_FOLDER_DIR));
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
	}

	/**
	 * Drops the managers DownloadService keeps in statics, which outlive a test's application and
	 * database: the next ones are read from the database, as in a new process.
	 */
	public static void newProcess() {
		for (String name : new String[] { "DOWNLOAD_MANAGER", "DOWNLOAD_FINISHED_MANAGER", "LOCAL_GAME_MANAGER", "UPDATE_GAME_MANAGER" }) {
			ReflectionHelpers.setStaticField(DownloadService.class, name, null);
		}
	}

	/**
	 * Lets the last test's requests end and their callbacks run (they reach this test's main
	 * looper), with the background work they hand on, before this test's files are cleared.
	 */
	private static void settle(MyApplication last) {
		if (last == null) {
			return;
		}
		// The HTTP executor is drained first, then the main looper runs so the callbacks it
		// received execute. Finally, both applications' service executors are drained for the work
		// those callbacks handed on.
		finish(ReflectionHelpers.<ThreadPoolExecutor>getField(last.httpUtils, "executor"));
		shadowOf(Looper.getMainLooper()).idle();
		finish((ThreadPoolExecutor) last.service);
		finish((ThreadPoolExecutor) ((MyApplication) RuntimeEnvironment.getApplication()).service);
	}

	private static void finish(ThreadPoolExecutor executor) {
		long end = System.currentTimeMillis() + 10000;
		// Polls every 20 ms until no task is running or queued; after 10 seconds it gives up
		// silently instead of failing the test.
		while ((executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static void delete(File file) {
		// Children are removed first because File.delete fails on a directory that is not empty.
		// listFiles returns null for a plain file or a missing path, which ends the recursion.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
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
		// One last idle runs whatever is still queued on the main looper once the condition holds.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
