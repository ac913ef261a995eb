/*
 * Reports whether the device has a connected Wi-Fi or mobile network, using the connectivity
 * service reached through the activity given to the constructor.
 */
package com.lorvimex.androidplugin.internetchecker;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetChecker {

    private Activity activity;

    public InternetChecker(Activity activity) {
        this.activity = activity;
    }

    public boolean checkInternet() {

        boolean isWifi = false;
        boolean isMobile = false;
        
        final ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        // getNetworkInfo can return null for a network type the device lacks, so each check counts
        // null as not connected; a link of any other type, such as ethernet, still gives false.
        NetworkInfo wificheck = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		isWifi = wificheck != null && wificheck.getState() == NetworkInfo.State.CONNECTED;
		NetworkInfo mobi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		isMobile = mobi != null && mobi.getState() == NetworkInfo.State.CONNECTED;
		
        return isWifi || isMobile;
    }
	
}
