/*
 * Gives Unity the device's Android ID through a static call. The constructor stores the current
 * Unity activity and a DeviceInfoController in static fields, so it must run before getAndroidId.
 * The lookup runs on the UI thread while the caller waits.
 */
package com.lorvimex.androidplugin.main;

import android.app.Activity;
import android.widget.Toast;

import com.lorvimex.androidplugin.deviceinfo.DeviceInfoController;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class AndroidDeviceInfo {

	private static Activity activity;
	private static DeviceInfoController deviceInfoController;
	private static boolean isDebug = true;

	public AndroidDeviceInfo() {
		activity = UnityPlayer.currentActivity;
		deviceInfoController = new DeviceInfoController(activity);
	}
	
	public static String getAndroidId() {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(isDebug) {
					Toast.makeText(activity, "getting Android Id...", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {

			@Override
			public String call() throws Exception {
				return deviceInfoController.getAndroidId();
			}
		});

		// get blocks the calling thread until the UI thread has run the task; an interrupt or a
		// thrown lookup falls through to the empty string.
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
