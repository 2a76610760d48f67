/*
 * Stands in for the platform's LocalActivityManager so that activities embedded in a group screen
 * can run under Robolectric. Each embedded page is built by Robolectric on its first start under
 * an id and kept in a map, and the page's window is handed back to the group. Lifecycle calls from
 * the group are forwarded to every page. A set of resumed ids and a group-resumed flag make sure
 * each page is resumed at most once until the next pause, and that a page started while the group
 * is already resumed is resumed right away.
 */
package com.belnetec.mo365;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part for activities embedded with LocalActivityManager (ActivityGroup pages): the
 * platform's own code can't start them under Robolectric, so each embedded activity is built by
 * Robolectric and its window handed back. Registered in robolectric.properties.
 */
@Implements(LocalActivityManager.class)
public class HostLocalActivityManager {

	/**
	 * Insertion order is kept, so resume, stop and destroy reach the pages in the order they were
	 * first started.
	 */
	private final Map<String, ActivityController<? extends Activity>> pages = new LinkedHashMap<String, ActivityController<? extends Activity>>();
	/**
	 * Ids resumed since the last pause, so that a page started and then resumed with the group
	 * gets only one resume call.
	 */
	private final Set<String> resumedPages = new HashSet<String>();
	private String currentId;
	private boolean groupResumed;

	@Implementation
	protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
		// A repeated id returns the page already built under it, even if the intent names another
		// class.
		ActivityController<? extends Activity> page = pages.get(id);
		if (page == null) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// not made visible: an embedded page has no window of its own
			page = Robolectric.buildActivity(type, intent).create().start().postCreate(null);
			pages.put(id, page);
		}
		// Set.add returns false for an id already resumed, so the page is resumed here only when
		// the group is resumed and this page is not.
		if (groupResumed && resumedPages.add(id)) {
			page.resume();
		}
		currentId = id;
		return page.get().getWindow();
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> page = pages.get(id);
		return page == null ? null : page.get();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return currentId == null ? null : getActivity(currentId);
	}

	@Implementation
	protected String getCurrentId() {
		return currentId;
	}

	@Implementation
	protected void dispatchResume() {
		groupResumed = true;
		for (Map.Entry<String, ActivityController<? extends Activity>> page : pages.entrySet()) {
			if (resumedPages.add(page.getKey())) {
				page.getValue().resume();
			}
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		groupResumed = false;
		// Only resumed pages are paused, so a page that was never resumed gets no pause call.
		for (String id : resumedPages) {
			pages.get(id).pause();
		}
		resumedPages.clear();
	}

	@Implementation
	protected void dispatchStop() {
		for (ActivityController<? extends Activity> page : pages.values()) {
			page.stop();
		}
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (ActivityController<? extends Activity> page : pages.values()) {
			page.destroy();
		}
		// Once the map is cleared, a later startActivity with an old id builds a new page.
		pages.clear();
		resumedPages.clear();
	}
}
