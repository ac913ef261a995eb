package com.lorvimex.androidplugin.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.lorvimex.androidplugin.alarm.AlarmController;

/**
 * Builds the game's local notifications, posts them at once or schedules them through
 * NotificationPublisher, and tells whether the game was opened from one.
 */
public class NotificationController {
	private Activity activity;
	/**
	 * Notifications are built as alarm notifications are, so both look and reopen the game alike.
	 */
	private AlarmController alarmController;
	/**
	 * Static, so a bridge built again (a reloaded scene) goes on from the last id of the process.
	 */
	private static int notificationId = 0;

	public NotificationController(Activity activity) {
		this.activity = activity;
		alarmController = new AlarmController(activity);
	}

	public Notification notificationSimple(String title, String message, String tickerMessage, boolean enableVibrate, boolean enableSound) {
		return alarmController.createNotificationSimple(title, message, tickerMessage, enableVibrate, enableSound);
	}

	/**
	 * delay is in milliseconds; isDebug is 1 or 0 and tells NotificationPublisher whether to post
	 * even while the game is in front. Each call gets its own id, so earlier schedules stay.
	 */
	public void scheduleNotification(Notification notification, int delay, int isDebug) {
		// Incremented first, so ids start at 1. The id also serves as the request code: with a
		// distinct code each schedule keeps its own intent, where one shared code would let
		// FLAG_UPDATE_CURRENT overwrite the earlier extras.
		notificationId++;
		Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, notificationId);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
		notificationIntent.putExtra(NotificationPublisher.IS_DEBUG, isDebug);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// The elapsed-since-boot clock keeps counting through sleep, so a delay of 60000 fires one
		// minute later whatever the wall clock does. WAKEUP wakes the device for it.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);
	}

	public void showSimpleNotification(String title, String message, String tickerMessage, boolean enableVibrate, boolean enableSound) {
		// Shares the counter with scheduled notifications, so within one process a shown one never
		// replaces a scheduled one.
		notificationId++;
		NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, notificationSimple(title, message, tickerMessage, enableVibrate, enableSound));
	}

	/**
	 * 1 when the activity was opened from a notification's content intent, 0 otherwise.
	 */
	public int GetExtra() {
		// An activity started without the extra reads as 0.
		return activity.getIntent().getIntExtra("isOpenByNotification", 0);
	}
}
