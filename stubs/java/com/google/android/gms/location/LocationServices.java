/*
 * Stand-in for Google Play services, which Robolectric lacks: only the members the app calls.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
	public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
		return new FusedLocationProviderClient(context);
	}

	public static SettingsClient getSettingsClient(Context context) {
		return new SettingsClient(context);
	}
}
