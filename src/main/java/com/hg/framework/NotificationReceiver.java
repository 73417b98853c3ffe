/*
 * Posts a notification that arrives inside a broadcast intent. The Notification and its id are
 * read from the extras named by FrameworkWrapper and handed to the system NotificationManager; if
 * the intent carries no notification, an error is logged instead.
 */
package com.hg.framework;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms set by {@link FrameworkWrapper#scheduleNotification} and posts the
 * notification they carry.
 */
public class NotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Notification notification = intent.getParcelableExtra(FrameworkWrapper.EXTRA_NOTIFICATION);
		// A missing id falls back to 0, so notifications without one share id 0 and each replaces
		// the last.
		int notificationId = intent.getIntExtra(FrameworkWrapper.EXTRA_NOTIFICATION_ID, 0);

		if (notification != null) {
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(notificationId, notification);
		} else {
			FrameworkWrapper.logError("NotificationReceiver: no notification in intent");
		}
	}
}
