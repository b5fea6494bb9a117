/*
 * Stand-in for Google Play services, which Robolectric lacks: only the members the app calls.
 */
package com.google.android.gms.location;

public class LocationSettingsStatusCodes {
	public static final int RESOLUTION_REQUIRED = 6;
}
