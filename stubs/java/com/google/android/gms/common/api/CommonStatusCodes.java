/*
 * Stand-in for Google Play services, which Robolectric lacks: only the members the app calls.
 */
package com.google.android.gms.common.api;

public class CommonStatusCodes {
	public static final int RESOLUTION_REQUIRED = 6;
}
