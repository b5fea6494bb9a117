/*
 * Stand-in for Google Play services, which Robolectric lacks: only the members the app calls.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

/** Location updates from Android's LocationManager, GPS and network providers alike. */
public class FusedLocationProviderClient {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
	private final LocationManager manager;
	private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

	FusedLocationProviderClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	@SuppressLint("MissingPermission")
	public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
		LocationListener listener = new LocationListener() {
			public void onLocationChanged(Location location) {
				callback.onLocationResult(new LocationResult(location));
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};
		listeners.put(callback, listener);
		Location last = null;
		for (String provider : PROVIDERS) {
			if (!manager.isProviderEnabled(provider))
				continue;
			// Interval and distance are always 0, whatever the LocationRequest asks for.
			manager.requestLocationUpdates(provider, 0, 0, listener, looper);
			Location known = manager.getLastKnownLocation(provider);
			if (known != null && (last == null || known.getTime() > last.getTime()))
				last = known;
		}
		// Unlike Play services, this stub sends the newest last-known fix to the callback at once,
		// before the call returns.
		if (last != null)
			callback.onLocationResult(new LocationResult(last));
		return Task.forResult(null);
	}

	public Task<Void> removeLocationUpdates(LocationCallback callback) {
		LocationListener listener = listeners.remove(callback);
		if (listener != null)
			manager.removeUpdates(listener);
		return Task.forResult(null);
	}
}
