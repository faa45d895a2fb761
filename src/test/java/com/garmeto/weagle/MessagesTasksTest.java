/*
 * Tests the user tabs for inbox, messages and tasks, and the note, photo, task detail and comment
 * screens, each test starting from a reset backend and a user made by login(). Screens are reached
 * the way the app reaches them: tab() opens UTabActivity on one tab and waits until its list has
 * an adapter or its empty text shows, and detail screens are built from the intent the previous
 * screen started. Results are checked both on screen and in stored rows, through mine() for
 * messages sent by the current user and serverTask() for one task. Backend.offline and resetParse
 * are switched around calls to drive the failure paths.
 */
package com.garmeto.weagle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MessagesTasksTest {
	/**
	 * The current user's email; each login() replaces it, so later queries match the newest user.
	 */
	private String me;

	@Before
	public void setUp() throws Exception {
		Backend.resetParse();
	}

	/**
	 * Creates and logs in a user with optional extra fields, such as a parent list, and remembers
	 * its email.
	 */
	private void login(String tag, String fields) throws Exception {
		me = Backend.newEmail(tag);
		Backend.createUser(me, "pw", "User", fields);
		ParseUser.logIn(me, "pw");
	}

	/** UTabActivity on the given tab, once that tab's list has an adapter or its empty text shows. */
	private ListView tab(String tag, int list, int empty) throws Exception {
		// Builds a new activity on each call, so calling tab() again after adding rows loads the
		// tab afresh.
		UTabActivity a = Robolectric.buildActivity(UTabActivity.class).setup().get();
		((android.support.v4.app.FragmentTabHost) a.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		// Right after the tab switch the fragment or its view may not exist yet, hence the null
		// checks before looking up the list.
		Backend.idleUntil(() -> {
			Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
			View v = f == null ? null : f.getView();
			return v != null && (((ListView) v.findViewById(list)).getAdapter() != null
					|| v.findViewById(empty).getVisibility() == View.VISIBLE);
		});
		return (ListView) a.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(list);
	}

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * where is spliced in after the sender filter and must start with a comma, as in
	 * ,"messageType":3; an empty string matches all messages the user sent.
	 */
	private JSONArray mine(String where) throws Exception {
		return Backend.find("messages", "{\"sender\":\"" + me + "\"" + where + "}");
	}

	@Test
	public void inboxNewestFirstMarksReadOrShowsNoMessages() throws Exception {
		login("inbox", null);
		// With no messages the inbox has no adapter and shows its empty text instead.
		ListView list = tab("Inbox", R.id.mylist, R.id.message_error);
		assertNull(list.getAdapter());
		assertEquals(View.VISIBLE, ((View) list.getParent()).findViewById(R.id.message_error).getVisibility());

		// Two unread messages to the user, created in this order.
		for (String m : new String[] { "first", "second" })
			Backend.create("messages", "{\"sender\":\"boss@x\",\"receiver\":\"" + me + "\",\"message\":\"" + m + "\",\"readFlag\":false}");
		// Reopening the tab reloads it; the later message must come first, and the second line
		// must read as a day, a three-letter month, a year and a 12-hour time.
		list = tab("Inbox", R.id.mylist, R.id.message_error);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("second", text(row, R.id.message_row));
		assertTrue(text(row, R.id.message_row2).matches("\\d+-\\w{3}-\\d{4} \\d+:\\d\\d [AP]M"));
		assertEquals("first", text(list.getAdapter().getView(1, null, list), R.id.message_row));
		// Showing the inbox must mark the user's messages read on the server, so in the end no
		// unread ones remain.
		Backend.idleUntil(() -> Backend.find("messages", "{\"receiver\":\"" + me + "\",\"readFlag\":false}").length() == 0);
	}

	@Test
	public void sendNoteNeedsTextAndGoesToFirstParentOrAdmin() throws Exception {
		String boss = Backend.newEmail("boss");
		// The user's parent list has two entries; the note must go to the first one.
		login("note", "{\"parent\":[\"" + boss + "\",\"other@x\"]}");
		SendNote note = Robolectric.buildActivity(SendNote.class).setup().get();
		// Sending with an empty box only shows a toast and saves nothing.
		note.findViewById(R.id.send_note).performClick();
		assertEquals("Please enter your note", ShadowToast.getTextOfLatestToast());
		((EditText) note.findViewById(R.id.text_box)).setText("hello boss");
		note.findViewById(R.id.send_note).performClick();
		Backend.idleUntil(note::isFinishing);
		assertEquals("Note Saved.", ShadowToast.getTextOfLatestToast());
		JSONArray rows = mine("");
		assertEquals(1, rows.length());
		JSONObject r = rows.getJSONObject(0);
		assertEquals("hello boss", r.getString("message"));
		assertEquals(boss, r.getString("receiver"));
		// messageType 2 marks a note; photos are looked up as type 3 further down.
		assertEquals(2, r.getInt("messageType"));
		assertFalse(r.getBoolean("readFlag"));

		// With no parent field or an empty list the note goes to "Admin"; a new user per pass
		// keeps mine() to that pass's single row.
		for (String noParent : new String[] { null, "{\"parent\":[]}" }) {
			login("noparent", noParent);
			SendNote admin = Robolectric.buildActivity(SendNote.class).setup().get();
			((EditText) admin.findViewById(R.id.text_box)).setText("hi");
			admin.findViewById(R.id.send_note).performClick();
			Backend.idleUntil(admin::isFinishing);
			assertEquals("Admin", mine("").getJSONObject(0).getString("receiver"));
		}
	}

	@Test
	public void inboxMenuOpensNoteAndSendsPhotoToAdmin() throws Exception {
		login("photo", null);
		ListView inbox = tab("Inbox", R.id.mylist, R.id.message_error);
		// The tab's list belongs to UTabActivity, on which the activities started from the menu
		// are recorded.
		Activity a = (Activity) inbox.getContext();
		View menu = ((View) inbox.getParent()).findViewById(R.id.menu);
		Intent[] started = new Intent[2];
		// Opens the menu twice, picking item 0 (note) and then item 1 (photo), and keeps each
		// started intent.
		for (int item = 0; item < 2; item++) {
			menu.performClick();
			ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
			assertEquals(2, list.getAdapter().getCount());
			assertTrue(list.getAdapter().getItem(0).toString().contains("note"));
			assertTrue(list.getAdapter().getItem(1).toString().contains("photo"));
			list.performItemClick(null, item, 0);
			started[item] = shadowOf(a).getNextStartedActivity();
		}
		assertEquals(SendNote.class.getName(), started[0].getComponent().getClassName());
		Intent camera = started[1];
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera result carries a small bitmap under "data"; it must be sent to Admin as a
		// file in a type 3 message.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		Backend.idleUntil(() -> mine(",\"messageType\":3").length() == 1);
		JSONObject r = mine("").getJSONObject(0);
		assertEquals("Admin", r.getString("receiver"));
		assertEquals("File", r.getJSONObject("image").getString("__type"));

		// The same result offline must close the progress dialog and show the failure toast.
		Backend.offline();
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		Backend.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Sorry, could not send the photo", ShadowToast.getTextOfLatestToast());
	}

	/** A conversation row is sent (right) or received (left), as its text says. */
	private boolean assertSide(View row) {
		// A row's text is the sender, a colon and the message; rows for messages the user sent are
		// right-aligned, others left-aligned.
		String t = text(row, R.id.textrow1);
		boolean sent = t.equals(me + ":from me");
		assertTrue(t, sent || t.equals("pal@x:to me"));
		// Masking with HORIZONTAL_GRAVITY_MASK drops the vertical part of the gravity before
		// comparing.
		assertEquals(t, sent ? Gravity.RIGHT : Gravity.LEFT,
				((TextView) row.findViewById(R.id.textrow1)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		return sent;
	}

	@Test
	public void conversationRowsBySideAndClickOpensDetail() throws Exception {
		login("conv", null);
		// Every third message, i = 0, 3, ..., 27, is received, 10 of the 30; the other 20 are
		// sent, so both row kinds are mixed.
		for (int i = 0; i < 30; i++)
			Backend.create("messages", i % 3 == 0 ? "{\"sender\":\"pal@x\",\"receiver\":\"" + me + "\",\"message\":\"to me\"}"
					: "{\"sender\":\"" + me + "\",\"receiver\":\"pal@x\",\"message\":\"from me\"}");
		ListView list = tab("Messages", R.id.mylist, R.id.message_error);
		assertEquals(30, list.getAdapter().getCount());
		View received = null;
		for (int i = 0; i < 30; i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Keeps the first received row to click later.
			if (!assertSide(row) && received == null)
				received = row;
		}
		// scrolling hands rows that went out of sight back to the adapter
		for (int first = 0; first < 30; first += 4) {
			// At 320 by 200 only a few rows fit, so stepping the selection by 4 makes the list
			// reuse rows that scrolled away; each reused row must still take its own message's
			// side.
			list.setSelection(first);
			list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 320, 200);
			for (int c = 0; c < list.getChildCount(); c++)
				assertSide(list.getChildAt(c));
		}
		// Clicking a received row must open Message_detail with that row's sender and text.
		received.performClick();
		Intent i = shadowOf((Activity) list.getContext()).getNextStartedActivity();
		Message_detail d = Robolectric.buildActivity(Message_detail.class, i).setup().get();
		assertEquals("pal@x", text(d.getWindow().getDecorView(), R.id.sender));
		assertEquals("to me", text(d.getWindow().getDecorView(), R.id.message));

		// the screen is left before the messages come
		ActivityController<UTabActivity> left = Robolectric.buildActivity(UTabActivity.class).setup();
		((android.support.v4.app.FragmentTabHost) left.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag("Messages");
		// Lets the tab start loading so the loading dialog exists before the screen is torn down.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog loading = ShadowDialog.getLatestDialog();
		// Destroying the screen while it loads must still leave the loading dialog closed once the
		// query ends.
		left.pause().stop().destroy();
		Backend.idleUntil(() -> !loading.isShowing());
	}

	private String task(String status) throws Exception {
		// The title repeats the status so rows can be matched back to it, and the nanoTime-based
		// taskID keeps tasks distinct.
		return Backend.create("Tasks", "{\"title\":\"" + status + "\",\"status\":\"" + status + "\",\"priority\":\"High\",\"assignedTo\":\""
				+ me + "\",\"taskID\":\"t" + System.nanoTime() + "\"}").getString("objectId");
	}

	@Test
	public void taskListColoursByStatusOrSaysNoPendingTasks() throws Exception {
		login("tasks", null);
		// Expected background colours, by index, for the statuses in the next array.
		int[] expect = { 0xFF64B5F6, 0xFF81C784, 0xFFE57373 };
		String[] status = { "Open", "Complete", "Incomplete" };
		for (String s : status) task(s);
		ListView list = tab("Tasks", R.id.listView1, R.id.error);
		assertEquals(3, list.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Rows may come in any order, so each row's title gives the status index for its
			// expected colour.
			int s = java.util.Arrays.asList(status).indexOf(text(row, R.id.title));
			GradientDrawable box = (GradientDrawable) row.findViewById(R.id.priority_box).getBackground();
			// The status name is the assertion message, so a failure names the status that was
			// wrong.
			assertEquals(status[s], expect[s], box.getColor().getDefaultColor());
		}

		login("notasks", null);
		// A user with no tasks must see the empty text rather than a list.
		View error = ((View) tab("Tasks", R.id.listView1, R.id.error).getParent()).findViewById(R.id.error);
		assertEquals("No pending tasks", ((TextView) error).getText().toString());

		// paused while the tasks load (the network down: the query waits to retry), back once it is up
		login("paused", null);
		task("Open");
		Backend.offline(1000);
		ActivityController<UTabActivity> paused = Robolectric.buildActivity(UTabActivity.class).setup();
		ListView tasks = (ListView) paused.get().findViewById(R.id.listView1);
		// The screen is paused while the query waits; resetParse brings the backend back before
		// resume, and the list must then fill with the one task.
		paused.pause();
		Backend.resetParse();
		paused.resume();
		Backend.idleUntil(() -> tasks.getAdapter() != null);
		assertEquals(1, tasks.getAdapter().getCount());
	}

	/** Tasks (as the app opens it) with one task of the user, then a click on its row. */
	private Task_detail openTask() throws Exception {
		// Task_detail is built from the intent that clicking the first row started, as the app
		// would start it.
		ListView list = tab("Tasks", R.id.listView1, R.id.error);
		list.performItemClick(null, 0, 0);
		Intent i = shadowOf((Activity) list.getContext()).getNextStartedActivity();
		return Robolectric.buildActivity(Task_detail.class, i).setup().get();
	}

	private JSONObject serverTask(String id) throws Exception {
		return Backend.find("Tasks", "{\"objectId\":\"" + id + "\"}").getJSONObject(0);
	}

	/**
	 * Opens the status picker and returns its list; the tests use position 1 as Incomplete and
	 * position 2 as Complete.
	 */
	private ListView statusList(Task_detail d) {
		d.findViewById(R.id.buttonstatus).performClick();
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.statuslist);
	}

	@Test
	public void statusSavedPhotoKeptAndCompleteOnlyAfterYes() throws Exception {
		login("status", null);
		String id = task("Open");
		Task_detail d = openTask();
		// Offline, processing the captured photo fails: the spinner hides, the photo button shows
		// again and an error toast appears.
		Backend.offline();
		d.findViewById(R.id.take_photo).performClick();
		shadowOf(d).receiveResult(shadowOf(d).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888)));
		Backend.idleUntil(() -> d.findViewById(R.id.take_photo).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, d.findViewById(R.id.photoProgress).getVisibility());
		assertEquals("Sorry, could not process photo", ShadowToast.getTextOfLatestToast());

		Backend.resetParse();
		d.findViewById(R.id.take_photo).performClick();
		Intent camera = shadowOf(d).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(d).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888)));
		// The photo is cached under the task's taskID in the Weagle folder of external storage.
		File cached = new File(Environment.getExternalStorageDirectory(), "Weagle/" + serverTask(id).getString("taskID"));
		// written and closed once the spinner goes
		Backend.idleUntil(() -> cached.length() > 0 && d.findViewById(R.id.photoProgress).getVisibility() == View.GONE);
		// The 120-pixel-wide capture must be cached 80 pixels wide.
		assertEquals(80, BitmapFactory.decodeFile(cached.getPath()).getWidth());

		statusList(d).performItemClick(null, 1, 0);
		Backend.idleUntil(() -> serverTask(id).getString("status").equals("Incomplete"));
		// Choosing Complete asks first; until the positive button is pressed, the task in
		// Tasks.parseObjects still says Incomplete.
		statusList(d).performItemClick(null, 2, 0);
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(sure.isShowing());
		assertEquals("Incomplete", Tasks.parseObjects.get(0).getString("status"));
		sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Backend.idleUntil(d::isFinishing);
		// Confirming finishes the screen, and the server task must end up Complete with the photo
		// attached.
		Backend.idleUntil(() -> serverTask(id).getString("status").equals("Complete") && serverTask(id).has("photo"));

		// Not cached here: the stored photo is fetched, and completing again keeps it.
		String photo = serverTask(id).getJSONObject("photo").getString("name"), at = serverTask(id).getString("updatedAt");
		// With the cache file deleted, opening the task must fetch the stored photo and write the
		// cache again.
		assertTrue(cached.delete());
		Task_detail again = openTask();
		Backend.idleUntil(() -> cached.length() > 0);
		statusList(again).performItemClick(null, 2, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A changed updatedAt shows the second save arrived; the unchanged photo name shows the
		// photo was kept.
		Backend.idleUntil(() -> !serverTask(id).getString("updatedAt").equals(at));
		assertEquals(photo, serverTask(id).getJSONObject("photo").getString("name"));
	}

	@Test
	public void commentAddedAsNameAndTextEmptyRefused() throws Exception {
		login("comment", null);
		String id = task("Open");
		Task_detail d = openTask();
		// The comments screen is started from Task_detail, and its intent is replayed into a new
		// TaskComments.
		d.findViewById(R.id.comments_base).performClick();
		TaskComments c = Robolectric.buildActivity(TaskComments.class, shadowOf(d).getNextStartedActivity()).setup().get();
		EditText box = (EditText) c.findViewById(R.id.commenttext);
		// An empty comment turns the hint red and adds nothing to the list.
		c.findViewById(R.id.submitcomment).performClick();
		assertEquals(Color.RED, box.getCurrentHintTextColor());
		assertEquals(0, c.getListView().getAdapter().getCount());

		box.setText("all done");
		c.findViewById(R.id.submitcomment).performClick();
		// A comment is shown and stored as the user's name, a colon and the text.
		String line = "Name of " + me + ": all done";
		assertEquals(line, c.getListView().getAdapter().getItem(0));
		Backend.idleUntil(() -> serverTask(id).has("comments"));
		JSONArray comments = serverTask(id).getJSONArray("comments");
		assertEquals(1, comments.length());
		assertEquals(line, comments.getString(0));

		// Reopening the comments must list the line saved on the task.
		d.findViewById(R.id.comments_base).performClick();
		TaskComments again = Robolectric.buildActivity(TaskComments.class, shadowOf(d).getNextStartedActivity()).setup().get();
		assertEquals(line, again.getListView().getAdapter().getItem(0));
	}
}
