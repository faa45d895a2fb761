/*
 * Robolectric tests for the manager's tracking screens, invitations, check-in details, the OSM
 * location screen and the call records list. Each test seeds server rows through Backend, logs a
 * user in, opens a screen and waits with Backend.idleUntil for its asynchronous queries before
 * checking what it shows. user creates accounts with password "pw", and checkin writes a Checkin
 * row and returns its server createdAt as a Date. text renders one adapter row and reads a
 * TextView, and list waits for a ListView's adapter. CallLogProvider serves three fixed call-log
 * rows for the call records test.
 */
package com.garmeto.weagle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garmeto.weagleapp.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	@Before
	public void setUp() throws Exception {
		// Runs before each test so every test starts from the same Parse state.
		Backend.resetParse();
	}

	/**
	 * Creates the account with password "pw", role and extra JSON fields (null for none), and
	 * returns only the email.
	 */
	private static String user(String tag, String role, String fields) throws Exception {
		String email = Backend.newEmail(tag);
		Backend.createUser(email, "pw", role, fields);
		return email;
	}

	/** A check-in row; returns its createdAt. */
	private static Date checkin(String email, String place) throws Exception {
		// createdAt is taken from the server's reply, so later newest-first checks compare real
		// server times.
		String at = Backend.create("Checkin", "{\"email\":\"" + email + "\",\"name\":\"Name of " + email
				+ "\",\"location\":\"" + place + "\"}").getString("createdAt");
		// The pattern with a literal Z and a UTC zone parses the millisecond ISO timestamp into
		// the exact instant.
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		return iso.parse(at);
	}

	/**
	 * Each call builds a fresh row view (no convert view, no parent) and reads the TextView with
	 * the given id.
	 */
	private static String text(Adapter adapter, int position, int id) {
		return ((TextView) adapter.getView(position, null, null).findViewById(id)).getText().toString();
	}

	/**
	 * A screen's adapter can appear only after its query returns, so the wait covers that.
	 */
	private static ListView list(Activity activity, int id) throws Exception {
		final ListView lv = (ListView) activity.findViewById(id);
		Backend.idleUntil(() -> lv.getAdapter() != null);
		return lv;
	}

	@Test
	public void managerTabsShowTrackedUsers() throws Exception {
		String boss = user("boss", "Manager", null);
		// A parent array holding the manager's email ties both users to the manager.
		String parent = "{\"parent\":[\"" + boss + "\"]}";
		// Uploads a file and keeps the server's name for it.
		String pic = Backend.request("POST", "/files/p.png", "{}").getString("name");
		// Replacing "]" appends a photo after the array:
		// {"parent":["<boss>"],"photo":{"__type":"File","name":"<pic>"}}.
		String a = user("a", "User", parent.replace("]", "],\"photo\":{\"__type\":\"File\",\"name\":\"" + pic + "\"}"));
		String b = user("b", "User", parent);
		Backend.create("Location", "{\"email\":\"" + a + "\",\"lat\":\"48.1\",\"lon\":\"11.5\"}");
		Backend.create("Location", "{\"email\":\"" + b + "\",\"lat\":\"-33.9\",\"lon\":\"151.2\"}");
		// Two invitations addressed to the manager, so the badge is expected to read "2".
		for (int i = 0; i < 2; i++) {
			Backend.create("Notifications", "{\"from\":\"x" + i + "@example.com\",\"to\":\"" + boss + "\"}");
		}
		// b's check-in is created after a's, so it is the newer one.
		checkin(a, "Old place");
		checkin(b, "New place");
		ParseUser.logIn(boss, "pw");
		final Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		Backend.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MTabActivity.class.getName(), next.getComponent().getClassName());
		final MTabActivity tabs = Robolectric.buildActivity(MTabActivity.class, next).setup().get();

		// Home: both users, the badge count, a row opens ChildDetails
		ListView home = list(tabs, R.id.mylist);
		assertEquals(2, home.getAdapter().getCount());
		// Row order isn't fixed, so the checks accept either user in row 0.
		String name0 = text(home.getAdapter(), 0, R.id.title), user0 = text(home.getAdapter(), 0, R.id.price);
		assertEquals("Name of " + user0, name0);
		assertTrue(user0.equals(a) || user0.equals(b));
		// a's photo is fetched once and kept in the file cache
		Backend.idleUntil(new File(Environment.getExternalStorageDirectory() + "/WeagleList", a)::exists);
		final TextView badge = (TextView) tabs.findViewById(R.id.textView_note);
		Backend.idleUntil(() -> badge.getText().toString().equals("2"));
		// Clicking row 0 should start ChildDetails with that row's email and name.
		home.performItemClick(null, 0, 0);
		Intent details = shadowOf(tabs).getNextStartedActivity();
		assertEquals(ChildDetails.class.getName(), details.getComponent().getClassName());
		assertEquals(user0, details.getStringExtra("value1"));
		assertEquals(name0, details.getStringExtra("value2"));

		// Map: a pin per user at its Location
		FragmentTabHost host = (FragmentTabHost) tabs.findViewById(android.R.id.tabhost);
		host.setCurrentTabByTag("Map");
		Backend.idleUntil(() -> tabs.getSupportFragmentManager().findFragmentById(R.id.map) != null);
		final GoogleMap map = ((SupportMapFragment) tabs.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		Backend.idleUntil(() -> map.getMarkers().size() == 2);
		// Each marker adds "lat,lon;", for example "48.1,11.5;", and contains makes the check
		// order-free.
		String pins = "";
		for (Marker m : map.getMarkers()) {
			pins += m.getPosition().latitude + "," + m.getPosition().longitude + ";";
		}
		assertTrue(pins, pins.contains("48.1,11.5;") && pins.contains("-33.9,151.2;"));

		// Check-ins: newest first
		host.setCurrentTabByTag("Check-ins");
		// The list view exists only once the tab's fragment view is made, so both it and its
		// adapter are awaited.
		Backend.idleUntil(() -> tabs.findViewById(R.id.checkin_list) != null
				&& ((ListView) tabs.findViewById(R.id.checkin_list)).getAdapter() != null);
		Adapter timeline = ((ListView) tabs.findViewById(R.id.checkin_list)).getAdapter();
		assertEquals(2, timeline.getCount());
		// "New place" (b, created last) is row 0, "Old place" row 1.
		assertEquals("New place", text(timeline, 0, R.id.place));
		assertEquals("Name of " + b, text(timeline, 0, R.id.name));
		assertEquals("Old place", text(timeline, 1, R.id.place));

		// The tab screen is left before the pins, or the check-ins, come: the map still moves to a
		// pin (its markers went with the view) and the check-ins' spinner stops.
		ActivityController<MTabActivity> left = leftOn(next, "Map");
		final GoogleMap leftMap = ((SupportMapFragment) left.get().getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// The screen is destroyed while the pins are still loading.
		left.pause().stop().destroy();
		left = leftOn(next, "Check-ins");
		final View loading = left.get().findViewById(R.id.progressBar1);
		left.pause().stop().destroy();
		// The wait passes only if, after destruction, the map gained a camera target and the
		// spinner became GONE.
		Backend.idleUntil(() -> leftMap.getCameraTarget() != null && loading.getVisibility() == View.GONE);
	}

	/** The tab screen opened on that tab, its view just made. */
	private static ActivityController<MTabActivity> leftOn(Intent intent, String tab) {
		// executePendingTransactions creates the tab's fragment view at once without idling the
		// looper, so its loads are still pending when the caller destroys the screen.
		ActivityController<MTabActivity> screen = Robolectric.buildActivity(MTabActivity.class, intent).setup();
		((FragmentTabHost) screen.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag(tab);
		screen.get().getSupportFragmentManager().executePendingTransactions();
		return screen;
	}

	@Test
	public void addChildRefusesBadEmailsAndSavesAnInvitation() throws Exception {
		String boss = user("boss", "Manager", null);
		ParseUser.logIn(boss, "pw");
		final AddChild add = Robolectric.buildActivity(AddChild.class).setup().get();
		EditText mail = (EditText) add.findViewById(R.id.editText_mail);
		// An empty and a malformed address each raise a toast and leave the screen open.
		for (String bad : new String[] { "", "not-an-email" }) {
			// Resetting first lets the wait see this round's toast rather than an earlier one.
			ShadowToast.reset();
			mail.setText(bad);
			add.findViewById(R.id.button1).performClick();
			Backend.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
			assertFalse(add.isFinishing());
		}
		// Neither refused address wrote an invitation.
		assertEquals(0, Backend.find("Notifications", "{\"from\":\"" + boss + "\"}").length());
		String invited = Backend.newEmail("kid");
		mail.setText(invited);
		add.findViewById(R.id.button1).performClick();
		// A valid address closes the screen after writing one row from the manager to it.
		Backend.idleUntil(add::isFinishing);
		JSONArray rows = Backend.find("Notifications", "{\"from\":\"" + boss + "\"}");
		assertEquals(1, rows.length());
		assertEquals(invited, rows.getJSONObject(0).getString("to"));
	}

	@Test
	public void acceptAddsTheInviterAndRejectOnlyRemoves() throws Exception {
		String kid = user("kid", "User", null), yes = Backend.newEmail("yes"), no = Backend.newEmail("no");
		Backend.create("Notifications", "{\"from\":\"" + yes + "\",\"to\":\"" + kid + "\"}");
		Backend.create("Notifications", "{\"from\":\"" + no + "\",\"to\":\"" + kid + "\"}");
		ParseUser.logIn(kid, "pw");
		final Adapter rows = list(Robolectric.buildActivity(Notification.class).setup().get(), R.id.mylist).getAdapter();
		assertEquals(2, rows.getCount());
		for (String from : new String[] { yes, no }) {
			// Picks the row whose note mentions this inviter; after the first removal only one row
			// remains, at index 0, and it holds the other inviter.
			int i = text(rows, 0, R.id.textView_note).contains(from) ? 0 : 1;
			rows.getView(i, null, null).findViewById(from == yes ? R.id.button_accept : R.id.button_reject).performClick();
			final String where = "{\"from\":\"" + from + "\",\"to\":\"" + kid + "\"}";
			// Each button must delete its invitation row on the server.
			Backend.idleUntil(() -> Backend.find("Notifications", where).length() == 0);
		}
		assertEquals(0, rows.getCount());
		JSONArray parent = Backend.find("_User", "{\"username\":\"" + kid + "\"}").getJSONObject(0).getJSONArray("parent");
		// Only the accepted inviter is added to the parent array; rejecting adds nothing.
		assertEquals("[\"" + yes + "\"]", parent.toString());
	}

	@Test
	public void childDetailsListsCheckinsNewestFirstOrSaysNone() throws Exception {
		// idle never checks in, for the empty case at the end.
		String kid = user("kid", "User", null), idle = user("idle", "User", null);
		checkin(kid, "First");
		Date last = checkin(kid, "Second");
		String boss = user("boss", "Manager", null);
		ParseUser.logIn(boss, "pw");
		Intent i = new Intent().putExtra("value1", kid).putExtra("value2", "Kid");
		ChildDetails details = Robolectric.buildActivity(ChildDetails.class, i).setup().get();
		Adapter rows = list(details, R.id.checkin_list).getAdapter();
		assertEquals(2, rows.getCount());
		assertEquals("Second", text(rows, 0, R.id.checkintext));
		// The row shows the last check-in's time in this format in the default time zone.
		assertEquals(new SimpleDateFormat("d-MMM-yyyy h:mm a", Locale.US).format(last), text(rows, 0, R.id.checkin_times));
		assertEquals("First", text(rows, 1, R.id.checkintext));
		details.findViewById(R.id.button1).performClick();
		assertEquals(kid, shadowOf(details).getNextStartedActivity().getStringExtra("Email"));
		details.findViewById(R.id.button2).performClick();
		assertEquals(CallRecords.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());

		// No check-ins for idle, so the error text is expected to become visible.
		final Activity none = Robolectric.buildActivity(ChildDetails.class, new Intent().putExtra("value1", idle)).setup().get();
		Backend.idleUntil(() -> none.findViewById(R.id.errortext).getVisibility() == View.VISIBLE);
	}

	@Test
	public void locationCentresOnTheStoredFixOrToasts() throws Exception {
		String kid = user("kid", "User", null), lost = user("lost", "User", null);
		Backend.create("Location", "{\"email\":\"" + kid + "\",\"lat\":\"40.7128\",\"lon\":\"-74.006\"}");
		ParseUser.logIn(kid, "pw");
		Activity osm = Robolectric.buildActivity(LocationDetailsOsm.class, new Intent().putExtra("Email", kid)).setup().get();
		final MapView map = (MapView) osm.findViewById(R.id.map);
		// The map centre must come within 0.01 degrees of the stored latitude.
		Backend.idleUntil(() -> Math.abs(map.getMapCenter().getLatitude() - 40.7128) < 0.01);
		IGeoPoint centre = map.getMapCenter();
		assertEquals(-74.006, centre.getLongitude(), 0.01);

		// lost has no Location row, so a toast naming that email is expected.
		Robolectric.buildActivity(LocationDetailsOsm.class, new Intent().putExtra("Email", lost)).setup();
		Backend.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains(lost));
	}

	/** The device's call log: rows (number, name, date, type), filtered by "column = ?". */
	public static class CallLogProvider extends ContentProvider {
		/**
		 * Columns are number, name, date and type; two rows have type 3 and dates rise from Ann to
		 * Cid.
		 */
		static final Object[][] ROWS = { { "111", "Ann", 1000L, 3 }, { "222", "Bob", 2000L, 1 }, { "333", "Cid", 3000L, 3 } };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			String[] cols = { "number", "name", "date", "type" };
			MatrixCursor cursor = new MatrixCursor(projection);
			for (Object[] row : ROWS) {
				if (selection != null && !String.valueOf(row[java.util.Arrays.asList(cols).indexOf(selection.split(" ")[0])]).equals(args[0])) {
					continue;
				}
				Object[] out = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					out[i] = row[java.util.Arrays.asList(cols).indexOf(projection[i])];
				}
				cursor.addRow(out);
			}
			return cursor;
		}

		/**
		 * Returning true marks the provider as ready; the write methods do nothing.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void callRecordsShowMissedCallsNewestFirst() throws Exception {
		// Registers the provider under the "call_log" authority, the one the platform's call log
		// uses.
		Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
		Activity calls = Robolectric.buildActivity(CallRecords.class).setup().get();
		Adapter rows = list(calls, R.id.mylist).getAdapter();
		// Two of the three rows are expected, Cid (date 3000) before Ann (date 1000); Bob's row is
		// left out.
		assertEquals(2, rows.getCount());
		assertEquals("Cid", text(rows, 0, R.id.textrow1));
		assertEquals("333", text(rows, 0, R.id.textrow2));
		assertEquals("Ann", text(rows, 1, R.id.textrow1));
	}
}
