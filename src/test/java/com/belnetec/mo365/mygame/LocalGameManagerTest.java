/*
 * Checks with Robolectric that LocalGameManager keeps installed games in the xUtils database, so a
 * second manager built on the same application reads back what the first one wrote. One test adds
 * a batch, records a last time and checks the count broadcast, then opens a fresh DbUtils
 * connection before reloading; the other removes a row by position and reloads.
 */
package com.belnetec.mo365.mygame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.belnetec.mo365.base.MyApplication;
import com.lidroid.xutils.DbUtils;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalGameManagerTest {

	/**
	 * Shared by every manager in a test; the first test replaces its dbUtils field, so managers
	 * built after that line read through the new connection.
	 */
	private final MyApplication application = (MyApplication) RuntimeEnvironment.getApplication();

	/**
	 * Sets only id, name, package and version; the name comes from the id, e.g. "11" gives "game
	 * 11".
	 */
	private static InstalledGameInfo game(String id, String pname) {
		InstalledGameInfo info = new InstalledGameInfo();
		info.setId(id);
		info.setGname("game " + id);
		info.setPname(pname);
		info.setVersion("1.0");
		return info;
	}

	@Test
	public void installedGamesSurviveANewDatabaseConnection() throws Exception {
		LocalGameManager manager = new LocalGameManager(application);
		manager.addAllInstalledGame(Arrays.asList(game("11", "com.example.a"), game("12", "com.example.b")));
		manager.updateInstalledGame("12", "1700000000000");

		// Takes the newest broadcast; after two games are added its count extra must be 2, and -1
		// would show the extra is missing.
		Intent count = shadowOf(application).getBroadcastIntents().get(shadowOf(application).getBroadcastIntents().size() - 1);
		assertEquals("LOCAL_INDEX_ACTION", count.getAction());
		assertEquals(2, count.getIntExtra("KEY_INSTALLED_GAMES_COUNT", -1));

		// A new connection to the "momogames" database, which the reloaded manager below reads
		// through.
		application.dbUtils = DbUtils.create(application, "momogames");
		LocalGameManager reloaded = new LocalGameManager(application);
		List<InstalledGameInfo> games = reloaded.getInstalledInfoList();
		assertEquals(2, games.size());
		assertEquals("com.example.b", reloaded.getPName("12"));
		assertEquals("1700000000000", reloaded.getLastTime("12"));
		assertTrue(reloaded.hasGame2("com.example.a"));
	}

	@Test
	public void removingAGameDeletesItsRow() throws Exception {
		LocalGameManager manager = new LocalGameManager(application);
		manager.addInstalledGame(game("21", "com.example.c"));
		manager.addInstalledGame(game("22", "com.example.d"));
		// Position 0 holds the first game added, "21", so only "22" should be left after the
		// reload.
		manager.removeInstalledGame(manager.getInstalledGameInfo(0));

		LocalGameManager reloaded = new LocalGameManager(application);
		assertEquals(1, reloaded.getInstalledInfoListSize());
		assertFalse(reloaded.hasGame("21"));
		assertEquals("22", reloaded.getGameId("com.example.d"));
	}
}
