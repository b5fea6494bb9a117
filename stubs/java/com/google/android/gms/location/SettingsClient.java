/*
 * Stand-in for Google Play services, which Robolectric lacks: only the members the app calls.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

/** Checks that the device's location is on; when it is off the user can be sent to turn it on. */
public class SettingsClient {
	private final Context context;

	SettingsClient(Context context) {
		this.context = context;
	}

	public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// The request is ignored here and one enabled provider passes, where Play services checks
		// what the request asks for.
		if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			return Task.forResult(new LocationSettingsResponse());
		return Task.forException(new ResolvableApiException(LocationSettingsStatusCodes.RESOLUTION_REQUIRED));
	}
}
