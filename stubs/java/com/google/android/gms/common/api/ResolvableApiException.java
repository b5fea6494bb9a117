/*
 * Stand-in for Google Play services, which Robolectric lacks: only the members the app calls.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.provider.Settings;

/** Location is off: the resolution is the system's location settings screen. */
public class ResolvableApiException extends ApiException {
	public ResolvableApiException(int statusCode) {
		super(statusCode);
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		// Play services starts the error's PendingIntent, while this stub opens the settings
		// screen with a plain intent.
		activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
	}
}
