/*
 * Stand-in for Google's app indexing API (a Google service, not rebuilt here): it logs each action
 * that it is handed.
 */
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class AppIndexApi {
	/**
	 * Returns nothing; Play services returns a PendingResult.
	 */
	public void start(GoogleApiClient client, Action action) {
		Log.d("AppIndexApi", "start " + action);
	}

	public void end(GoogleApiClient client, Action action) {
		Log.d("AppIndexApi", "end " + action);
	}
}
