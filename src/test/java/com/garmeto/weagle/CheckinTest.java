/*
 * Drives the check-in screens under Robolectric. Before each test a user is created and logged in,
 * and each test then feeds location fixes through the shadow LocationManager and reads back the
 * list, map, dialogs and stored rows. The geocoder shadow registered on the class answers every
 * reverse lookup with one fixed two-line address, so the shown address and the saved location can
 * be compared with ADDRESS. The helpers build fixes, find the map, and start CheckinDetails with
 * chosen providers. located() is the shared path that waits for a fix to become an address and a
 * map marker before a test acts on the screen.
 */
package com.garmeto.weagle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garmeto.weagleapp.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Check in: nearby places (Checkin), the check-in itself (CheckinDetails) and the task location update. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CheckinTest.BerlinGeocoder.class)
public class CheckinTest {
	/**
	 * Fix coordinates used by the tests; the map camera, the marker and the saved coordinates are
	 * compared to them within small tolerances.
	 */
	static final double LAT = 52.5200, LNG = 13.4050;
	/**
	 * The tests expect the screen, the dialog and the saved row to show the shadow's two address
	 * lines joined by a comma and a space, exactly as written here.
	 */
	static final String ADDRESS = "Unter den Linden 1, 10117 Berlin";
	/**
	 * Set before each test and used to pick out this user's check-in rows in backend queries.
	 */
	private String email;

	/**
	 * Robolectric's ShadowGeocoder keeps setFromLocation's addresses per Geocoder instance, and
	 * CheckinDetails makes its own Geocoder on a background thread: this shadow answers for all.
	 */
	@Implements(Geocoder.class)
	public static class BerlinGeocoder {
		/**
		 * Ignores latitude, longitude and max, so every lookup gets the same single address
		 * whatever the fix.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			Address address = new Address(Locale.GERMANY);
			address.setAddressLine(0, "Unter den Linden 1");
			address.setAddressLine(1, "10117 Berlin");
			return Collections.singletonList(address);
		}
	}

	@Before
	public void logIn() throws Exception {
		// Each test gets a newly created user whose email scopes the queries below.
		Backend.resetParse();
		email = Backend.newEmail("checkin");
		Backend.createUser(email, "secret", "User", null);
		ParseUser.logIn(email, "secret");
	}

	/**
	 * Uses the network provider because that is the provider the tests turn on for Checkin and
	 * CheckinDetails.
	 */
	private static Location fix(double lat, double lng) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	private static LocationManager locationManager(Context context) {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Reads the Google map out of Checkin's map fragment so its camera target and markers can be
	 * checked.
	 */
	private static GoogleMap map(Checkin checkin) {
		return ((SupportMapFragment) checkin.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	@Test
	public void checkinListsThePlacesNearTheFixAndPassesThePickedOneOn() throws Exception {
		// The provider is enabled on the application's LocationManager before the activity is
		// built, so it is already on when Checkin starts up.
		LocationManager lm = locationManager(RuntimeEnvironment.getApplication());
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Checkin checkin = Robolectric.buildActivity(Checkin.class).setup().get();
		// The fix is simulated only after setup, so it reaches whatever listener Checkin
		// registered while starting.
		shadowOf(lm).simulateLocation(fix(LAT, LNG));
		ListView list = (ListView) checkin.findViewById(R.id.mylist);
		// The adapter appears only once the nearby search for this fix has returned, so the test
		// waits for it rather than asserting at once.
		Backend.idleUntil(() -> list.getAdapter() != null);

		// Each row is a map; the list must hold exactly these four names, read under
		// Checkin.KEY_NAME, in this order.
		List<Object> names = new ArrayList<Object>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((Map<?, ?>) list.getAdapter().getItem(i)).get(Checkin.KEY_NAME));
		}
		assertEquals(Arrays.asList("Corner Bakery", "River Cafe", "Town Pharmacy", "North Office Park"), names);
		// The camera is centred on the fix and exactly one marker is drawn, at the fix; the nearby
		// places are listed, not marked.
		GoogleMap map = map(checkin);
		assertEquals(LAT, map.getCameraTarget().latitude, 1e-9);
		assertEquals(LNG, map.getCameraTarget().longitude, 1e-9);
		assertEquals(1, map.getMarkers().size());
		assertEquals(LAT, map.getMarkers().get(0).getPosition().latitude, 1e-9);

		// Position 1 is the second row; its name must travel as the "name" extra of the
		// CheckinDetails intent started for a result.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		IntentForResult picked = shadowOf(checkin).getNextStartedActivityForResult();
		assertEquals(CheckinDetails.class.getName(), picked.intent.getComponent().getClassName());
		assertEquals("River Cafe", picked.intent.getStringExtra("name"));
		// A RESULT_OK coming back from CheckinDetails must make Checkin finish with RESULT_OK
		// itself.
		shadowOf(checkin).receiveResult(picked.intent, Activity.RESULT_OK, new Intent());
		assertTrue(checkin.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(checkin).getResultCode());

		// left before the fix: a later fix starts no search
		ShadowDialog.reset();
		// A second Checkin is built and destroyed with no fix; ShadowDialog.reset clears the first
		// run's dialogs, so any dialog found afterwards could only come from the late fix.
		Robolectric.buildActivity(Checkin.class).setup().pause().stop().destroy();
		shadowOf(lm).simulateLocation(fix(LAT, LNG));
		// Runs pending main-looper work so a dialog the late fix might post would exist before the
		// null check.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** With both providers off it searches at the last known network fix; ZERO_RESULTS lists nothing. */
	@Test
	public void checkinFallsBackToTheLastKnownFixAndListsNothingWhenNothingIsNear() throws Exception {
		LocationManager lm = locationManager(RuntimeEnvironment.getApplication());
		// With both providers off, the only location Checkin can use is the last known network fix
		// set below.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(10.0, 10.0));
		Checkin checkin = Robolectric.buildActivity(Checkin.class).setup().get();
		// The progress dialog closes when the search ends, even when nothing is found, so its
		// closing marks the point to assert.
		Backend.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

		// The map is centred on the fallback fix at (10, 10), and with no results the list never
		// gets an adapter.
		assertEquals(10.0, map(checkin).getCameraTarget().latitude, 1e-9);
		assertNull(((ListView) checkin.findViewById(R.id.mylist)).getAdapter());
	}

	/** CheckinDetails with GPS off, so that the network is its best provider when on. */
	private static ActivityController<CheckinDetails> details(Intent intent, boolean network) {
		// Providers are set between building and setup, so onCreate already sees GPS off and the
		// network as requested; the LocationManager comes from the activity's own context.
		ActivityController<CheckinDetails> controller = Robolectric.buildActivity(CheckinDetails.class, intent);
		shadowOf(locationManager(controller.get())).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager(controller.get())).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
		return controller.setup();
	}

	/** CheckinDetails with a network fix delivered and its address shown. */
	private static CheckinDetails located(Intent intent) throws Exception {
		// The address text is filled only after reverse geocoding, so the wait is on that text
		// rather than on the fix.
		CheckinDetails details = details(intent, true).get();
		shadowOf(locationManager(details)).simulateLocation(fix(LAT, LNG));
		TextView address = (TextView) details.findViewById(R.id.textView_loc);
		Backend.idleUntil(() -> address.getText().length() > 0);
		assertEquals(ADDRESS, address.getText().toString());
		// The first osmdroid overlay must be the app's marker overlay, placed at the fix.
		MyOverlay marker = (MyOverlay) ((MapView) details.findViewById(R.id.map)).getOverlays().get(0);
		assertEquals(LAT, marker.getItem(0).getPoint().getLatitude(), 1e-6);
		return details;
	}

	private static Intent intent() {
		return new Intent(RuntimeEnvironment.getApplication(), CheckinDetails.class);
	}

	@Test
	public void detailsSavesTheCheckinWithAndWithoutAMessage() throws Exception {
		// Runs the whole flow twice: an empty message must leave the message field off the row, a
		// non-empty one must store it, and each pass must find exactly one matching row.
		for (String message : new String[] {"", "Dropping off the parcels"}) {
			CheckinDetails details = located(intent().putExtra("name", "River Cafe"));
			((EditText) details.findViewById(R.id.editText_msg)).setText(message);
			details.findViewById(R.id.button_checkin).performClick();
			// Waits both for the success dialog to show and for its message to carry the geocoded
			// address.
			Backend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && ("You have checked in at "
					+ ADDRESS).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

			// Builds the message part of the filter: {"$exists":false} for the empty pass, the
			// quoted text otherwise, so the second pass filters on "message":"Dropping off the
			// parcels".
			String where = message.isEmpty() ? "{\"$exists\":false}" : JSONObject.quote(message);
			JSONArray rows = Backend.find("Checkin", "{\"email\":\"" + email + "\",\"message\":" + where + "}");
			assertEquals(1, rows.length());
			JSONObject row = rows.getJSONObject(0);
			// The stored name comes from the user, not from the place name passed in the intent.
			assertEquals("Name of " + email, row.getString("name"));
			assertEquals(ADDRESS, row.getString("location"));
			assertEquals(LAT, row.getJSONObject("coordinates").getDouble("latitude"), 1e-9);
			assertEquals(LNG, row.getJSONObject("coordinates").getDouble("longitude"), 1e-9);

			// Dismissing with the neutral button must finish the screen with RESULT_OK.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			Backend.idleUntil(details::isFinishing);
			assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
		}
	}

	@Test
	public void detailsAsksForLocationSettingsWithoutNetworkAndRefusesBeforeAFix() throws Exception {
		// With the network provider off, CheckinDetails asks for location settings as soon as it
		// is set up.
		details(intent(), false);
		assertEquals("Location settings", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// A second screen with the network on but no fix yet: pressing check in must show an error
		// and write no row.
		CheckinDetails details = details(intent(), true).get();
		details.findViewById(R.id.button_checkin).performClick();
		assertEquals("Your location is not available",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(0, Backend.find("Checkin", "{\"email\":\"" + email + "\"}").length());
	}

	@Test
	public void updateModeWritesTheLocationOnTheTask() throws Exception {
		// One task assigned to the user; the time-based taskID keeps it apart from tasks made
		// earlier.
		String id = Backend.create("Tasks", new JSONObject().put("title", "Deliver").put("description", "Parcels")
				.put("status", "Open").put("priority", "High").put("assignedTo", email)
				.put("taskID", "T" + System.currentTimeMillis()).toString()).getString("objectId");
		// Update mode works on the static Tasks.parseObjects, so the list is filled here by query,
		// and "index" 0 picks its first and only task.
		Tasks.parseObjects = ParseQuery.getQuery("Tasks").whereEqualTo("assignedTo", email).find();

		CheckinDetails details = located(intent().putExtra("updatelocation", true).putExtra("index", 0));
		details.findViewById(R.id.button_checkin).performClick();
		Backend.idleUntil(details::isFinishing);

		// The task must now hold the fix as a geopoint, the geocoded address as its location name,
		// and a non-empty location time.
		JSONObject task = Backend.find("Tasks", "{\"objectId\":\"" + id + "\"}").getJSONObject(0);
		assertEquals(LAT, task.getJSONObject("locationGeoPoint").getDouble("latitude"), 1e-9);
		assertEquals(ADDRESS, task.getString("locationName"));
		assertFalse(task.getString("locationTime").isEmpty());
	}
}
