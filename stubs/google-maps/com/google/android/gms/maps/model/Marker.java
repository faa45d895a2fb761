/* Stand-in for Google Maps' Marker: where a pin was put. */
package com.google.android.gms.maps.model;

public final class Marker {
	private final LatLng position;

	public Marker(MarkerOptions options) {
		position = options.position;
	}

	public LatLng getPosition() {
		return position;
	}

	/**
	 * A no-op, unlike Google Maps.
	 */
	public void showInfoWindow() {
	}
}
