/*
 * Exercises the main bridge, plus the share-intent and utils plugins, through Robolectric shadows:
 * battery, sharing, notifications and alarms, dialogs, toasts, immersive mode, connectivity, the
 * clock and view walking. Before each test the bridge is built with debug on. Several tests build
 * it again mid-test to show that earlier notifications and alarms survive. The connectivity test
 * runs a local HTTP server and changes the status code it answers with, to follow what
 * hasActiveInternetConnection returns from call to call.
 */
package com.lorvimex.androidplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvimex.androidplugin.main.AndroidDeviceInfo;
import com.lorvimex.androidplugin.main.AndroidUltimatePlugin;
import com.lorvimex.androidplugin.shareintent.ShareIntentPlugin;
import com.lorvimex.androidplugin.utils.Utils;
import com.lorvimex.androidplugin.utils.UtilsPlugin;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class MainBridgeTest extends PluginTestCase {

	@Before
	public void constructBridge() {
		new AndroidUltimatePlugin();
		// Debug starts on for every test. Tests that need it off call SetDebug(0) themselves.
		AndroidUltimatePlugin.SetDebug(1);
	}

	@Test
	public void batteryChangeReachesGetterAndListener() {
		final float[] heard = {-1};
		AndroidUltimatePlugin.setBatteryLifeChangeListener(level -> heard[0] = level);
		// A level of 45 on a scale of 100 is expected as the fraction 0.45, both from the getter
		// and at the listener.
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
		idle();
		assertEquals(0.45f, AndroidUltimatePlugin.getBatteryLife(), 1e-6);
		assertEquals(0.45f, heard[0], 1e-6);
	}

	@Test
	public void appAndDeviceFacts() {
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		// getPackageId returns the test application's package name, and getAndroidVersion returns
		// the platform release string.
		assertEquals("com.vallefen.solitaire", AndroidUltimatePlugin.getPackageId());
		assertEquals(Build.VERSION.RELEASE, AndroidUltimatePlugin.getAndroidVersion());
		new AndroidDeviceInfo();
		assertEquals("a1b2c3", AndroidDeviceInfo.getAndroidId());
	}

	@Test
	public void googleIndexingStartsAndEndsTheSameView() {
		AndroidUltimatePlugin.initGoogleIndexing("Solitaire", "android-app://com.vallefen.solitaire/http/example.org/play", "http://example.org/play");
		AndroidUltimatePlugin.startGoogleIndexing();
		AndroidUltimatePlugin.stopGoogleIndexing();
		String start = ShadowLog.getLogsForTag("AppIndexApi").get(0).msg;
		String end = ShadowLog.getLogsForTag("AppIndexApi").get(1).msg;
		assertTrue(start, start.startsWith("start ") && start.contains("name=Solitaire")
				&& start.contains("webUrl=http://example.org/play")
				&& start.contains("appUri=android-app://com.vallefen.solitaire/http/example.org/play"));
		// Dropping "start " (6 characters) and "end " (4 characters) leaves the two view
		// descriptions, which must be identical.
		assertEquals(start.substring(6), end.substring(4));
	}

	@Test
	public void sharingStartsASendChooser() {
		AndroidUltimatePlugin.shareImage("Score", "My score", "/sdcard/score.png");
		Intent send = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Score", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("My score", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.parse("file:///sdcard/score.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));

		new ShareIntentPlugin();
		ShareIntentPlugin.shareUrl("Game", "Play this", "http://example.org/play");
		Intent chooser = nextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Game", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// shareUrl joins the text and the URL with a single space.
		assertEquals("Play this http://example.org/play", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void simpleNotificationIsPostedAndReopensTheGame() {
		// No activity has been opened from a notification yet, so the flag is 0.
		assertEquals(0, AndroidUltimatePlugin.isOpenUsingNotification());
		AndroidUltimatePlugin.showSimpleNotification("Daily deal", "Come back", "Deal");
		Notification posted = shadowOf(notificationManager()).getAllNotifications().get(0);
		assertEquals("Daily deal", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back", posted.extras.getString(Notification.EXTRA_TEXT));
		// Shown with vibration and sound: both stay on the notification itself.
		assertArrayEquals(new long[]{1000, 1000, 1000, 1000, 1000}, posted.vibrate);
		// The sound Uri ends in a resource id, which resolves to the resource named "alert".
		assertEquals("alert", activity.getResources().getResourceEntryName(Integer.parseInt(posted.sound.getLastPathSegment())));
		new AndroidUltimatePlugin(); // a reloaded scene builds the bridge again: the first stays
		AndroidUltimatePlugin.showSimpleNotification("Bonus", "Spin now", "Bonus");
		// Two notifications are stored, so the second did not replace the first.
		assertEquals(2, shadowOf(notificationManager()).size());

		// The notification's content intent is used to build a new current activity. A bridge
		// built after that sees the game as opened from a notification.
		Intent reopen = shadowOf(posted.contentIntent).getSavedIntent();
		com.unity3d.player.UnityPlayer.currentActivity = Robolectric.buildActivity(android.app.Activity.class, reopen).setup().get();
		new AndroidUltimatePlugin();
		assertEquals(1, AndroidUltimatePlugin.isOpenUsingNotification());
	}

	@Test
	public void scheduledNotificationIsPostedWhenTheAlarmFires() {
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		AndroidUltimatePlugin.scheduleNotification("Later", "Your turn", "Turn", 5000, false, false);
		new AndroidUltimatePlugin(); // a reloaded scene: the pending one stays
		AndroidUltimatePlugin.scheduleNotification("Later", "Bonus", "Bonus", 9000, false, false);
		// Two alarms are pending, so scheduling again after the bridge was rebuilt did not cancel
		// the first.
		assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		// peekNextScheduledAlarm gives the earliest alarm, the 5000 ms one, set as
		// elapsed-realtime wakeup. Robolectric's clock has not moved since scheduling, so its
		// trigger time is now plus 5000.
		assertEquals(SystemClock.elapsedRealtime() + 5000, alarm.getTriggerAtMs());
		shadowOf(alarmManager).fireAlarm(alarm);
		idle();
		// Only the alarm that fired posts a notification, with that alarm's text.
		assertEquals(1, shadowOf(notificationManager()).size());
		assertEquals("Your turn", shadowOf(notificationManager()).getAllNotifications().get(0)
				.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void withDebugOffNoNotificationWhileTheGameIsOnTop() {
		AndroidUltimatePlugin.SetDebug(0);
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName("com.vallefen.solitaire", "com.unity3d.player.UnityPlayerNativeActivity");
		ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		// The top task is the game's Unity activity, which with debug off means the fired alarm
		// posts nothing.
		shadowOf(activityManager).setTasks(Collections.singletonList(top));
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		AndroidUltimatePlugin.scheduleNotification("Later", "Your turn", "Turn", 10, false, false);
		shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
		idle();
		assertEquals(0, shadowOf(notificationManager()).size());

		// Once the launcher is on top, the same kind of alarm does post its notification.
		top.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Home");
		AndroidUltimatePlugin.scheduleNotification("Later", "Your turn", "Turn", 10, false, false);
		shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
		idle();
		assertEquals(1, shadowOf(notificationManager()).size());
	}

	@Test
	public void messageReachesUnity() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The message is checked in what is printed to standard output. The finally block puts
		// System.out back even if the call throws.
		System.setOut(new PrintStream(printed, true));
		try {
			AndroidUltimatePlugin.sendMessageFromJava();
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("UnitySendMessage gameobject1.test: hi ho! wipeee!!"));
	}

	@Test
	public void toastsFollowTheDebugSwitch() throws Exception {
		new AndroidUltimatePlugin().ShowMessage("debug on");
		assertEquals("debug on", ShadowToast.getTextOfLatestToast());
		// With debug off, neither ShowMessage nor getTime adds a toast. showToastMessage still
		// shows one.
		AndroidUltimatePlugin.SetDebug(0);
		int shown = ShadowToast.shownToastCount();
		new AndroidUltimatePlugin().ShowMessage("debug off");
		AndroidUltimatePlugin.getTime();
		assertEquals(shown, ShadowToast.shownToastCount());
		AndroidUltimatePlugin.showToastMessage("always");
		assertEquals("always", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ratePopupNeedsAValidUrlAndYesOpensIt() {
		// A string that is not a URL produces no dialog at all.
		AndroidUltimatePlugin.showRatePopup("Rate us", "Enjoying it?", "not a url");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		AndroidUltimatePlugin.showRatePopup("Rate us", "Enjoying it?", "http://example.org/rate");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate us", shadowOf(dialog).getTitle());
		// Pressing yes, followed by idle, starts ACTION_VIEW on the rate URL.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent view = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://example.org/rate"), view.getData());
	}

	@Test
	public void nativePopupAndAlertShowTitleAndMessage() {
		AndroidUltimatePlugin.showNativePopup("Hello", "World");
		assertEquals("Hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("World", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		new UtilsPlugin();
		UtilsPlugin.showAlert("Alert", "Careful");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Alert", shadowOf(alert).getTitle());
		assertEquals("Careful", shadowOf(alert).getMessage());
		assertTrue(alert.isShowing());
	}

	@Test
	public void loadingSpinnerShowsAndHides() {
		AndroidUltimatePlugin.showNativeLoading("Loading...", false);
		ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		assertEquals("Loading...", shadowOf(spinner).getMessage());
		AndroidUltimatePlugin.hideNativeLoading();
		// hideNativeLoading dismisses the same dialog that showNativeLoading returned as the
		// latest one.
		assertFalse(spinner.isShowing());
	}

	@Test
	public void openUrlStartsAView() {
		AndroidUltimatePlugin.openUrl("http://example.org/news");
		assertEquals(Uri.parse("http://example.org/news"), nextStartedActivity().getData());
	}

	@Test
	public void immersiveModeHidesBarsAfterTheDelay() {
		View decor = activity.getWindow().getDecorView();
		AndroidUltimatePlugin.immersiveOn(1000);
		// At 999 ms the navigation bar is still shown. One more millisecond reaches the 1000 ms
		// delay and all three hiding flags are set.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
		assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
		// immersiveOff clears the three flags at once, with no delay.
		AndroidUltimatePlugin.immersiveOff();
		assertEquals(0, decor.getSystemUiVisibility() & hidden);
	}

	private void setNetwork(int type, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A disconnected network is given as null info, both for its type and as the active
		// network.
		NetworkInfo info = connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED) : null;
		shadowOf(cm).setNetworkInfo(type, info);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	@Test
	public void checkInternetLooksAtWifiAndMobile() {
		setNetwork(ConnectivityManager.TYPE_WIFI, false);
		setNetwork(ConnectivityManager.TYPE_MOBILE, false);
		// With both networks off the answer is false. Either Wi-Fi or mobile on its own gives
		// true.
		assertFalse(AndroidUltimatePlugin.checkInternet());
		setNetwork(ConnectivityManager.TYPE_WIFI, true);
		assertTrue(AndroidUltimatePlugin.checkInternet());
		setNetwork(ConnectivityManager.TYPE_WIFI, false);
		setNetwork(ConnectivityManager.TYPE_MOBILE, true);
		assertTrue(AndroidUltimatePlugin.checkInternet());
	}

	@Test
	public void activeConnectionAnswersWhatTheLastCheckFound() throws Exception {
		final AtomicInteger status = new AtomicInteger(200);
		final AtomicInteger requests = new AtomicInteger();
		// Port 0 lets the system pick a free port, which is read back for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			// Every request is counted and answered with the current status and no body (length
			// -1).
			exchange.sendResponseHeaders(status.get(), -1);
			exchange.close();
		});
		server.start();
		try {
			Utils.checkInternetUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			setNetwork(ConnectivityManager.TYPE_WIFI, false);
			new UtilsPlugin();
			// With no network the answer is false straight away and no request is made.
			assertFalse(UtilsPlugin.hasActiveInternetConnection());
			assertEquals(0, requests.get());

			setNetwork(ConnectivityManager.TYPE_WIFI, true);
			// Each call returns what the previous check found and starts a new check, which shows
			// a progress dialog. The first call has no earlier check, so it returns false. Trace:
			// false (the check sees 200), then true (the check sees 500), then false (the check
			// sees 200).
			assertFalse(UtilsPlugin.hasActiveInternetConnection());
			// Waiting for the check's dialog to close ensures the next status change applies only
			// to the next request.
			waitForCheck();
			status.set(500);
			assertTrue(UtilsPlugin.hasActiveInternetConnection());
			waitForCheck();
			status.set(200);
			assertFalse(UtilsPlugin.hasActiveInternetConnection());
			waitForCheck();

			// The network goes after a check that found the internet: false at once, no request,
			// and no old true once the network is back.
			setNetwork(ConnectivityManager.TYPE_WIFI, false);
			assertFalse(UtilsPlugin.hasActiveInternetConnection());
			// Only the three calls made while Wi-Fi was up sent requests. When the network
			// dropped, the call made none and the stored true was dropped.
			assertEquals(3, requests.get());
			setNetwork(ConnectivityManager.TYPE_WIFI, true);
			assertFalse(UtilsPlugin.hasActiveInternetConnection());
			waitForCheck();

			// Called from a game thread, as the bridge asks, with the debug toast on.
			final AtomicReference<Object> answer = new AtomicReference<Object>();
			// The call runs on a non-main thread. A RuntimeException is stored as the answer, so
			// it fails the equality check instead of being lost with the thread.
			new Thread(() -> {
				try {
					answer.set(UtilsPlugin.hasActiveInternetConnection());
				} catch (RuntimeException e) {
					answer.set(e);
				}
			}).start();
			waitFor(() -> answer.get() != null);
			assertEquals(Boolean.TRUE, answer.get());
			waitForCheck();
		} finally {
			server.stop(0);
		}
	}

	/**
	 * The latest dialog at this moment is the progress dialog of the check that was just started.
	 */
	private void waitForCheck() throws Exception {
		final ProgressDialog checking = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> !checking.isShowing());
	}

	@Test
	public void clockMatchesTheDevice() {
		TimeZone zone = TimeZone.getDefault();
		int[] hours = {0, 12, 15};
		String[] twelveHour = {"12:30:\\d+ AM", "12:30:\\d+ PM", "3:30:\\d+ PM"};
		try {
			for (int i = 0; i < hours.length; i++) {
				// A zone whose clock reads hours[i]:30:00 now, so midnight and noon are seen on every run.
				long offset = Math.floorMod((hours[i] * 60 + 30) * 60000L - System.currentTimeMillis(), 86400000L);
				// offset lies between 0 and 86400000. Anything over 12 hours is moved back a day
				// so the zone stays within ±12 hours. Example: at 10:00 UTC with a target of
				// 15:30, offset is 19800000 (+5.5 h). For a target of 0:30 it is 52200000, above
				// 12 hours, so -32400000 (-9.5 h) is used.
				TimeZone.setDefault(new SimpleTimeZone((int) (offset > 43200000L ? offset - 86400000L : offset), "device"));
				String time = AndroidUltimatePlugin.getTime();
				// getTime uses a 12-hour clock with AM/PM, so hour 0 shows as 12 AM and hour 15 as
				// 3 PM.
				assertTrue(time, time.matches(twelveHour[i]));
				// getHour is on a 24-hour clock without padding ("0", "12", "15"). The seconds are
				// under 10 because the zone was built moments earlier from the current time.
				assertEquals(Integer.toString(hours[i]), AndroidUltimatePlugin.getHour());
				assertEquals("30", AndroidUltimatePlugin.getMinute());
				assertTrue(Integer.parseInt(AndroidUltimatePlugin.getSecond()) < 10);
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void viewTreeListsTheParentBeforeEachChild() {
		LinearLayout group = new LinearLayout(activity);
		TextView first = new TextView(activity);
		TextView second = new TextView(activity);
		group.addView(first);
		group.addView(second);
		// The parent appears before each of its children, so two children give group, first,
		// group, second. A view with no children gives just itself.
		assertEquals(Arrays.asList(group, first, group, second), Utils.getAllChildrenOfView(group));
		assertEquals(Collections.singletonList(first), Utils.getAllChildrenOfView(first));
	}

	@Test
	public void fullScreenModeSetsTheFlag() {
		new Utils(activity).fullScreenMode();
		// fullScreenMode must set FLAG_FULLSCREEN in the window's layout attributes.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}
}
