/* Stand-in for Google Maps' Marker: what a pin was given. */
package com.google.android.gms.maps.model;

public final class Marker {
	private final MarkerOptions options;
	private boolean infoWindowShown;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public String getTitle() {
		return options.title;
	}

	public BitmapDescriptor getIcon() {
		return options.icon;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}
}
