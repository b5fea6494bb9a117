/*
 * Stand-in for Google Play services, which Robolectric lacks: only the members the app calls.
 */
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	/** Locations come from every enabled provider, whatever the priority. */
	public LocationRequest setPriority(int priority) {
		return this;
	}
}
