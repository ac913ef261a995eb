/*
 * Bridges Unity to native Android features. Unity constructs one instance, which stores the
 * current Unity activity and one controller per feature in static fields, and then calls the
 * static methods. Each method hands its work to the UI thread with runOnUiThread. Actions return
 * at once, while getters wrap the lookup in a FutureTask and block on it so that a value can go
 * back to Unity. A shared debug flag adds toasts that echo each call and picks the last argument
 * of scheduled notifications.
 */
package com.lorvimex.androidplugin.main;

import android.app.Activity;
import android.os.Build;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.lorvimex.androidplugin.appindexing.AppIndexingController;
import com.lorvimex.androidplugin.battery.BatteryController;
import com.lorvimex.androidplugin.battery.IBattery;
import com.lorvimex.androidplugin.internetchecker.InternetChecker;
import com.lorvimex.androidplugin.notification.NotificationController;
import com.lorvimex.androidplugin.shareintent.ShareIntentController;
import com.lorvimex.androidplugin.time.TimeController;
import com.lorvimex.androidplugin.utils.Utils;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Bridge class between Unity and Android, all the Unity calls go through here 
 * 
 *
 */
public class AndroidUltimatePlugin {

	/**
	 * Set only by the constructor, and every static method dereferences it, so calling any of them
	 * before an instance exists throws a NullPointerException.
	 */
	private static Activity activity;
	private static BatteryController batteryController;
	private static AppIndexingController appIndexingController;
	private static ShareIntentController shareIntentController;
	private static NotificationController notificationController;
	private static Utils utils;
	private static InternetChecker internetChecker;
	private static TimeController timeController;
	/**
	 * Starts true and is read inside runnables on the UI thread; SetDebug also changes it there,
	 * so a change only affects runnables that run after it.
	 */
	private static boolean isDebug = true;
	
	/**
	 * Each new instance overwrites every static field, so later calls use the new activity and the
	 * new controllers.
	 */
	public AndroidUltimatePlugin() {
		activity = UnityPlayer.currentActivity;
		appIndexingController = new AppIndexingController(activity);
		shareIntentController = new ShareIntentController(activity);
		notificationController = new NotificationController(activity);
		utils = new Utils(activity);	
		batteryController = new BatteryController(activity);
		internetChecker = new InternetChecker(activity);
		timeController = new TimeController(activity);
		
	}

	/**
	 * Event for battery changing
	 * @param batteryListener
	 */
	public static void setBatteryLifeChangeListener(final IBattery batteryListener) {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The debug flag given to the battery controller is the value current when this
				// runnable runs; a later SetDebug does not pass the new value on to it.
				batteryController.setBatteryLifeChangeListener(batteryListener);
				batteryController.SetDebug(isDebug);
				if(isDebug) {
					Toast.makeText(activity, "[BlueToothPlugin] setBatteryLifeChangeListener", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}	
	
	/**
	 * Get the current battery life
	 */
	public static float getBatteryLife() {
		// This toast runnable is handed to the UI thread before the lookup task, so it runs first.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(isDebug) {
					Toast.makeText(activity, "getting BatteryLife...", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// FutureTask lets the value computed on the UI thread be handed back to this thread
		// through get.
		FutureTask<Float> task = new FutureTask<Float>(new Callable<Float>() {

			@Override
			public Float call() throws Exception {
				return batteryController.getBatteryLife();
			}
		});

		activity.runOnUiThread(task);
		try {
			// get blocks until the UI thread has run the task and returns its value unboxed to
			// float; an interrupt or an exception from the battery controller is printed and falls
			// through to the default below.
			return task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		// 0 is returned on failure, which cannot be told apart from a reported battery life of 0.
		return 0;
	}
	
	public static String getPackageId() {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(isDebug) {
					Toast.makeText(activity, "getting getPackageId...", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {

			@Override
			public String call() throws Exception {
				// Reads the package name from the application context of the stored activity.
				return activity.getApplicationContext().getPackageName();
			}
		});

		activity.runOnUiThread(task);
		try {
			return task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	public static String getAndroidVersion() {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(isDebug) {
					Toast.makeText(activity, "getting android version...", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {

			@Override
			public String call() throws Exception {
				// Build.VERSION.RELEASE is the user-visible release string, such as "13"; it is
				// read on the UI thread like the other getters, though it is a plain static field.
				return Build.VERSION.RELEASE;
			}
		});

		activity.runOnUiThread(task);
		try {
			return task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * Init the google indexing
	 * @param appTitle
	 * @param appUrlLink
	 * @param webUrlLink
	 */
	public static void initGoogleIndexing(final String appTitle,final String appUrlLink, final String webUrlLink) {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The three strings go to the indexing controller unchanged, and the debug toast
				// only echoes them after init has been called.
				appIndexingController.init(appTitle, appUrlLink, webUrlLink);
				if(isDebug) {
					Toast.makeText(activity, "init Google Indexing appTitle" + appTitle + " appUrlLink  " + appUrlLink + " webUrlLink " + webUrlLink, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * start the google indexing
	 */
	public static void startGoogleIndexing() {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Only forwards to the indexing controller on the UI thread; this class enforces
				// no order relative to initGoogleIndexing.
				appIndexingController.startIndex();
				if(isDebug) {
					Toast.makeText(activity, "start Google Indexing ", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Stop the google indexing
	 */
	public static void stopGoogleIndexing() {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				appIndexingController.stopIndex();
				if(isDebug) {
					Toast.makeText(activity, "stop Google Indexing ", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Share the image from local
	 * @param subject
	 * @param subjectContent
	 * @param path
	 */
	public static void shareImage(final String subject,final String subjectContent, final String path) {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The path is passed on as given, and the method returns before sharing starts, so
				// Unity gets no result or error back.
				shareIntentController.shareImage(subject, subjectContent, path);

				if(isDebug) {
					Toast.makeText(activity, "start sharing image intent subject" + subject + " subjectContent  " + subjectContent + " path " + path, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Share the URL
	 * @param subject
	 * @param subjectContent
	 * @param url
	 */
	public static void shareUrl(final String subject,final String subjectContent, final String url) {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Forwards the URL unchanged to the share controller's URL variant; as with
				// shareImage, nothing is returned to Unity.
				shareIntentController.shareURL(subject, subjectContent, url);

				if(isDebug) {
					Toast.makeText(activity, "start sharing image intent subject" + subject + " subjectContent  " + subjectContent + " url " + url, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	
	public static void SetDebug(final int val) {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Any nonzero value turns debugging on. For example, 2 sets isDebug to true and
				// shows "enable debug 2", while 0 turns it off with no toast. Because the change
				// is posted, runnables already queued still see the old flag.
				if (val == 0) {
					isDebug = false;
				} else {
					isDebug = true;
					Toast.makeText(activity, "enable debug " + val, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Unlike the other entry points, this is an instance method, so Unity must call it on a
	 * constructed object; the message shows only while debugging is on, unlike showToastMessage.
	 */
	public void ShowMessage(final String message) {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(isDebug) {
					Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	public static void scheduleNotification(final String notificationTitle,final String notificationMessage, final String notificationTickerMessage, final int delay,
			final boolean enableVibrate, final boolean enableSound) {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The two branches differ only in the last argument to scheduleNotification: 1
				// while debugging and 0 otherwise. notificationSimple builds the notification from
				// the title, message, ticker and the vibrate and sound switches, and delay is
				// passed through as given.
				if(isDebug) {
					notificationController.scheduleNotification(notificationController.notificationSimple(notificationTitle, notificationMessage, notificationTickerMessage, enableVibrate, enableSound), delay, 1);
				} else {
					notificationController.scheduleNotification(notificationController.notificationSimple(notificationTitle, notificationMessage, notificationTickerMessage, enableVibrate, enableSound), delay, 0);
				}
				
				if (isDebug) {
					Toast.makeText(activity, "start scheduleNotification intent notificationTitle" + notificationTitle + " notificationMessage  " + notificationMessage + " notificationTickerMessage " + notificationTickerMessage + " delay " + delay, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	public static void showSimpleNotification(final String notificationTitle,final String notificationMessage, final String notificationTickerMessage) {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Vibration and sound are always on for this immediate notification, unlike
				// scheduleNotification, which takes them as arguments.
				notificationController.showSimpleNotification(notificationTitle, notificationMessage, notificationTickerMessage, true, true);
				if(isDebug) {
					Toast.makeText(activity, "start sharing image intent notificationTitle" + notificationTitle + " notificationMessage  " + notificationMessage + " notificationTickerMessage " + notificationTickerMessage, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	
	/**
	 * Shows no toast, unlike the other getters, and returns the controller's GetExtra value, or 0
	 * when the task is interrupted or throws.
	 */
	public static int isOpenUsingNotification() {
		FutureTask<Integer> task = new FutureTask<Integer>(new Callable<Integer>() {

			@Override
			public Integer call() throws Exception {
				return notificationController.GetExtra();
			}
		});
		
		activity.runOnUiThread(task);
		try {
			return task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * This method is used to test the Android and Unity communication only
	 */
	public static void sendMessageFromJava() {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Sends the fixed text "hi ho! wipeee!!" to method test on the Unity object named
				// gameobject1.
				UnityPlayer.UnitySendMessage("gameobject1", "test", "hi ho! wipeee!!");
				if(isDebug) {
					Toast.makeText(activity, "sendMessage", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Show the message as a toast
	 * @param message
	 */
	public static void showToastMessage(final String message) {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Shown whatever the debug flag is.
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Show the rate popup
	 * 
	 * @param title - title for the pop up
	 * @param message - the body message
	 * @param url - the application URL
	 */
	public static void showRatePopup(final String title, final String message, final String url) {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if(isDebug) {
					Toast.makeText(activity, "showRatePopup, title: " + title + " message " + message + " url " + url, Toast.LENGTH_SHORT).show();
				}
				
				// An invalid URL ends the call without a popup; the warning toast appears only
				// while debugging, so with debugging off the call does nothing visible.
				if (URLUtil.isValidUrl(url) == false) {
					if(isDebug) {
						Toast.makeText(activity, "showRatePopup has invalid url please fix it! " + url, Toast.LENGTH_SHORT).show();
					}
					return;
				}
				
				utils.showRatePopup(title, message, url);
			}
		});
	}
	
	public static void showNativePopup(final String title, final String message) {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if(isDebug) {
					Toast.makeText(activity, "showNativePopup, title: " + title + " message " + message, Toast.LENGTH_SHORT).show();
				}
				
				utils.showNativePopup(title, message);
			}
		});
	}
	
	public static void showNativeLoading(final String message, final boolean isCancelable) {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if(isDebug) {
					Toast.makeText(activity, "showNativeLoading, message: " + message , Toast.LENGTH_SHORT).show();
				}
				
				// isCancelable goes through to utils unchanged, together with the stored activity;
				// the matching call is hideNativeLoading.
				utils.showNativeLoading(activity, message, isCancelable);
			}
		});
	}
	
	public static void hideNativeLoading() {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if(isDebug) {
					Toast.makeText(activity, "hideNativeLoading" , Toast.LENGTH_SHORT).show();
				}
				
				utils.hideNativeLoading();
			}
		});
	}
	
	public static void openUrl(final String url) {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if(isDebug) {
					Toast.makeText(activity, "openUrl" , Toast.LENGTH_SHORT).show();
				}
				
				// Unlike in showRatePopup, the URL is not checked here and goes to utils as given.
				utils.openUrl(activity, url);
			}
		});
	}
	
	/**
	 * showing the immerssive mode (hide button bars)
	 */
	public static void immersiveOn(final int delay) {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if(isDebug) {
					Toast.makeText(activity, "immerssiveOn, delay " + delay, Toast.LENGTH_SHORT).show();
				}
				
				// delay is passed to immerseMode unchanged; immersiveOff restores the system UI
				// through showSystemUI.
				utils.immerseMode(delay);
			}
		});
	}
	
	public static void immersiveOff() {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if(isDebug) {
					Toast.makeText(activity, "immerssiveOff" , Toast.LENGTH_SHORT).show();
				}
				
				utils.showSystemUI();
			}
		});
	}
	
	
	/**
	 * Check if there internet connection present
	 */
	public static boolean checkInternet() {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(isDebug) {
					Toast.makeText(activity, "checking internet...", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				return internetChecker.checkInternet();
			}
		});

		// Uses the same blocking pattern as getBatteryLife; an interrupt or an exception inside
		// the checker gives false, which reads the same as no connection.
		activity.runOnUiThread(task);
		try {
			return task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static String getTime() {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(isDebug) {
					Toast.makeText(activity, "getting time...", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {

			@Override
			public String call() throws Exception {
				// The same pattern repeats for getTime, getHour, getMinute and getSecond: a debug
				// toast, a task that asks timeController for one string, and a blocking get that
				// falls back to "" on failure.
				return timeController.getTime();
			}
		});

		activity.runOnUiThread(task);
		try {
			return task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	public static String getHour() {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(isDebug) {
					Toast.makeText(activity, "get Hour...", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {

			@Override
			public String call() throws Exception {
				return timeController.getHour();
			}
		});

		activity.runOnUiThread(task);
		try {
			return task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	public static String getMinute() {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(isDebug) {
					Toast.makeText(activity, "get Minute...", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {

			@Override
			public String call() throws Exception {
				return timeController.getMinute();
			}
		});

		activity.runOnUiThread(task);
		try {
			return task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	public static String getSecond() {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(isDebug) {
					Toast.makeText(activity, "get second...", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {

			@Override
			public String call() throws Exception {
				// As with the other time getters, timeController sets the string's format, and it
				// is passed back unchanged.
				return timeController.getSecond();
			}
		});

		activity.runOnUiThread(task);
		try {
			return task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		return "";
	}
}
