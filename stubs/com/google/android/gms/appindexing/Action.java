/*
 * Stand-in for Google's app indexing action (a Google service, not rebuilt here): a user action on
 * a page that has a web URL and an app URL.
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {
	public static final String TYPE_VIEW = "http://schema.org/ViewAction";

	private final String description;

	private Action(String description) {
		this.description = description;
	}

	public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
		return new Action(type + " name=" + name + " webUrl=" + webUrl + " appUri=" + appUri);
	}

	@Override
	public String toString() {
		return description;
	}
}
