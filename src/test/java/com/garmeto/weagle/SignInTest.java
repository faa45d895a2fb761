/*
 * Covers the sign-in path: Splash decides which screen opens, Login signs a user in and hands back
 * to Splash, and Register creates users, each test starting from a reset backend. startSplash
 * builds Splash, waits for the activity it starts, checks that Splash finished and returns the
 * started class name, so routing is checked as Login, MTabActivity or UTabActivity. Manager logins
 * also check the static lists Splash fills and, through localRows, the rows written to the local
 * database.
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
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;

import com.garmeto.Db.DatbaseHelper;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign in: Splash routing, Login and Register against the local Parse server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Before
	public void setUp() throws Exception {
		Backend.resetParse();
	}

	/** Starts Splash (with the given intent or none) and returns the screen it opens. */
	private static String startSplash(Intent intent) throws Exception {
		// Splash starts its next screen after asynchronous work, so the wait uses peek, which
		// leaves the intent in place for the get below.
		final Splash splash = Robolectric.buildActivity(Splash.class, intent).setup().get();
		Backend.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Counts rows in the local children table for one manager and one tracked user, passing both
	 * values as query arguments.
	 */
	private static int localRows(String user, String child) {
		Cursor c = new DatbaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().query(
				DatbaseHelper.TABLE_CHILDREN, null, DatbaseHelper.KEY_USER_NAME + " = ? AND "
						+ DatbaseHelper.KEY_CHILD_MAIL + " = ?", new String[] { user, child }, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void startWithoutUserOrNetworkReachesLogin() throws Exception {
		// With no logged-in user, Splash opens Login.
		assertEquals(Login.class.getName(), startSplash(null));

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network must still route to Login, with a no-connectivity toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(Login.class.getName(), startSplash(null));
		assertEquals("Sorry, No network connectivity", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void managerLogsInAndSplashLoadsTrackedUsers() throws Exception {
		String manager = Backend.newEmail("mgr");
		String child = Backend.newEmail("child");
		Backend.createUser(manager, "pw1", "Manager", null);
		// The child lists the manager as its parent, which makes it a tracked user of that
		// manager.
		Backend.createUser(child, "pw2", "User", "{\"name\":\"Tracked One\",\"parent\":[\"" + manager + "\"]}");

		final Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.editText_username, manager);
		type(login, R.id.editText_password, "pw1");
		// button1 signs in; on success Login finishes and starts Splash.
		login.findViewById(R.id.button1).performClick();
		Backend.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertTrue(login.isFinishing());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(Splash.class.getName(), next.getComponent().getClassName());

		// Replaying Login's intent into Splash routes the manager to MTabActivity and fills
		// Splash's static lists with the one tracked user.
		assertEquals(MTabActivity.class.getName(), startSplash(next));
		assertEquals(java.util.Arrays.asList("Tracked One"), Splash.name_list);
		assertEquals(java.util.Arrays.asList(child), Splash.username_list);
		assertEquals(child, Splash.childList.get(0).get(Splash.USERNAME));
		assertEquals(1, localRows(manager, child));
		// The manager's login must also produce a UserLog row.
		Backend.idleUntil(() -> Backend.find("UserLog", new JSONObject().put("email", manager).toString()).length() > 0);

		// Starting Splash again while still logged in routes the same way, and the local table
		// still holds one row, not two.
		assertEquals(MTabActivity.class.getName(), startSplash(null));
		assertEquals(1, localRows(manager, child));
	}

	@Test
	public void roleUserReachesUserTabs() throws Exception {
		String user = Backend.newEmail("user");
		Backend.createUser(user, "pw", "User", null);
		ParseUser.logIn(user, "pw");
		// A user with the User role is routed to UTabActivity.
		assertEquals(UTabActivity.class.getName(), startSplash(null));

		// Logged in while Splash, which found nobody, waits: its UserLog row is written.
		ParseUser.logOut();
		final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// Logging in after Splash is set up must still lead it to UTabActivity.
		ParseUser.logIn(user, "pw");
		Backend.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(UTabActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		Backend.idleUntil(() -> Backend.find("UserLog", new JSONObject().put("email", user).toString()).length() > 0);
	}

	@Test
	public void loginRejectsWrongPasswordAndEmptyFieldsAndOpensRegister() throws Exception {
		String user = Backend.newEmail("wrong");
		Backend.createUser(user, "right", "User", null);
		final Login login = Robolectric.buildActivity(Login.class).setup().get();

		// With only the email typed, the empty password gives a toast and no progress dialog.
		type(login, R.id.editText_username, user);
		login.findViewById(R.id.button1).performClick();
		assertEquals("Please enter your email and password", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		type(login, R.id.editText_password, "wrong");
		login.findViewById(R.id.button1).performClick();
		// A wrong password ends with the dialog closed, a toast containing "invalid", Login still
		// open and no current user.
		Backend.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowToast.getTextOfLatestToast().toLowerCase().contains("invalid"));
		assertFalse(login.isFinishing());
		assertNull(ParseUser.getCurrentUser());

		// button2 opens Register.
		login.findViewById(R.id.button2).performClick();
		assertEquals(Register.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Fills every field with valid values except the email, which the caller chooses.
	 */
	private static Register fillRegister(String email) {
		Register r = Robolectric.buildActivity(Register.class).setup().get();
		type(r, R.id.editText_username, email);
		type(r, R.id.editText_password, "secret");
		type(r, R.id.editText_firstName, "Ann");
		type(r, R.id.editText_lastName, "Lee");
		type(r, R.id.company, "Acme");
		type(r, R.id.editText_department, "Sales");
		type(r, R.id.editText_phone, "555");
		return r;
	}

	@Test
	public void registerWithCameraPhotoSavesItOnTheUser() throws Exception {
		final String email = Backend.newEmail("photo");
		Register reg = fillRegister(email);
		// onclickPhoto opens the photo source dialog; after the camera button, the "data" bitmap
		// in the result must become the user's photo file.
		reg.onclickPhoto(null);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_camera).performClick();
		shadowOf(reg).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888)));
		reg.onclickRegister(null);
		Backend.idleUntil(() -> Backend.find("_User", new JSONObject().put("username", email).toString()).length() > 0);
		JSONObject user = Backend.find("_User", new JSONObject().put("username", email).toString()).getJSONObject(0);
		assertEquals("File", user.getJSONObject("photo").getString("__type"));

		// a gallery photo whose file is gone
		Robolectric.setupContentProvider(Backend.Gallery.class, "media");
		Backend.Gallery.path = "/sdcard/DCIM/gone.jpg";
		reg.onclickPhoto(null);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_gallery).performClick();
		shadowOf(reg).receiveResult(shadowOf(reg).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(android.net.Uri.parse("content://media/external/images/media/7")));
		assertEquals("Sorry, Could not load file. Please select another image", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registerChecksFieldsCreatesUserAndRefusesTakenName() throws Exception {
		// An invalid email fails before any network work: a toast, no dialog and no user row.
		Register bad = fillRegister("not-an-email");
		bad.onclickRegister(null);
		assertEquals("Please enter a valid email", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(0, Backend.find("_User", "{\"username\":\"not-an-email\"}").length());

		final String email = Backend.newEmail("reg");
		final Register reg = fillRegister(email);
		((Spinner) reg.findViewById(R.id.spinner_type)).setSelection(1);
		reg.onclickRegister(null);
		Backend.idleUntil(() -> "Thank you for registering.".equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		JSONArray users = Backend.find("_User", new JSONObject().put("username", email).toString());
		assertEquals(1, users.length());
		assertEquals("Manager", users.getJSONObject(0).getString("role"));
		assertEquals(5, users.getJSONObject(0).getInt("userLimit"));
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Backend.idleUntil(() -> reg.isFinishing());
		assertEquals(Splash.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());

		// After a reset the same email is refused with an already-exists toast.
		Backend.resetParse();
		fillRegister(email).onclickRegister(null);
		Backend.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("already exist"));

		// Offline registration must close the dialog and show the generic error toast.
		Backend.offline();
		fillRegister(Backend.newEmail("offline")).onclickRegister(null);
		Backend.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Sorry, some error occured. Please try again", ShadowToast.getTextOfLatestToast());
	}
}
