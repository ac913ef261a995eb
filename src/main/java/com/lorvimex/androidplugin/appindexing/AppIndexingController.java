package com.lorvimex.androidplugin.appindexing;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Describes the game's page to Google's app indexing API as a view of the app title, reachable at
 * a web URL and an app URL. init must run before startIndex and stopIndex.
 */
public class AppIndexingController {
	private Activity activity;
	private GoogleApiClient client;
	private Action viewAction;

	public AppIndexingController(Activity activity) {
		this.activity = activity;
	}

	public void init(String appTitle, String appUrlLink, String webUrlLink) {
		// Calling init again replaces both the client and the action, so stopIndex then ends the
		// new view, not one begun earlier.
		client = new GoogleApiClient.Builder(activity).addApi(AppIndex.API).build();
		viewAction = Action.newAction(Action.TYPE_VIEW, appTitle, Uri.parse(webUrlLink), Uri.parse(appUrlLink));
	}

	public void startIndex() {
		client.connect();
		AppIndex.AppIndexApi.start(client, viewAction);
	}

	/**
	 * Ends the same view that startIndex began.
	 */
	public void stopIndex() {
		// The view is ended while the client is still connected, the reverse of the order
		// startIndex uses.
		AppIndex.AppIndexApi.end(client, viewAction);
		client.disconnect();
	}
}
