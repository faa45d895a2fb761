/*
 * Keeps its OverlayItems in a list and hands them to osmdroid's ItemizedOverlay through size() and
 * createItem.
 */
package com.garmeto.weagle;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import java.util.ArrayList;

/**
 * Map markers on an osmdroid map, all drawn with the one marker drawable.
 */
public class MyOverlay extends ItemizedOverlay<OverlayItem> {
	private ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

	public MyOverlay(Drawable marker, ResourceProxy resourceProxy) {
		super(marker, resourceProxy);
	}

	public void addItem(GeoPoint point, String title, String snippet) {
		items.add(new OverlayItem(title, snippet, point));
		// populate() makes ItemizedOverlay read size() and createItem again, so it must follow
		// every change to the list or the new marker is not drawn.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
		// Returning false means a tap never snaps to a marker.
		return false;
	}
}
