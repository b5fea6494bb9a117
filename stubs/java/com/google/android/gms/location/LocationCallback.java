/*
 * Stand-in for Google Play services, which Robolectric lacks: only the members the app calls.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
	public void onLocationResult(LocationResult locationResult) {
	}
}
