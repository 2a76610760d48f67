/*
 * Registers two receivers for the service's lifetime, one for connectivity changes and one for
 * package installs and removals, and unregisters both in onDestroy.
 */
package com.belnetec.mo365.service;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.belnetec.mo365.base.MyBaseService;

/**
 * Started by the application ("network.service.action"): while it runs, NetworkReceiver keeps
 * the application's network type current and BootReceiver follows games being installed and
 * removed.
 */
public class NetworkService extends MyBaseService {

	private NetworkReceiver networkReceiver;
	private BootReceiver bootReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		networkReceiver = new NetworkReceiver();
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// The network type is known from the start, not only after the next change.
		networkReceiver.onReceive(this, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

		bootReceiver = new BootReceiver();
		IntentFilter packageFilter = new IntentFilter();
		packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: data URI, and a filter without this scheme would not
		// match them.
		packageFilter.addDataScheme("package");
		registerReceiver(bootReceiver, packageFilter);
	}

	@Override
	public void onDestroy() {
		// Both receivers are registered in onCreate, so each unregister pairs with exactly one
		// registration.
		unregisterReceiver(networkReceiver);
		unregisterReceiver(bootReceiver);
		super.onDestroy();
	}
}
