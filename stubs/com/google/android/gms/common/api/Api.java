/*
 * Stand-in for a Google Play services API handle (a Google service, not rebuilt here).
 */
package com.google.android.gms.common.api;

public final class Api {
	private final String name;

	public Api(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
