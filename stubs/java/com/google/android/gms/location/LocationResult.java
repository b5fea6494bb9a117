/*
 * Stand-in for Google Play services, which Robolectric lacks: only the members the app calls.
 */
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {
	private final Location location;

	LocationResult(Location location) {
		this.location = location;
	}

	public Location getLastLocation() {
		return location;
	}
}
