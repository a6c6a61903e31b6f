/*
 * On each posted or removed notification it recounts that package's active notifications and
 * broadcasts ACTION_POST_COUNT carrying the count and the package.
 */
package com.elvolia.launcher.service;

import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/** Broadcasts the number of active notifications of a package whenever one is posted or removed. */
public class NotificationListenService extends NotificationListenerService {
	public static final String ACTION_POST_COUNT = "com.elvolia.launcher.action.POST_COUNT";
	public static final String ACTION_REFRESH_COUNT = "com.elvolia.launcher.action.REFRESH_COUNT";
	public static final String ACTION_UPDATE_ICON = "com.elvolia.launcher.action.UPDATE_ICON";
	public static final String EXTRA_COUNT = "count";
	public static final String EXTRA_PACKAGE = "package";

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		postCount(sbn.getPackageName());
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		// Removal recounts too, so the count drops to what remains, 0 after the last one goes.
		postCount(sbn.getPackageName());
	}

	private void postCount(String pkg) {
		int count = 0;
		// getActiveNotifications can return null, in which case the count stays 0.
		StatusBarNotification[] active = getActiveNotifications();
		if (active != null) {
			for (StatusBarNotification n : active) {
				if (pkg.equals(n.getPackageName())) {
					count++;
				}
			}
		}
		Intent intent = new Intent(ACTION_POST_COUNT);
		intent.putExtra(EXTRA_COUNT, count);
		intent.putExtra(EXTRA_PACKAGE, pkg);
		// Receivers read the values under EXTRA_COUNT and EXTRA_PACKAGE.
		sendBroadcast(intent);
	}
}
