package com.garmeto.weagle;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.parse.Parse;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Test helpers: the local Parse server through its REST API with the master key, a fresh Parse
 * client per test, and waiting on the main looper for the client's callbacks.
 */
public final class Backend {
	/**
	 * The local Parse server, which must be running for these tests.
	 */
	static final String SERVER = "http://127.0.0.1:1337/parse";
	private static int counter;

	/** A username/email no other test run has used. */
	static String newEmail(String tag) {
		// Time plus a counter, so two calls in the same millisecond still differ.
		return tag + System.currentTimeMillis() + "-" + (++counter) + "@example.com";
	}

	/** Forgets the previous test's Parse client (and its current user), then initializes it. */
	static void resetParse() throws Exception {
		// On its own, a second initialize only logs a warning, so the previous client and its user
		// would stay.
		destroyParse();
		// As on a device, where the manifest grants it; Parse's command cache needs it to be destroyed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
		Parse.initialize(RuntimeEnvironment.getApplication(), AACredentials.getAppKey(), AACredentials.getClientKey());
	}

	/** As if the network went down: the client, its current user kept, talks to a closed port and retries at once. */
	static void offline() throws Exception {
		offline(1);
	}

	/** The same, retrying a failed request first after retryDelay ms. */
	static void offline(long retryDelay) throws Exception {
		destroyParse();
		Parse.initialize(new Parse.Configuration.Builder(RuntimeEnvironment.getApplication()).applicationId(AACredentials.getAppKey())
				.clientKey(AACredentials.getClientKey()).server("http://127.0.0.1:9/parse/").build());
		// A non-public Parse method reached by reflection. If it is renamed, this throws
		// NoSuchMethodException.
		java.lang.reflect.Method delay = Class.forName("com.parse.ParseRequest").getDeclaredMethod("setDefaultInitialRetryDelay", long.class);
		delay.setAccessible(true);
		delay.invoke(null, retryDelay);
	}

	private static void destroyParse() throws Exception {
		// destroy is not public, so reflection reaches it.
		java.lang.reflect.Method destroy = Parse.class.getDeclaredMethod("destroy");
		destroy.setAccessible(true);
		destroy.invoke(null);
	}

	/** The gallery's media provider: the picked image's file is at path (null: it has no local file). */
	public static class Gallery extends android.content.ContentProvider {
		static String path;

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String s, String[] a, String sort) {
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(android.net.Uri uri) { return null; }
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
		public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
		public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	/** Creates a user with the master key; fields is a JSON object of further columns. */
	static JSONObject createUser(String email, String password, String role, String fields) throws Exception {
		// A null fields means no further columns.
		JSONObject user = new JSONObject(fields == null ? "{}" : fields);
		// username and email are the same address, since the app looks users up by username.
		user.put("username", email).put("email", email).put("password", password).put("role", role);
		// fields may set name. Otherwise it is derived from the email.
		if (!user.has("name")) {
			user.put("name", "Name of " + email);
		}
		return request("POST", "/users", user.toString());
	}

	static JSONObject create(String className, String json) throws Exception {
		return request("POST", "/classes/" + className, json);
	}

	/** The rows of className matching the where JSON (master key). */
	static org.json.JSONArray find(String className, String where) throws Exception {
		return request("GET", "/classes/" + className + "?where=" + URLEncoder.encode(where, "UTF-8"), null)
				.getJSONArray("results");
	}

	static JSONObject request(String method, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("X-Parse-Application-Id", AACredentials.getAppKey());
		c.setRequestProperty("X-Parse-Master-Key", "weagle-master-key");
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		// Error bodies come on the error stream. Reading it lets the assertion carry the server's
		// message.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, n);
		}
		if (c.getResponseCode() >= 400) {
			throw new AssertionError(method + " " + path + ": " + bytes.toString("UTF-8"));
		}
		return new JSONObject(bytes.toString("UTF-8"));
	}

	/** Runs the main looper, its clock in step with real time, until the condition holds; fails after 60 s. */
	static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			// Runs what is due in the next 20 ms of looper time. The sleep below keeps real time,
			// where network replies arrive, in step.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) {
				return;
			}
			// Checked after the condition, so a condition met on the last poll still passes.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + condition);
			}
			Thread.sleep(20);
		}
	}
}
