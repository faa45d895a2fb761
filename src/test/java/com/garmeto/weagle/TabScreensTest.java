/*
 * Robolectric tests that open the tab screens and the settings, password and account forms, then
 * check what they show, start or write to the server. Each test logs in a fresh user through
 * logIn, which records the email that serverUser and locationRows later query by. So those helpers
 * always refer to the user of the latest logIn. setUp grants the permissions, calls
 * Backend.resetParse and gives Splash's static lists empty values before any screen opens.
 * Asynchronous work is waited on with Backend.idleUntil or by idling the main looper, before the
 * server rows are read back.
 */
package com.garmeto.weagle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.garmeto.weagleapp.R;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TabScreensTest {
	/**
	 * The Robolectric application, used for permissions, system services, broadcasts and the
	 * activities it starts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Overwritten by every logIn; a test that logs in twice queries only the second user
	 * afterwards.
	 */
	private String email;

	@Before
	public void setUp() throws Exception {
		// Granted at install on a device (targetSdk 19); Parse's command cache needs the first.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Runs before each test, and the tests call it again before logging in a different user or
		// re-logging with a new password.
		Backend.resetParse();
		// Splash fills these before any tab screen opens.
		Splash.name_list = new ArrayList<String>();
		Splash.image_list = new ArrayList<String>();
		Splash.username_list = new ArrayList<String>();
		// All four lists start empty in every test, so no rows from an earlier test reach a screen
		// that reads them.
		Splash.childList = new ArrayList<HashMap<String, String>>();
	}

	/**
	 * Makes a new "tabs" email, creates that user with password "pw1", the given role and extra
	 * fields as JSON (null for none), then logs in through the Parse SDK.
	 */
	private ParseUser logIn(String role, String fields) throws Exception {
		email = Backend.newEmail("tabs");
		Backend.createUser(email, "pw1", role, fields);
		return ParseUser.logIn(email, "pw1");
	}

	/**
	 * Reads the server's copy of the logged-in user by username; getJSONObject(0) throws
	 * JSONException if no row matches.
	 */
	private JSONObject serverUser() throws Exception {
		return Backend.find("_User", new JSONObject().put("username", email).toString()).getJSONObject(0);
	}

	/**
	 * Idling the main looper lets the tab switch's fragment transaction run; the tag is the
	 * assertion message, and a missing fragment fails with a NullPointerException.
	 */
	private Fragment show(FragmentActivity a, String tag, Class<?> type) {
		((FragmentTabHost) a.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		shadowOf(Looper.getMainLooper()).idle();
		Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
		assertEquals(tag, type, f.getClass());
		assertNotNull(tag, f.getView());
		return f;
	}

	@Test
	public void tabScreensShowTheirFragmentsAndTheMenuOpensEditAccount() throws Exception {
		logIn("Manager", "{\"department\":\"Sales\",\"phone\":\"555-1\"}");
		MTabActivity m = Robolectric.buildActivity(MTabActivity.class).setup().get();
		show(m, "Home", MHomeActivity.class);
		show(m, "Map", MMapActivity.class);
		show(m, "Check-ins", CheckinTimeLine.class);
		show(m, "Inbox", Messages_test.class);
		show(m, "Alerts", ThirdActivity.class);

		// The loop keeps the last item titled "Edit account"; if none matches, edit stays null and
		// onOptionsItemSelected receives null.
		RoboMenu menu = new RoboMenu(m);
		assertTrue(m.onCreateOptionsMenu(menu));
		MenuItem edit = null;
		for (int k = 0; k < menu.size(); k++) {
			if ("Edit account".contentEquals(menu.getItem(k).getTitle())) {
				edit = menu.getItem(k);
			}
		}
		assertTrue(m.onOptionsItemSelected(edit));
		Intent started = shadowOf(m).getNextStartedActivity();
		assertEquals(EditAccount.class.getName(), started.getComponent().getClassName());
		assertEquals("Name of " + email, started.getStringExtra("name"));
		assertEquals("Sales", started.getStringExtra("department"));
		assertEquals("555-1", started.getStringExtra("phone"));
		assertEquals("Manager", started.getStringExtra("role"));

		// A User logs in next and gets UTabActivity with its three tabs instead of the manager's
		// five.
		Backend.resetParse();
		logIn("User", null);
		UTabActivity u = Robolectric.buildActivity(UTabActivity.class).setup().get();
		show(u, "Tasks", Tasks.class);
		show(u, "Inbox", Messages_test.class);
		show(u, "Messages", Messages.class);
	}

	@Test
	public void anOpenedPushOpensTheManagerTabsWhoseAlertsTabShowsItsBadge() throws Exception {
		logIn("Manager", null);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each badge value goes through the whole path: broadcast, posted notification, tap,
		// opened tab screen.
		for (String badge : new String[] { "1", "2", "Increment" }) {
			// The push service's part: it delivers the push to the app's receiver.
			String data = "{\"alert\":\"Check the new task\",\"badge\":\"" + badge + "\"}";
			// Restricting the intent to the app's package delivers it to the app's own receiver
			// for this action.
			app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
					.putExtra("com.parse.Data", data));
			shadowOf(Looper.getMainLooper()).idle();
			List<android.app.Notification> posted = shadowOf(notifications).getAllNotifications();
			assertEquals(1, posted.size());
			// Sending the content intent stands in for the user tapping the notification.
			posted.get(0).contentIntent.send();
			notifications.cancelAll(); // opening dismisses it, as on a device
			shadowOf(Looper.getMainLooper()).idle();
			Intent opened = shadowOf(app).getNextStartedActivity();
			assertEquals(MTabActivity.class.getName(), opened.getComponent().getClassName());
			assertEquals(data, opened.getStringExtra("com.parse.Data"));

			Fragment alerts = show(Robolectric.buildActivity(MTabActivity.class, opened).setup().get(), "Alerts",
					ThirdActivity.class);
			// The Alerts tab shows the numeric badge in its text field and leaves it empty for
			// "Increment".
			assertEquals(badge.equals("Increment") ? "" : badge, ((EditText) alerts.getView().findViewById(R.id.editText1)).getText().toString());
			// The first radio button is checked only when the badge is "1"; for "2" and
			// "Increment" it is not.
			assertEquals(badge.equals("1"), ((RadioButton) alerts.getView().findViewById(R.id.radioButton1)).isChecked());
		}
	}

	@Test
	public void settingsSavesBothValuesAndItsBroadcastSchedulesTheUpdates() throws Exception {
		logIn("User", null);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Only the network provider has a fix, so the stored row must carry 48.75 and 2.5.
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix("network", 48.75, 2.5));
		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		s.findViewById(R.id.button_save).performClick(); // no mode chosen yet
		assertEquals("Please choose how your location is updated", ShadowToast.getTextOfLatestToast());
		// getLatestDialog must return a dialog here, or the call throws; the test expects it to be
		// no longer showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		s.findViewById(R.id.radioNet).performClick();
		((Spinner) s.findViewById(R.id.Spinner_time)).setSelection(0);
		// With spinner index 0 the test expects "15" minutes saved, and an alarm of 15 × 60 × 1000
		// = 900000 ms.
		s.findViewById(R.id.button_save).performClick();
		Backend.idleUntil(() -> s.isFinishing());
		JSONObject saved = serverUser();
		assertEquals("Network Triangulation", saved.getString("locUpdatePref"));
		assertEquals("15", saved.getString("locUpdateInterval"));
		assertEquals(UTabActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Scheduling happens after the save, so the wait covers the asynchronous path to the
		// alarm.
		Backend.idleUntil(() -> alarms.peekNextScheduledAlarm() != null);
		assertEquals(15 * 60 * 1000L, alarms.peekNextScheduledAlarm().interval);
		// One save reaches one receiver: a single row, holding the fix.
		Backend.idleUntil(() -> locationRows().length() > 0);
		// The pause and the extra idle give a second write time to land before the row count is
		// checked.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, locationRows().length());
		assertEquals("48.75", locationRows().getJSONObject(0).getString("lat"));
		assertEquals("2.5", locationRows().getJSONObject(0).getString("lon"));
	}

	/**
	 * Builds a fix with only provider, latitude and longitude set.
	 */
	private static Location fix(String provider, double lat, double lon) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	/**
	 * Location rows whose email field matches the latest logged-in user.
	 */
	private JSONArray locationRows() throws Exception {
		return Backend.find("Location", new JSONObject().put("email", email).toString());
	}

	@Test
	public void bootRecieverWritesTheFixOfTheChosenProviderOnEachAlarmUntilOff() throws Exception {
		// GPS with a 45-minute interval; both providers get different fixes below, so the stored
		// coordinates show which provider was read.
		ParseUser user = logIn("User", "{\"locUpdatePref\":\"GPS\",\"locUpdateInterval\":\"45\"}");
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix("gps", 52.5, 13.25));
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix("network", 48.75, 2.5));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

		// The boot broadcast alone is expected to write the first row and schedule the repeating
		// alarm.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Backend.idleUntil(() -> locationRows().length() == 1);
		JSONObject row = locationRows().getJSONObject(0);
		assertEquals("52.5", row.getString("lat"));
		assertEquals("13.25", row.getString("lon"));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// 45 × 60 × 1000 = 2700000 ms.
		assertEquals(45 * 60 * 1000L, alarm.interval);

		// The change is made only on the in-memory current user, not saved, before the alarm
		// fires.
		user.put("locUpdatePref", "Network Triangulation");
		alarms.fireAlarm(alarm);
		Backend.idleUntil(() -> locationRows().getJSONObject(0).getString("lat").equals("48.75"));
		// Still one row: the alarm's write replaces the GPS coordinates instead of adding a row.
		assertEquals(1, locationRows().length());
		assertEquals("2.5", locationRows().getJSONObject(0).getString("lon"));

		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		s.findViewById(R.id.radioChk).performClick();
		s.findViewById(R.id.button_save).performClick();
		// Saving with this radio choice is expected to leave no scheduled alarms.
		Backend.idleUntil(() -> alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void changePasswordRefusesAnEmptyOrMismatchedPairAndSavesAMatch() throws Exception {
		logIn("User", null);
		ChangePassword c = Robolectric.buildActivity(ChangePassword.class).setup().get();
		EditText pass = (EditText) c.findViewById(R.id.new_password);
		EditText repeat = (EditText) c.findViewById(R.id.repeatpassword);
		// An empty pair and a mismatched pair each get the same toast and never open a dialog.
		for (String[] pair : new String[][] { { "", "" }, { "newpw", "newpx" } }) {
			pass.setText(pair[0]);
			repeat.setText(pair[1]);
			c.findViewById(R.id.change).performClick();
			assertEquals("Sorry, passwords do not match", ShadowToast.getTextOfLatestToast());
			assertNull(ShadowDialog.getLatestDialog());
		}
		// Now both fields hold "newpw", so this click saves.
		repeat.setText("newpw");
		c.findViewById(R.id.change).performClick();
		Backend.idleUntil(() -> c.isFinishing());
		// Resetting and logging in again with "newpw" proves the server holds the new password.
		Backend.resetParse();
		assertEquals(email, ParseUser.logIn(email, "newpw").getUsername());
	}

	@Test
	public void editAccountRefusesAnEmptyFieldAndSavesTheFormAndCameraPhoto() throws Exception {
		logIn("User", null);
		// The empty department extra is what makes the first submit refuse.
		Intent i = new Intent(app, EditAccount.class).putExtra("name", "Old").putExtra("department", "")
				.putExtra("phone", "1").putExtra("role", "User");
		EditAccount e = Robolectric.buildActivity(EditAccount.class, i).setup().get();
		e.findViewById(R.id.submit_button).performClick();
		assertEquals("Please fill in all the feilds", ShadowToast.getTextOfLatestToast());

		e.findViewById(R.id.profile_pic).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_camera).performClick();
		// SavePhotoTask runs in step with the main looper, so the photo is ready before the save.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		// A 120 × 120 bitmap in the "data" extra plays the camera's thumbnail result.
		shadowOf(e).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), EditAccount.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888)));
		shadowOf(Looper.getMainLooper()).idle();

		((EditText) e.findViewById(R.id.name_editText)).setText("New Name");
		((Spinner) e.findViewById(R.id.role_spinner)).setSelection(2);
		((EditText) e.findViewById(R.id.dept_editText)).setText("Ops");
		((EditText) e.findViewById(R.id.phone_editText)).setText("555-2");
		e.findViewById(R.id.submit_button).performClick();
		// The photo field is the last to arrive, so waiting on it covers the whole save.
		Backend.idleUntil(() -> serverUser().has("photo"));
		JSONObject saved = serverUser();
		assertEquals("New Name", saved.getString("name"));
		assertEquals("Director", saved.getString("role"));
		assertEquals("Ops", saved.getString("department"));
		assertEquals("555-2", saved.getString("phone"));
		// A saved file reference is encoded as an object whose __type is "File".
		assertEquals("File", saved.getJSONObject("photo").getString("__type"));

		// a gallery photo with no local file, then one whose file is gone
		Robolectric.setupContentProvider(Backend.Gallery.class, "media");
		for (String path : new String[] { null, "/sdcard/DCIM/gone.jpg" }) {
			Backend.Gallery.path = path;
			// Clearing toasts first means a toast from an earlier round cannot satisfy the
			// assertion.
			ShadowToast.reset();
			e.findViewById(R.id.profile_pic).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.button_gallery).performClick();
			// Answers the intent the gallery button started with a fixed media URI; the path is
			// the assertion message.
			shadowOf(e).receiveResult(shadowOf(e).getNextStartedActivityForResult().intent, EditAccount.RESULT_OK,
					new Intent().setData(android.net.Uri.parse("content://media/external/images/media/7")));
			assertEquals(path, "Sorry, Could not load file. Please select another image", ShadowToast.getTextOfLatestToast());
		}
	}
}
