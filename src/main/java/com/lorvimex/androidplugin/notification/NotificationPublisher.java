/*
 * Posts a Notification carried inside a broadcast Intent, along with its integer id and a debug
 * flag. With the flag at zero, the receiver looks at the most recent running task and skips the
 * post when that task's top activity class matches one of the listed names. Any nonzero flag posts
 * the notification unconditionally.
 */
package com.lorvimex.androidplugin.notification;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

public class NotificationPublisher extends BroadcastReceiver
{
	public final String TAG 					= "CRAR";

	/**
	 * Extra keys the broadcast sender must use. They are static but not final, so the sender and
	 * this receiver must agree on the values at runtime.
	 */
	public static String NOTIFICATION_ID 		= "notification-id";
	public static String NOTIFICATION 			= "notification";
	public static String IS_DEBUG 				= "notification-debug";

	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent)
	{
		System.out.println("[NotificationPublisher] onReceive ");
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = intent.getParcelableExtra(NOTIFICATION);
		// Missing extras default to 0. A missing debug flag means the foreground check runs, and a
		// missing id posts under id 0, replacing any earlier notification with that id.
		int isDebug = intent.getIntExtra(IS_DEBUG, 0);
		int id = intent.getIntExtra(NOTIFICATION_ID, 0);
		
		if(isDebug == 0)
		{
			boolean doNotify = true;
			
			try
			{
				
				ActivityManager myActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				// Asks for at most one task, the most recent, so the loop below runs once at most.
				// The call is deprecated, hence the warning suppression.
				List<ActivityManager.RunningTaskInfo> runningTaskInfo = myActivityManager.getRunningTasks(1);
				
				Iterator<ActivityManager.RunningTaskInfo> it = runningTaskInfo.iterator();
				
				while (it.hasNext()) 
				{
					ActivityManager.RunningTaskInfo rti = it.next();
					System.out.println("[NotificationPublisher] top activity " + rti.topActivity.getClassName());
					
					// skip the notification while the game itself is in the foreground
					if 	(
							rti.topActivity.getClassName().equals("com.lorvimex.androidplugin.main.MainActivity") 	||
							rti.topActivity.getClassName().equals("com.unity3d.player.UnityPlayer.currentActivity") 		||
							rti.topActivity.getClassName().equals("com.unity3d.player.UnityPlayerNativeActivity") 		||
							rti.topActivity.getClassName().equals("com.unity3d.player.UnityPlayerNativeActivity")
						)
					{
						System.out.println("[NotificationPublisher] get " + rti.topActivity.getClassName());
						doNotify = false;
					}
				}
			}
			catch (Throwable e)
			{
				// A failure in the lookup is only logged and doNotify keeps its value, so a
				// failure before any match still lets the notification post.
				Log.i(TAG, "Throwable caught: " + e.getMessage(), e);
			}
			
			if(doNotify == true)
			{
				notificationManager.notify(id, notification);
			}
		}
		else
		{
			notificationManager.notify(id, notification);
		}
	}
}
