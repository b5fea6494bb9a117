/*
 * Stand-in for Google Play services, which Robolectric lacks: only the members the app calls.
 */
package com.google.android.gms.maps.model;

/** A marker on the map; the map that made it draws it and its info window. */
public final class Marker {
	public interface Host {
		void remove(Marker marker);

		void showInfoWindow(Marker marker);
	}

	private final Host host;
	private final MarkerOptions options;

	public Marker(Host host, MarkerOptions options) {
		this.host = host;
		this.options = options;
	}

	public String getTitle() {
		return options.title;
	}

	public String getSnippet() {
		return options.snippet;
	}

	/**
	 * Absent from the Play services Marker; it reads the hue off the options' icon.
	 */
	public float getHue() {
		return options.icon.hue;
	}

	public void showInfoWindow() {
		host.showInfoWindow(this);
	}

	public void remove() {
		host.remove(this);
	}
}
