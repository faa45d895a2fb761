/*
 * Reads the "Email" extra and fetches the first Location object whose "email" equals it. When that
 * arrives, it puts one pin titled with the email on the map and centers there at zoom level 16.
 */
package com.garmeto.weagle;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.garmeto.weagleapp.R;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Shows the last stored location of the user given as "Email" on an osmdroid map.
 */
public class LocationDetailsOsm extends Activity {
	private MapView map;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.location_details);
		map = (MapView) findViewById(R.id.map);
		map.setMultiTouchControls(true);
		final String email = getIntent().getStringExtra("Email");
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Location");
		query.whereEqualTo("email", email);
		query.getFirstInBackground(new GetCallback<ParseObject>() {
			public void done(ParseObject location, ParseException e) {
				// Also covers a user with no Location row, which Parse's getFirst reports as an
				// error rather than a null object.
				if (e != null) {
					Toast.makeText(getBaseContext(), "Sorry, the location of " + email + " is not available",
							Toast.LENGTH_LONG).show();
					return;
				}
				// lat and lon are stored as strings, so they are parsed here; a non-numeric value
				// throws NumberFormatException inside the callback.
				GeoPoint point = new GeoPoint(Double.parseDouble(location.getString("lat")),
						Double.parseDouble(location.getString("lon")));
				MyOverlay overlay = new MyOverlay(getResources().getDrawable(R.drawable.locationpin),
						new DefaultResourceProxyImpl(getApplicationContext()));
				overlay.addItem(point, email, "");
				map.getOverlays().add(overlay);
				map.getController().setZoom(16);
				map.getController().setCenter(point);
			}
		});
	}
}
