/*
 * Tracks the device location and reports it through an IGPS listener. init must run first: it
 * obtains the LocationManager, picks a provider from coarse, no-cost criteria, seeds the fields
 * from the last known fix and registers this object for updates. Later fixes arrive through
 * onLocationChanged, which stores them in the shared location, latitude and longitude fields that
 * getLocation and the getters also write. checkEnable sets the provider flags that getLocation
 * reads, and stopUsingGPS removes the update registrations of this listener. Toasts are shown only
 * while debug is on.
 */
package com.lorvimex.androidplugin.gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.safedk.android.utils.Logger;

public class GPSController extends Service implements LocationListener {

	/**
	 * Supplies the LocationManager, toasts, the alert dialog and the settings launch; the
	 * Service's own context is not used for these.
	 */
	private final Activity activity;

	// flag for debug toasts
	private boolean isDebug;
	// flag for GPS status
	boolean isGPSEnabled = false;
 
	// flag for network status
	boolean isNetworkEnabled = false;
 
	// flag for location availability
	boolean canGetLocation = false;
	
	private Criteria criteria;

	private Location location; // location
	private String provider;
	private double latitude; // latitude
	private double longitude; // longitude
	
	/**
	 * Last status code passed to onStatusChanged and returned by getStatus; 0 until one arrives.
	 */
	private int gpsStatus = 0;
	private IGPS igps = null; 
	
	/**
	 * Null until init runs, so checkEnable and getLocation need init first; only stopUsingGPS
	 * checks it for null.
	 */
	protected LocationManager locationManager;

	// The minimum distance to change Updates in meters
	private long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters
 
	// The minimum time between updates in milliseconds
	private long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute
 
	public GPSController(Activity activity) {
		this.activity = activity;
	}
	/**
	 * Overwrites both update limits, so the defaults above apply only until this runs;
	 * updateInterval is in milliseconds and minimumMeterChangeForUpdate in meters, as the platform
	 * update request expects.
	 */
	public void init(boolean isDebugMode, long updateInterval, long minimumMeterChangeForUpdate) {
		isDebug = isDebugMode;
		
		this.MIN_TIME_BW_UPDATES = updateInterval;
		MIN_DISTANCE_CHANGE_FOR_UPDATES = minimumMeterChangeForUpdate;
		
		if(isDebugMode) showToastMessage("[GPS Controller] init: MIN_TIME_BW_UPDATES " + MIN_TIME_BW_UPDATES + " MIN_DISTANCE_CHANGE_FOR_UPDATES " + MIN_DISTANCE_CHANGE_FOR_UPDATES);
		 
		locationManager = (LocationManager) activity.getSystemService(LOCATION_SERVICE);
		 
		// Create a criteria object to retrieve provider
	    criteria = new Criteria();
	    // Sets coarse accuracy; calling setFineLocation after init changes the criteria but not
	    // the provider already chosen below.
	    setCoarseLocation(); 
	     
	    // Get the name of the best provider
	    criteria.setCostAllowed(false);
	    // Passing false lets a disabled provider be returned as best, so updates may be requested
	    // on a provider that is switched off.
	    provider = locationManager.getBestProvider(criteria,  false);
	     
	    location = locationManager.getLastKnownLocation(provider);
	    // Initialize the location fields
	    if (location != null) {
	      // Seeds the fields from the cached fix at once; this also calls LocationChange if a
	      // listener is already set.
	      onLocationChanged(location);
	    }
	    
		// Registers this object for periodic fixes; each one is delivered to onLocationChanged.
		locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES,
				MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
	}
	
	public void setLocationChangeListener(IGPS igps)
	{
		this.igps = igps;
	}
	
	/**
	 * Re-reads both provider switches; location counts as available when at least one is on, e.g.
	 * GPS off and network on gives true.
	 */
	public boolean checkEnable()
	{
		isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
	    if (!isGPSEnabled && !isNetworkEnabled) {
	    	canGetLocation = false;
	    	if(isDebug) showToastMessage("[GPS Controller] enable: false");
	    } else {
	    	canGetLocation = true;
	    	if(isDebug) showToastMessage("[GPS Controller] enable: true");
	    }
		return canGetLocation;
	}
	
	/**
	 * Returns a cached last known fix rather than waiting for a new one; with isSendData false no
	 * listener callback is made here, and at most one GetLocationComplete is sent per call.
	 */
	public Location getLocation(boolean isSendData) 
	{
        // Flags are refreshed only while location is unavailable; once true they are not re-read
        // here, so a provider switched off later still looks enabled until checkEnable runs again.
        if (!canGetLocation) {
        	checkEnable();
        }
        try {
            // First get location from Network Provider
            if (isNetworkEnabled) {
            	// Registering for network updates here also lets later network fixes arrive
            	// through onLocationChanged.
            	locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                Log.d("Network", "Network");
                if (locationManager != null) {
                    location = locationManager
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    // A null cached fix leaves latitude and longitude unchanged but stores null in
                    // location, which also lets the GPS branch below run.
                    if (location != null) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                        if(igps != null && isSendData) {
                        	igps.GetLocationComplete(latitude, longitude);
                        }
                    }
                }
            }
            
            // If GPS enabled, get latitude/longitude using GPS Services
            if (isGPSEnabled) {
                // When the network already gave a fix in this call, GPS is skipped, so the network
                // value is used.
                if (!isNetworkEnabled || location == null) {
                	locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    Log.d("GPS Enabled", "GPS Enabled");
                    if (locationManager != null) {
                        location = locationManager
                                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                            if(igps != null && isSendData) {
                            	igps.GetLocationComplete(latitude, longitude);
                            }
                        }
                    }
                }
            }
            if(isDebug) showToastMessage("[GPS Controller] getLocation");
        } catch (Exception e) {
        	// Any exception thrown in the try block reports a failure to the listener, but only
        	// when isSendData is set.
        	if(igps != null && isSendData) {
            	igps.GetLocationFail();
            }
        	if(isDebug) showToastMessage("[GPS Controller] getLocation failed");
            e.printStackTrace();
        }
 
        // May be null when no enabled provider has a cached fix, or the earlier value when both
        // providers are off and neither branch ran.
        return location;
	}
 
	public void setFineLocation() {
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
	}
	
	public void setCoarseLocation() {
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
	}
	
	public void stopUsingGPS(){
		if(locationManager != null){
			locationManager.removeUpdates(GPSController.this);
		}		
		if(isDebug) showToastMessage("[GPS Controller] stoping GPS...");
	}
	
	/**
	 * Falls back to getLocation(false) only when no fix is held, so no listener callback fires; if
	 * there is still no fix, returns the last stored latitude, which starts at 0.0.
	 */
	public double getLatitude(){
		if (location == null) {
			if (!canGetLocation) {
	        	checkEnable();
	        }
		getLocation(false);
		}
		if(location != null) {
			latitude = location.getLatitude();
		}
		// return latitude
		if(isDebug) showToastMessage("[GPS Controller] getLatitude: " + latitude);
        return latitude;
	}
	
	public double getLongitude(){
		if (location == null) {
			if (!canGetLocation) {
	        	checkEnable();
	        }
		getLocation(false);
		}
		if(location != null) {
			longitude = location.getLongitude();
		}
		if(isDebug) showToastMessage("[GPS Controller] getLongitude: " + longitude);
		// return longitude
        return longitude;
	}
	
	public boolean canGetLocation() {
        return this.canGetLocation;
    }
	
	/**
	 * Yes opens the system location settings screen; No only dismisses the dialog. The dialog is
	 * shown whatever the provider state.
	 */
	public void buildAlertMessageNoGps() {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Alert")
		.setMessage("Your GPS seems to be disabled, do you want to enable it?")
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		public void onClick(final DialogInterface dialog, final int id) {
		Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		safedkStartActivity(activity, i);
		}
		})
		.setNegativeButton("No",new DialogInterface.OnClickListener() {
		public void onClick(final DialogInterface dialog, final int id) {
			dialog.cancel();
		}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	// Logs the call through SafeDK before starting the activity; skips a null intent
	public static void safedkStartActivity(Activity activity, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		activity.startActivity(intent);
	}
	
	public String getProvider()
	{
		return provider;
	}
	
	public int getStatus()
	{
		return gpsStatus;
	}
 
	@Override
	public void onLocationChanged(Location location) {
		// Kept, so the getters answer with this fix and not an older one.
		this.location = location;
		// Getting latitude of the current location
		latitude = location.getLatitude();
			
		// Getting longitude of the current location
		longitude = location.getLongitude();
			
		// Showing the current location
		
		System.out.println("Latitude: " + latitude);
		System.out.println("Longitude: " + longitude);

		System.out.println(provider + " provider has been selected.");
		
		// Called for every fix, whether from registered updates or from init, regardless of the
		// isSendData flag used by getLocation.
		if(igps != null) igps.LocationChange(latitude, longitude);
		if(isDebug) showToastMessage("[GPS Controller] Location changed Latitude: " + latitude + " longitude: " + longitude);
	}
	
	@Override
	public void onStatusChanged(String tempProvider, int status, Bundle extras) {
		// Stored for getStatus; the debug flag only adds a toast.
		gpsStatus = status;
		if(isDebug) Toast.makeText(activity, tempProvider + "'s status changed to "+status+"!",
				Toast.LENGTH_SHORT).show();
	}
 
	@Override
	public void onProviderEnabled(String tempProvider) {
		// The listener gets only the text Enable or Disable, not which provider changed.
		if(igps != null) igps.EnableGPS("Enable");
		if(isDebug) Toast.makeText(activity, "Provider " + tempProvider + " enabled!",
				Toast.LENGTH_SHORT).show();
	}
 
	@Override
	public void onProviderDisabled(String tempProvider) {
		if(igps != null) igps.EnableGPS("Disable");
		if(isDebug) Toast.makeText(activity, "Provider " + tempProvider + " disabled!",
				Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound.
		return null;
	}
	
	void showToastMessage(String message){
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}
	
}
