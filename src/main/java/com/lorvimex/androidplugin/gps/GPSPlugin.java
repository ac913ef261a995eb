/*
 * Offers a static facade for a Unity caller over one shared GPSController, running all controller
 * work on the UI thread. The constructor must run first to capture the Unity activity, and initGPS
 * must run before any other call so the controller exists. Void calls post work and return at
 * once; checkGPS and the getters wrap the work in a FutureTask, post it and block on get() for the
 * result, returning a default when the task throws or the wait is interrupted.
 */
package com.lorvimex.androidplugin.gps;

import android.app.Activity;
import android.location.Location;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class GPSPlugin
{
	private static boolean isDebug = true;
	private static Activity activity;
	private static GPSController gpsController;

	/**
	 * Only stores the activity; no controller exists until initGPS runs.
	 */
	public GPSPlugin(){
		activity = UnityPlayer.currentActivity;
	}
	
	public static void SetDebug(final int val){
		activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	
            	// Zero turns debug toasts off; any other value turns them on and shows a toast.
            	// The controller copies the flag in init, so a later change reaches it only after
            	// another initGPS.
            	if(val == 0) {
            		isDebug = false;
            	}
            	else {
            		isDebug = true;
            		Toast.makeText(activity, "[GPSPlugin] enable debug " + val, Toast.LENGTH_SHORT).show();
            	}
        	}
		});
	}
	
	public static void initGPS(final long updateInterval, final long minimumMeterChangeForUpdate)
	{
		activity.runOnUiThread(new Runnable() {
			@Override
        	public void run() { 
				// Each call builds a new controller; a listener set on the previous controller is
				// not carried over.
				gpsController = new GPSController(activity);
				gpsController.init(isDebug, updateInterval, minimumMeterChangeForUpdate);
				if(isDebug) Toast.makeText(activity, "initGPS", Toast.LENGTH_SHORT).show();
			}
		});	
	}
	
	public static void setLocationChangeListener(final IGPS igps)
	{
		activity.runOnUiThread(new Runnable() {
			@Override
        	public void run() { 
				gpsController.setLocationChangeListener(igps);
				if(isDebug) Toast.makeText(activity, "[BlueToothPlugin] setLocationChangeListener", Toast.LENGTH_SHORT).show();
			}
		});	
	}
	
	public static boolean checkGPS()
	{	

		activity.runOnUiThread(new Runnable() {
        	@Override
        	public void run() { 
        		if(isDebug) Toast.makeText(activity, "checking GPS...", Toast.LENGTH_SHORT).show();
            }
        });
		
		FutureTask<Boolean> futureTask = new FutureTask<Boolean>(new Callable<Boolean>() {
		   public Boolean call() throws Exception {
			   return gpsController.checkEnable();
		   }});
		
		// From a background thread this runs after the toast posted above; from the UI thread
		// runOnUiThread runs the task at once.
		activity.runOnUiThread(futureTask);
		
		//Wait for result
		try {
			// Blocks the caller until the UI thread has run checkEnable.
			return futureTask.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		// Reached only after an exception, so false here means unknown as well as disabled.
		return false;
	}
	
	public static void stopGPS()
	{
		activity.runOnUiThread(new Runnable() {
			@Override
        	public void run() { 
				gpsController.stopUsingGPS();
				if(isDebug) Toast.makeText(activity, "stopGPS", Toast.LENGTH_SHORT).show();
			}
		});
	}
		
	public static void getLocationWithCallback()
	{
		activity.runOnUiThread(new Runnable() {
			@Override
        	public void run() { 
				gpsController.getLocation(true);
				if(isDebug) Toast.makeText(activity, "getLocationWithCallback", Toast.LENGTH_SHORT).show();
			}		
		});
	}
	
	public static String getLocation()
	{
		activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        		if(isDebug) Toast.makeText(activity, "getting Location", Toast.LENGTH_SHORT).show();
        	}
        });

		FutureTask<String> futureTask = new FutureTask<String>(new Callable<String>() {
		   public String call() throws Exception {
			   Location location = gpsController.getLocation(false);
			   
			   	// With no known fix, location is null here; the resulting exception surfaces as
			   	// ExecutionException and the empty string is returned.
			   	String latitude = Double.toString(location.getLatitude());
			   	String longitude = Double.toString(location.getLongitude());
				// Example: latitude 51.5 and longitude -0.12 give "51.5,-0.12" through
				// Double.toString.
				return latitude + "," + longitude;
		   }});
		
		activity.runOnUiThread(futureTask);
		
		//Wait for result
		try {
			return futureTask.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		return "";
	}
		
	public static double getLatitude()
	{
		activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        		if(isDebug) Toast.makeText(activity, "getLatitude", Toast.LENGTH_SHORT).show();
        	}
        });
		
		FutureTask<Double> futureTask = new FutureTask<Double>(new Callable<Double>() {
		   public Double call() throws Exception {
			   return gpsController.getLatitude();
		   }});
		
		activity.runOnUiThread(futureTask);
		
		//Wait for result
		try {
			return futureTask.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		// A 0.0 returned after a failure cannot be told apart from a real coordinate of zero.
		return 0.0;
	}
	
	public static double getLongitude()
	{
		activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        		if(isDebug) Toast.makeText(activity, "getLongitude", Toast.LENGTH_SHORT).show();
        	}
        });
		
		FutureTask<Double> futureTask = new FutureTask<Double>(new Callable<Double>() {
		   public Double call() throws Exception {
			   return gpsController.getLongitude();
		   }});
		
		activity.runOnUiThread(futureTask);
		
		//Wait for result
		try {
			return futureTask.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		return 0.0;
	}

	/**
	 * Posts the dialog that offers the location settings screen; the controller shows it without
	 * checking provider state.
	 */
	public static void showGPSAlert()
	{
		activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	gpsController.buildAlertMessageNoGps();
            	if(isDebug) Toast.makeText(activity, "openGPSOption", Toast.LENGTH_SHORT).show();
            }
        });
	}
}
