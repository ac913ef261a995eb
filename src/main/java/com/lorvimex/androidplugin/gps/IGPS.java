/*
 * Callbacks GPSController makes for fixes, fetch results, failures and provider switches.
 */
package com.lorvimex.androidplugin.gps;

public interface IGPS {
	 void LocationChange(double latitude, double longitude);
	 void GetLocationComplete(double Latitude, double Longitude);
	 void GetLocationFail();
	 void EnableGPS(String status);
	}
