/*
 * Holds one Vibrator system service, fetched lazily from the activity by init or by whichever
 * method needs it first. isVibrating records whether a vibrate call has been made since the last
 * stop, and stopVibrate cancels only while that flag is set.
 */
package com.lorvimex.androidplugin.vibrator;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

public class VibratorController
{
	private Activity activity;
	private Vibrator vibrator;
	public boolean isVibrating = false;
	public VibratorController(Activity _activity)
	{
		activity = _activity;
	}
	
	public void init()
	{
		if (vibrator == null)
		{
		    vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
		}
	}
	
	public boolean checkVibrator()
	{
		if (vibrator == null)
		{
		    vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
		}

	    if (vibrator != null)
	    {
	        vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
	    }

	    // Check the device has vibrator hardware
	    if (vibrator.hasVibrator())
	    	return true;
	    
	    return false;
	}
	
	public void vibrate(long duration)
	{
		if (vibrator == null)
		{
		    vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
		}
		
		if (vibrator != null)
		{
			// duration is in milliseconds.
			vibrator.vibrate(duration);
			isVibrating = true;
		}
	}
	
	public void vibratePattern(long[] pattern)
	{
		if (vibrator == null)
		{
		    vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
		}
		if (vibrator != null)
		{
			// Pattern values alternate wait and vibrate durations in milliseconds, starting with a
			// wait. Repeat index 0 loops the whole pattern from its start until cancel, so only
			// stopVibrate ends it.
			vibrator.vibrate(pattern, 0);
			isVibrating = true;
		}
	}
	
	public void stopVibrate()
	{
		if (vibrator == null)
		{
		    vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
		}
		// A one-shot vibration that ended on its own still leaves the flag set, so cancel still
		// runs here.
		if (vibrator != null && isVibrating)
		{
			isVibrating = false;
			vibrator.cancel();
		}
	}
}
