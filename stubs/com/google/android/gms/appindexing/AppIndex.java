/*
 * Stand-in for Google's app indexing entry point (a Google service, not rebuilt here).
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

public final class AppIndex {
	public static final Api API = new Api("AppIndex.API");
	public static final AppIndexApi AppIndexApi = new AppIndexApi();
}
