package com.garmeto.weagle;

import java.util.List;

/**
 * A Places nearby search answer: its status ("OK", "ZERO_RESULTS", ...) and the places found.
 */
public class PlacesList {
	public String status;
	/**
	 * Never null after search. It is empty when the answer has no results.
	 */
	public List<Place> results;
}
