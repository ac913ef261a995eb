/*
 * Static entry points that forward vibration requests to one VibratorController built for
 * UnityPlayer.currentActivity. The constructor must run before any static method, since it fills
 * the static fields they read. Every method posts its work to the activity's UI thread and returns
 * at once. While isDebug is set, each call also shows a toast naming it.
 */
package com.lorvimex.androidplugin.vibrator;

import android.app.Activity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class VibratorPlugin
{
	private static Activity activity;
	
	private static VibratorController vibratorController;
	
	/**
	 * Starts true, so the toasts appear until SetDebug(0) has run on the UI thread.
	 */
	private static boolean isDebug = true;
	
	public VibratorPlugin()
	{
		activity = UnityPlayer.currentActivity;
		vibratorController = new VibratorController(activity);
	}
	
	/**
	 * Any nonzero val turns debug on and shows a toast confirming it.
	 */
	public static void SetDebug(final int val)
	{
		activity.runOnUiThread(new Runnable() 
		{
		    @Override 
		    public void run() 
		    {
		    	if (val == 0)
		    		isDebug = false;
		    	else
		    	{
		    		isDebug = true;
		    		Toast.makeText(activity, "[VibratorPlugin] enable debug " + val, Toast.LENGTH_SHORT).show();
		    	}
		    }
		});
	}
	
	public static void init()
	{
		activity.runOnUiThread(new Runnable() 
		{
		    @Override 
		    public void run() 
		    {
				if (isDebug)
					Toast.makeText(activity, "[VibratorPlugin] init", Toast.LENGTH_SHORT).show();

				vibratorController.init();
		    }
		});
	}
	
	public static void vibrate(final long duration)
	{
		activity.runOnUiThread(new Runnable() 
		{
		    @Override 
		    public void run() 
		    {
				if (isDebug)
					Toast.makeText(activity, "[VibratorPlugin] vibrate, duration " + duration, Toast.LENGTH_SHORT).show();

		    	vibratorController.vibrate(duration);
		    }
		});
	}

	public static void vibrate(final long[] pattern)
	{
		activity.runOnUiThread(new Runnable() 
		{
		    @Override 
		    public void run() 
		    {
				if (isDebug)
					Toast.makeText(activity, "[VibratorPlugin] vibrate, pattern " + pattern, Toast.LENGTH_SHORT).show();

		    	// The pattern keeps repeating until stopVibrate is called.
		    	vibratorController.vibratePattern(pattern);
		    }
		});
	}
	
	public static void stopVibrate()
	{
		activity.runOnUiThread(new Runnable() 
		{
		    @Override 
		    public void run() 
		    {
				if (isDebug)
					Toast.makeText(activity, "[VibratorPlugin] stopVibrate", Toast.LENGTH_SHORT).show();

		    	vibratorController.stopVibrate();
		    }
		});
	}
}
