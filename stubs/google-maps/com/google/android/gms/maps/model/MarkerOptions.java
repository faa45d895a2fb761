/* Stand-in for Google Maps' MarkerOptions: only the position is kept. */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	LatLng position;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		return this;
	}

	public MarkerOptions title(String title) {
		return this;
	}
}
