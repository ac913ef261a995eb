/*
 * Exposes a static, UI-thread facade over one shared Flashlight for a Unity caller. The
 * constructor must run first: it stores the current Unity activity and builds the Flashlight,
 * which tries to open the camera, in static fields that every static method reads. Each action is
 * posted to the UI thread, shows a toast while debug is on, then calls the matching Flashlight
 * method.
 */
package com.lorvimex.androidplugin.flashlight;

import android.app.Activity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class FlashlightPlugin {
	
	private static boolean isDebug = true;
	
	private static Activity activity;
	
	private static Flashlight flashlight;
	
	public FlashlightPlugin(){
		activity = UnityPlayer.currentActivity;
		flashlight = new Flashlight(activity);
	}
	
	public static void SetDebug(final int val){
		activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	
            	// Zero turns debug toasts off; any other value turns them on and confirms with a
            	// toast.
            	if(val == 0) {
            		isDebug = false;
            	}
            	else {
            		isDebug = true;
            		Toast.makeText(activity, "[FlashlightPlugin] enable debug " + val, Toast.LENGTH_SHORT).show();
            	}
            }
        });
	}
	
	public static void setFlashlightOn()
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isDebug) Toast.makeText(activity, "[FlashlightPlugin] turning flash light on", Toast.LENGTH_SHORT).show();
				flashlight.setFlashlightOn();
			}
		});
	}
	
	public static void setFlashlightOff()
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isDebug) Toast.makeText(activity, "[FlashlightPlugin] turning flash light off", Toast.LENGTH_SHORT).show();
				flashlight.setFlashlightOff();
			}
		});
	}
	
	public static void releaseFlashlight()
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isDebug) Toast.makeText(activity, "[FlashlightPlugin] releasing flash light", Toast.LENGTH_SHORT).show();
				flashlight.stopCamera();
			}
		});
	}
}
