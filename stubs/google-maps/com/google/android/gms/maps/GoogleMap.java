/*
 * Stand-in for Google Maps' GoogleMap: no renderer. It keeps the markers it is given and the
 * camera target that the camera updates set, so a run can read where the pins went.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private LatLng cameraTarget;

	public final Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public final void clear() {
		markers.clear();
	}

	public final void moveCamera(CameraUpdate update) {
		if (update.target != null) {
			cameraTarget = update.target;
		}
	}

	public final void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/**
	 * Calls onFinish at once; Google Maps calls it after animating.
	 */
	public final void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	public final List<Marker> getMarkers() {
		return markers;
	}

	public final LatLng getCameraTarget() {
		return cameraTarget;
	}
}
