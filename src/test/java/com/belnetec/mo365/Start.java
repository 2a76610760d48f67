/*
 * Drives the app the way a user's device would, from the launcher activity to MainActivity, and
 * records every screen on the way. launch() builds each activity from the intent the previous
 * screen started. It runs the clock through run(), which creates any service the app starts and
 * shows any new dialog for the current activity. It then waits for the next started activity until
 * MainActivity has had 3 s. The seen set and shot counter span both launches, so services and
 * dialogs are reported once and PNG numbers keep rising. The services built along the way are
 * destroyed at the end of the run.
 */
package com.belnetec.mo365;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belnetec.mo365.base.MyApplication;
import com.belnetec.mo365.mygame.InstalledGameInfo;
import com.belnetec.mo365.mygame.UpdateGameInfo;
import com.lidroid.xutils.db.sqlite.Selector;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start (not a test): launches the manifest's launcher activity as Android would, with the
 * backend replacement answering, does the host's part (the services the app starts, the main
 * looper and the clock), follows every screen the app opens, prints it and saves a PNG of it
 * under target/screens/. First launch, then a later one.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
	/**
	 * Holds service class names and dialog objects together, so each is created or captured only
	 * once over both launches.
	 */
	private final Set<Object> seen = new HashSet<Object>();
	private final File dir = new File("target/screens");
	/**
	 * Numbers the PNG files in the order they were taken. It is never reset, so the later launch
	 * goes on from the first launch's count.
	 */
	private int shot;
	private final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();

	@Test
	public void start() throws Exception {
		Host.backend();
		Host.device();
		dir.mkdirs();
		// The packages are on the device before the first launch, so the app's sync at start can
		// match them.
		install("com.example.game.sanguo", "2.0.1");
		install("com.example.game.parkour", "1.2.0");
		System.out.println("== first launch");
		launch();
		for (InstalledGameInfo game : app.dbUtils.<InstalledGameInfo>findAll(Selector.from(InstalledGameInfo.class))) {
			System.out.println("installed game stored: " + game.getId() + " " + game.getGname() + " " + game.getPname());
		}
		for (UpdateGameInfo game : app.dbUtils.<UpdateGameInfo>findAll(Selector.from(UpdateGameInfo.class))) {
			System.out.println("update stored: " + game.getGameId() + " " + game.getGname() + " " + game.getCur_ver() + " -> " + game.getVersion());
		}
		System.out.println("== later launch");
		// The second launch runs against the database and preferences the first one left behind.
		launch();
		for (ServiceController<? extends Service> service : services) {
			service.destroy(); // the services' timers stop with the run
		}
	}

	private void install(String pkg, String version) {
		Host.install(pkg, version);
		System.out.println("device has " + pkg + " " + version);
	}

	/** Starts the launcher activity and follows the screens until MainActivity has run 3 s. */
	private void launch() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// The package manager resolves the MAIN/LAUNCHER intent for this package, and the resolved
		// class name is set on the intent so that the loop below can load it.
		intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		while (true) {
			// setup() takes the activity through create, start, postCreate, resume and visible.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
			Activity activity = controller.get();
			String name = activity.getClass().getSimpleName();
			// the host's task list: the app's screen is in front
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.topActivity = activity.getComponentName();
			shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
			boolean main = name.equals("MainActivity");
			// the JVM's first image load can be slow: the splash timer waits (10 s at most) for the ad image
			for (int i = 0; name.equals("LauncherActivity") && i < 200 && !ReflectionHelpers.<Boolean>getField(activity, "isLoadFinish"); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			run(50, activity);
			screen(name, activity.getWindow().getDecorView());
			if (name.equals("WelcomActivity")) {
				// Three taps, each followed by 500 ms, capture pages 2, 3 and 4 before the confirm
				// button is clicked.
				for (int page = 2; page <= 4; page++) {
					tap(activity.getWindow().getDecorView());
					run(500, activity);
					screen(name + " page " + page, activity.getWindow().getDecorView());
				}
				activity.findViewById(R.id.btn_ok).performClick();
			}
			// MainActivity is only observed for 3 s. Any other screen has 30 s on the device clock
			// to start the next activity, which at 50 ms a step is up to 600 steps of run().
			long until = SystemClock.uptimeMillis() + (main ? 3000 : 30000);
			while ((intent = shadowOf(app).getNextStartedActivity()) == null && SystemClock.uptimeMillis() < until) {
				run(50, activity);
			}
			// A screen that is neither MainActivity nor finishing is left alive, the way the
			// platform leaves it on the back stack.
			if (main || activity.isFinishing()) {
				controller.pause().stop().destroy();
			}
			if (main) {
				return;
			} else if (intent == null) {
				throw new AssertionError(name + " opened no screen");
			}
		}
	}

	/** Lets ms pass on the device's clock and in real time; creates the services started, shows new dialogs. */
	private void run(long ms, Activity activity) throws Exception {
		// Steps are 50 ms, so ms is rounded up to a whole step: 50 gives one step, 500 gives ten,
		// and 60 would give two.
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
			Intent service;
			// All pending started services are drained. An implicit intent is resolved through the
			// package manager to get the class to build.
			while ((service = shadowOf(app).getNextStartedService()) != null) {
				String name = service.getComponent() != null ? service.getComponent().getClassName()
						: app.getPackageManager().resolveService(service, 0).serviceInfo.name;
				// A service started again after its first start is not built again, so each
				// service class has one controller in the list.
				if (seen.add(name)) {
					System.out.println("   service " + name + " created");
					services.add(Robolectric.buildService(Class.forName(name).asSubclass(Service.class), service).create().startCommand(0, 1));
				}
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Only a new, showing dialog whose context wraps the current activity is captured, so
			// a dialog left from an earlier screen is not saved again.
			if (dialog != null && dialog.isShowing() && ((ContextWrapper) dialog.getContext()).getBaseContext() == activity && seen.add(dialog)) {
				String what = activity.getClass().getSimpleName().equals("LauncherActivity") ? "ad" : activity.getClass().getSimpleName();
				screen(what + " dialog shown", dialog.getWindow().getDecorView());
			}
		}
	}

	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// A tap at the view's centre: down and up at the same point, 50 ms apart.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2, view.getHeight() / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, view.getWidth() / 2, view.getHeight() / 2, 0));
	}

	/** Prints the screen and draws it into target/screens/NN-name.png. */
	private void screen(String name, View view) throws Exception {
		// For example, the third shot named "WelcomActivity page 2" becomes
		// 03-WelcomActivity-page-2.png.
		File png = new File(dir, String.format("%02d-%s.png", ++shot, name.replace(' ', '-')));
		// Bitmap.createBitmap rejects a width or height of 0, so a view not yet laid out is drawn
		// into a 1 by 1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: " + name + "  -> " + png.getPath());
	}
}
