/*
 * Posts short status notices for sharing and authorization steps. Each method builds a
 * notification with the app's notification icon, a ticker text, an empty intent and no title or
 * body. It posts the notification and cancels it right away by the same id, so the entry does not
 * remain in the notification list. The share-start and authorize-start notices both use id 1000,
 * the finish notice uses 2000 and the cancel notice uses 3000.
 */
package com.belnetec.mo365.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.belnetec.mo365.R;

public class NotificationUtils {

	/**
	 * Posts the "fetching share information" notice under id 1000, the same id used by
	 * ShowAuthorizeStart.
	 */
	public static void showNotificationStart(Activity activity) {
		NotificationManager notifyManager = (NotificationManager) activity
				.getSystemService(Activity.NOTIFICATION_SERVICE);
		Notification auth_notification = new Notification(
				R.drawable.icon_notification, "正在获取分享信息。。。",
				System.currentTimeMillis());
		// The PendingIntent wraps an empty Intent, so tapping the notice opens nothing in
		// particular.
		PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, new Intent(), 0);
		auth_notification.setLatestEventInfo(activity, null, null,
				pendingIntent);
		// Plain assignment replaces every other flag with FLAG_AUTO_CANCEL alone.
		auth_notification.flags = Notification.FLAG_AUTO_CANCEL;
		notifyManager.notify(1000, auth_notification);
		// Cancelling with the same id right after notify removes the entry that was just posted.
		notifyManager.cancel(1000);
	}

	/**
	 * Same as showNotificationStart except for its ticker text; it shares id 1000, so the two
	 * replace each other.
	 */
	public static void ShowAuthorizeStart(Activity activity) {
		NotificationManager notifyManager = (NotificationManager) activity
				.getSystemService(Activity.NOTIFICATION_SERVICE);
		Notification auth_notification = new Notification(
				R.drawable.icon_notification, "正在获取授权信息。。。",
				System.currentTimeMillis());
		PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, new Intent(), 0);
		auth_notification.setLatestEventInfo(activity, null, null,
				pendingIntent);
		auth_notification.flags = Notification.FLAG_AUTO_CANCEL;
		notifyManager.notify(1000, auth_notification);
		notifyManager.cancel(1000);
	}

	/**
	 * Uses its own id 2000, so it does not replace a start notice.
	 */
	public static void showNotificationFinish(Activity activity) {
		NotificationManager notifyManager = (NotificationManager) activity
				.getSystemService(Activity.NOTIFICATION_SERVICE);
		Notification finish_notification = new Notification(
				R.drawable.icon_notification, "分享成功。。。",
				System.currentTimeMillis());
		PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, new Intent(), 0);
		finish_notification.setLatestEventInfo(activity, null, null,
				pendingIntent);
		finish_notification.flags = Notification.FLAG_AUTO_CANCEL;
		notifyManager.notify(2000, finish_notification);
		notifyManager.cancel(2000);
	}

	/**
	 * Uses id 3000 and follows the same post-then-cancel pattern as the other methods.
	 */
	public static void showNotificationCancel(Activity activity) {
		NotificationManager notifyManager = (NotificationManager) activity
				.getSystemService(Activity.NOTIFICATION_SERVICE);
		Notification cancel_notification = new Notification(
				R.drawable.icon_notification, "分享取消", System.currentTimeMillis());
		PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, new Intent(), 0);
		cancel_notification.setLatestEventInfo(activity, null, null,
				pendingIntent);
		cancel_notification.flags = Notification.FLAG_AUTO_CANCEL;
		notifyManager.notify(3000, cancel_notification);
		notifyManager.cancel(3000);
	}

}
