package com.garmeto.weagle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Searches Google's Places web service for places near a location. The system properties
 * "places.url" and "places.key" set the search address and the API key.
 */
public class GooglePlaces {
	private static final String PLACES_SEARCH_URL = System.getProperty("places.url",
			"https://maps.googleapis.com/maps/api/place/nearbysearch/json");
	private static final String API_KEY = System.getProperty("places.key", "");

	/**
	 * The places within radius metres of the location, of the given types ("" for any).
	 */
	public PlacesList search(double latitude, double longitude, double radius, String types) throws Exception {
		// Doubles are printed in Java's form. For example, radius 500 is sent as "500.0".
		URL url = new URL(PLACES_SEARCH_URL + "?location=" + latitude + "," + longitude + "&radius=" + radius
				+ "&types=" + URLEncoder.encode(types, "UTF-8") + "&key=" + URLEncoder.encode(API_KEY, "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			// An HTTP error status makes getInputStream throw, so the exception reaches the
			// caller.
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
		} finally {
			connection.disconnect();
		}
		JSONObject json = new JSONObject(body.toString("UTF-8"));
		PlacesList places = new PlacesList();
		// status is required, and a body without it throws. results may be absent, as with
		// ZERO_RESULTS, which gives an empty list.
		places.status = json.getString("status");
		places.results = new ArrayList<Place>();
		JSONArray results = json.optJSONArray("results");
		for (int i = 0; results != null && i < results.length(); i++) {
			Place place = new Place();
			// Every result needs both name and reference, or the whole search throws.
			place.name = results.getJSONObject(i).getString("name");
			place.reference = results.getJSONObject(i).getString("reference");
			places.results.add(place);
		}
		return places;
	}
}
