/*
 * Stand-in for Google Play services' API client (a Google service, not rebuilt here): it only logs
 * its connection.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.util.Log;

public class GoogleApiClient {
	private final Api api;

	private GoogleApiClient(Api api) {
		this.api = api;
	}

	public void connect() {
		Log.d("GoogleApiClient", "connect " + api);
	}

	public void disconnect() {
		Log.d("GoogleApiClient", "disconnect " + api);
	}

	public static final class Builder {
		private Api api;

		public Builder(Context context) {
		}

		public Builder addApi(Api api) {
			// Keeps only the last API; Play services keeps all.
			this.api = api;
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(api);
		}
	}
}
