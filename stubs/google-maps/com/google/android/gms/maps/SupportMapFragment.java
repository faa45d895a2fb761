/*
 * Stand-in for Google Maps' SupportMapFragment (Google Play services is not served here).
 * It is no renderer: its view is empty and its GoogleMap only keeps what it is given.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(getActivity());
	}

	/**
	 * Never null here, unlike Google Maps.
	 */
	public final GoogleMap getMap() {
		return map;
	}
}
