/*
 * Finds the device's position, turns it into an address and either saves a check-in or writes the
 * position onto an existing task. onCreate reads the launch extras, picks an enabled
 * coarse-accuracy provider and asks it for updates. The listener keeps the first fix in geoPoint,
 * stops updates and starts NewThread. NewThread reverse-geocodes the fix in the background, then
 * fills place and loc_name and pins the spot on the osmdroid map. The check-in button reads
 * geoPoint together with loc_name or place. With "updatelocation" set it changes the entry of
 * Tasks.parseObjects at index; otherwise it saves a new Parse "Checkin" object.
 */
package com.garmeto.weagle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.garmeto.weagleapp.R;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class CheckinDetails extends FragmentActivity {

	private LocationManager locManager;
	private Button btn_checkin;
	private EditText edit_msg;
	protected String msg = "";
	private TextView txt_loc;
	private String loc_name;
	/**
	 * Null until the first fix arrives; onResume and both save paths test it to tell whether a
	 * position is known.
	 */
	private ParseGeoPoint geoPoint;
	/**
	 * Stays false when isProviderEnabled throws, so that failure takes the same path as a disabled
	 * network provider.
	 */
	private boolean nwEnabled;
	/**
	 * Holds whichever progress dialog is current: the first-fix wait, the address lookup or the
	 * task update. Each new dialog replaces the reference, and later cancel calls act on the
	 * latest one.
	 */
	private ProgressDialog pg;
	/**
	 * Address text from the geocoder. The task-update path needs it; the check-in path uses
	 * loc_name, which onPostExecute sets to the same value.
	 */
	private String place;

	GooglePlaces googlePlaces;
	// GPS Location
	GPSTracker gps;

	// places list
	PlacesList nearPlaces;
	/**
	 * Static, so it keeps the last geocoded position after this activity is gone.
	 */
	static LatLng CURRENT_PLACE;

	private InputMethodManager imm;

	// MAPVIEW
	private MapView map;
	private List<Overlay> mapOverlays;
	private MyOverlay itemizedOverlay;
	private Drawable drawable;

	private List<String> providers;

	protected Dialog myAlertDialog;

	private SupportMapFragment mMapFragment;

	/**
	 * True only when the launch extras hold "updatelocation" set to true; the button then updates
	 * a task instead of saving a check-in.
	 */
	private boolean updateLocation;

	/**
	 * Position in Tasks.parseObjects of the task to update; stays 0 when the extras give no
	 * "index".
	 */
	private int index;

	/**
	 * Null when no enabled provider meets the criteria built in onCreate.
	 */
	private String bestProvider;

	/**
	 * Location updates stop while the activity is paused; onResume asks again while no fix has come.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		locManager.removeUpdates(listener);
	}

	/**
	 * Registers again only when network location is on, a provider was found and no fix has
	 * arrived. Once geoPoint is set, resuming does not ask for updates.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (nwEnabled && bestProvider != null && geoPoint == null)
			locManager.requestLocationUpdates(bestProvider, 0, 0, listener);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.checkindetails);
		
		txt_loc = (TextView) findViewById(R.id.textView_loc);
		txt_loc.setText("");

		edit_msg = (EditText) findViewById(R.id.editText_msg);

		// hide keyboard on load
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("updatelocation")) {
				// Hides the message field in task-update mode, because that path saves no message.
				if (extras.getBoolean("updatelocation")) {
					updateLocation = true;
					if(extras.containsKey("index")){
						index = extras.getInt("index");
					}

					edit_msg.setVisibility(View.GONE);
				}
			}
		}

		// get reference to the LocationManager
		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {

			// Get status of network provider
			nwEnabled = locManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		} catch (Exception e) {
		}

		// Coarse accuracy, with altitude and speed not required; passing true to getBestProvider
		// limits the choice to enabled providers.
		Criteria c = new Criteria();
		c.setAccuracy(Criteria.ACCURACY_COARSE);
		c.setAltitudeRequired(false);
		c.setSpeedRequired(false);
		bestProvider = locManager.getBestProvider(c, true);

		map = (MapView) findViewById(R.id.map);
		map.setTileSource(TileSourceFactory.MAPQUESTOSM);
		mapOverlays = map.getOverlays();
		drawable = this.getResources().getDrawable(R.drawable.locationpin);

		// A single overlay serves the whole activity; populateMarkers adds the pin to it once the
		// address is known.
		itemizedOverlay = new MyOverlay(drawable,
				new DefaultResourceProxyImpl(getApplicationContext()));
		
		if (nwEnabled) {
			if (bestProvider != null) {
				// Cancelled by onLocationChanged when the first fix arrives.
				pg = ProgressDialog.show(this, "", "Loading...", true, true);
				Log.e("-----------------provider----------", bestProvider);
				locManager.requestLocationUpdates(bestProvider, 0, 0, listener);
			} else {

				// The OK button of showAlertMessage closes the activity, so this case ends the
				// screen.
				showAlertMessage("Sorry", "Your location could not be found. "
						+ "Try again after enabling GPS from settings.");
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					CheckinDetails.this);
			builder.setTitle("Location settings");
			builder.setMessage("Wireless location service " +
					"is not enabled in your device. Please enable " +
					"wireless location service from settings menu.");
			// OK opens the system location settings and closes this activity. Cancel only closes
			// the dialog, and no updates are requested, so the button later reports that the
			// location is not available.
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent myIntent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(myIntent);
							CheckinDetails.this.finish();
						}
					});

			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			AlertDialog dialog = builder.create();
			dialog.show();
		}

		btn_checkin = (Button) findViewById(R.id.button_checkin);
		btn_checkin.setOnClickListener(new View.OnClickListener() {

			private ProgressDialog progressDialog;

			public void onClick(View v) {
				// A new dialog is built on each click and dismissed by the path that handles that
				// click.
				progressDialog = new ProgressDialog(CheckinDetails.this);
				progressDialog.setCancelable(true);
				progressDialog.setMessage("Saving data...");
				progressDialog.setTitle("Please wait");
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(true);
				progressDialog.show();

				if(!updateLocation){
					// A check-in needs both a fix and a geocoded name. loc_name is set only after
					// the geocoder returns an address.
					if (geoPoint != null && loc_name != null) {
	
						msg = edit_msg.getText().toString();
						ParseObject pob = new ParseObject("Checkin");
						pob.put("email", ParseUser.getCurrentUser().getString(
								"username"));
						pob.put("location", loc_name);
						pob.put("coordinates", geoPoint);
						pob.put("name", ParseUser.getCurrentUser()
								.getString("name"));
						// "message" is stored only when the user typed something, so an empty
						// field adds no column value.
						if (!msg.equals("")) {
							pob.put("message", msg);
						}
	
						// Runs when the save finishes. On success it clears the text field and
						// shows the confirmation; on failure it only shows a toast, and the user
						// stays on the screen.
						pob.saveInBackground(new SaveCallback() {
	
							public void done(ParseException e) {
								
								progressDialog.dismiss();
								
								if (e == null) {
	
									edit_msg.setText("");
	
									showCheckedInAlert();
	
								} else {
									e.printStackTrace();
									Toast.makeText(getApplicationContext(),
											"Sorry, Please try later",
											Toast.LENGTH_LONG).show();
	
								}
	
							}
						});
					} else {
						progressDialog.dismiss();
						showAlertMessage("Sorry", "Your location is not available");
					}
				} else {
					
					// In this path the click dialog is closed at once, and pg shows the progress
					// of the task save.
					progressDialog.dismiss();
	
					if(geoPoint != null && place != null){
						Calendar c = Calendar.getInstance();
						// Sets three fields on the shared task object at index. locationTime is
						// the current time as Date.toString text.
						Tasks.parseObjects.get(index).put("locationGeoPoint", geoPoint);
						Tasks.parseObjects.get(index).put("locationName", place);
						Tasks.parseObjects.get(index).put("locationTime", c.getTime().toString());
						
						pg = ProgressDialog.show(CheckinDetails.this, "", "Updating Task...", true, true);
						Tasks.parseObjects.get(index).saveInBackground(new SaveCallback() {
							
		                    @Override
		                    public void done(ParseException e) {
		                        pg.cancel();
		                        if(e == null) {
		                            
		                            Toast.makeText(getBaseContext(), "Task updated with location", Toast.LENGTH_LONG).show();
		                            // The activity closes only when the save succeeds; after a
		                            // failure the user can press the button again.
		                            finish();
		                            
		                        } else {
		                            
		                            Toast.makeText(getBaseContext(), "Sorry, task update failed", Toast.LENGTH_LONG).show();
		                            
		                        }
		                    }

		                });
					} else {
						showAlertMessage("Sorry", "Your location is not available");
					}
				}
			}
		});
	}
	
	/**
	 * Shows a one-button alert, and pressing OK always finishes the activity.
	 */
	private void showAlertMessage(String title, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(
				CheckinDetails.this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						
						dialog.dismiss();
								
						CheckinDetails.this.finish();

					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Takes a single fix. The first callback removes the listener, so later positions are ignored.
	 */
	class mLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			locManager.removeUpdates(listener);
			geoPoint = new ParseGeoPoint(location.getLatitude(),
					location.getLongitude());

			pg.cancel();
			
			// Geocoding is moved off the main thread because Geocoder lookups block.
			new NewThread().execute(location);
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {	
		}
	}

	/**
	 * Joins every address line of the first geocoder result with ", ", counting from 0 up to
	 * getMaxAddressLineIndex. For example, lines "12 Main St" and "Springfield" give "12 Main St,
	 * Springfield". Returns null when no result comes back or the lookup throws.
	 */
	private String getPlaceFromLocation(Location location) {
		
		String s = null;
		
		Geocoder gcd = new Geocoder(this, Locale.getDefault());
		List<Address> addresses;
		try {
			addresses = gcd.getFromLocation(location.getLatitude(),
					location.getLongitude(), 1);

			if (addresses.size() > 0) {

				int addressLinesIndex = addresses.get(0)
						.getMaxAddressLineIndex();

				s = "";
				// getMaxAddressLineIndex is the index of the last line, so include it
				for (int i = 0; i <= addressLinesIndex; i++) {

					s = s + addresses.get(0).getAddressLine(i);

					if (i != addressLinesIndex) {
						s = s + ", ";
					}
				}

				return s;
			}
		} catch (Exception e) {
			s = null;
		}
		return s;
	}

	/**
	 * Confirmation built from the alert_layout dialog. Its OK button closes this activity and
	 * opens UTabActivity.
	 */
	private void showAlert() {

		final Dialog d = new Dialog(CheckinDetails.this);

		System.out.println("here............");
		d.setContentView(R.layout.alert_layout);
		d.setTitle("Checkin");
		TextView txt_msg = (TextView) d.findViewById(R.id.textView_alert);
		txt_msg.setText("You have checked in at " + loc_name);
		d.show();

		Button button_ok = (Button) d.findViewById(R.id.button_ok);
		button_ok.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				CheckinDetails.this.finish();
				Intent i = new Intent(getApplicationContext(),
						UTabActivity.class);
				startActivity(i);
			}
		});

	}

	/**
	 * Confirmation after a check-in is saved. OK sets RESULT_OK with an empty intent, so a caller
	 * using startActivityForResult learns it succeeded, then closes the activity.
	 */
	private void showCheckedInAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				CheckinDetails.this);
		builder.setTitle("Checkin");
		builder.setMessage("You have checked in at " + loc_name);
		builder.setNeutralButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						myAlertDialog.dismiss();
						Intent i = new Intent();
						setResult(RESULT_OK, i);
						CheckinDetails.this.finish();
					}
				});

		myAlertDialog = builder.create();
		myAlertDialog.show();

	}

	private void populateMarkers(LatLng loc) {

		// Turns degrees into integer microdegrees for GeoPoint, so a latitude of 51.5074 becomes
		// 51507400.
		GeoPoint point = new GeoPoint((int)(loc.latitude * 1E6), (int)(loc.longitude * 1E6));
		
		// Add the marker
		itemizedOverlay.addItem(point, "Somewhere on earth", "0");
		mapOverlays.add(itemizedOverlay);
		
		map.setBuiltInZoomControls(false);
		map.setMultiTouchControls(true);
		// Zooms to level 16 and centres the map on the pin.
		map.getController().setZoom(16);
		map.getController().setCenter(point);
	}
	
	/**
	 * onPreExecute shows the address dialog, doInBackground runs the geocoder off the UI thread,
	 * and onPostExecute applies the result on the UI thread.
	 */
	class NewThread extends AsyncTask<Object, Object, Object>{
		private Location location;

		@Override
		protected void onPreExecute() {
			pg = ProgressDialog.show(CheckinDetails.this, "", "Loading address...",
					true, true);
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Kept in a field so onPostExecute can build CURRENT_PLACE from the same fix.
			location = (Location) params[0];
			
			return getPlaceFromLocation(location);
		}

		@Override
		protected void onPostExecute(Object args) {
			pg.cancel();
			
			// A null result from getPlaceFromLocation leaves place and loc_name unset, so a later
			// button press reports that the location is not available.
			if(args != null && args instanceof String){
				place = args.toString();
			
				if (place != null) {
	
					CURRENT_PLACE = new LatLng(location.getLatitude(), location.getLongitude());
	
					populateMarkers(CURRENT_PLACE);
	
					loc_name = place;
					txt_loc.setText(place);
				}
			} else {
				Toast.makeText(getBaseContext(), "Sorry, your location name is not available. Please retry", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Created with the instance, before onCreate runs, so onPause and onResume can always pass the
	 * same listener object.
	 */
	private mLocationListener listener = new mLocationListener();
}
