/*
 * Static entry points that run Utils work on the UI thread of UnityPlayer.currentActivity. The
 * constructor must run first: it stores the activity and a Utils for it in static fields that
 * every static method reads. hasActiveInternetConnection blocks its caller until the UI thread has
 * answered, while the other methods post their work and return at once. While isDebug is set,
 * toasts report each call.
 */
package com.lorvimex.androidplugin.utils;

import android.app.Activity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class UtilsPlugin
{
	private static Activity activity;
	
	private static Utils utils;

	private static boolean isDebug = true;
	
	public UtilsPlugin()
	{
		activity = UnityPlayer.currentActivity;
		utils = new Utils(activity);
	}
	
	public static boolean hasActiveInternetConnection()
	{
		final FutureTask<Boolean> futureTask = new FutureTask<Boolean>(new Callable<Boolean>() 
		{
		    @Override
		    public Boolean call() throws Exception
		    {
		        return utils.hasActiveInternetConnection();
		    }
		});

		// runOnUiThread runs the task at once when already on the UI thread and posts it
		// otherwise. Either way, get() returns only after the task has run.
		activity.runOnUiThread(futureTask);   
		boolean result = false;
		try 
		{
			// If the wait is interrupted or the check throws, result stays false.
			result = futureTask.get();
			
		} 
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		catch (ExecutionException e)
		{
			e.printStackTrace();
		}
		
		// With debug on, the toast is shown from the UI thread, since the calling thread has no
		// Looper.
		if (isDebug)
		{
			final boolean shown = result;
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(activity, "hasInternetConnection" + shown, Toast.LENGTH_SHORT).show();
				}
			});
		}

		return result;
	}

	public static void showAlert(final String title, final String msg)
	{
		activity.runOnUiThread(new Runnable() 
		{
		    @Override 
		    public void run() 
		    {
		    	utils.showNativePopup(title, msg);
		    	
				if (isDebug)
					Toast.makeText(activity, "show alert title " + title + " message  " + msg, Toast.LENGTH_SHORT).show();
		    }
		});
	}

	/**
	 * Any nonzero val turns debug on. The change takes effect only when the UI thread runs the
	 * posted Runnable.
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
		    		Toast.makeText(activity, "enable debug " + val, Toast.LENGTH_SHORT).show();
		    	}
		    }
		});
	}

	public void ShowMessage(final String message)
	{
		activity.runOnUiThread(new Runnable() 
		{
		    @Override 
		    public void run() 
		    {
		        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
		    }
		});
	}
}
