/*
 * Builds five tabs in a FragmentTabHost whose content goes into realtabcontent, and keeps the
 * opening intent's extras in a static field for the tab fragments. The options menu lives in the
 * static createMenu and menuSelected, which UTabActivity also uses. Item ids 0 to 4 added in
 * createMenu are the cases that menuSelected switches on, so adding an item means changing both
 * methods.
 */
package com.garmeto.weagle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.Menu;
import android.view.MenuItem;

import com.parse.ParseUser;
import com.garmeto.weagleapp.R;

/**
 * A manager's tab screen. Its options menu is shared with UTabActivity.
 */
public class MTabActivity extends FragmentActivity {
	/** The extras of the intent that opened this screen (a Parse push brings com.parse.Data). */
	public static Bundle extras;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaced on each onCreate, so it holds the extras of the latest instance, or null when
		// the intent had none.
		extras = getIntent().getExtras();
		setContentView(R.layout.main);
		FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		tabHost.addTab(tabHost.newTabSpec("Home").setIndicator("Home"), MHomeActivity.class, null);
		tabHost.addTab(tabHost.newTabSpec("Map").setIndicator("Map"), MMapActivity.class, null);
		tabHost.addTab(tabHost.newTabSpec("Check-ins").setIndicator("Check-ins"), CheckinTimeLine.class, null);
		tabHost.addTab(tabHost.newTabSpec("Inbox").setIndicator("Inbox"), Messages_test.class, null);
		tabHost.addTab(tabHost.newTabSpec("Alerts").setIndicator("Alerts"), ThirdActivity.class, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return createMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// menuSelected returns false for ids it does not know, which hands them to the superclass.
		return menuSelected(this, item) || super.onOptionsItemSelected(item);
	}

	static boolean createMenu(Menu menu) {
		menu.add(Menu.NONE, 0, 0, "Check in");
		menu.add(Menu.NONE, 1, 1, "Notifications");
		menu.add(Menu.NONE, 2, 2, "Settings");
		menu.add(Menu.NONE, 3, 3, "Edit account");
		menu.add(Menu.NONE, 4, 4, "Change password");
		return true;
	}

	static boolean menuSelected(Activity activity, MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			// Uses request code 0; the result comes back to the calling activity's
			// onActivityResult.
			activity.startActivityForResult(new Intent(activity, Checkin.class), 0);
			return true;
		case 1:
			activity.startActivity(new Intent(activity, Notification.class));
			return true;
		case 2:
			activity.startActivity(new Intent(activity, Settings.class));
			return true;
		case 3:
			// Needs a logged-in user; the four fields are copied into the EditAccount intent as
			// extras under the same keys.
			ParseUser user = ParseUser.getCurrentUser();
			Intent i = new Intent(activity, EditAccount.class);
			i.putExtra("name", user.getString("name"));
			i.putExtra("department", user.getString("department"));
			i.putExtra("phone", user.getString("phone"));
			i.putExtra("role", user.getString("role"));
			activity.startActivity(i);
			return true;
		case 4:
			activity.startActivity(new Intent(activity, ChangePassword.class));
			return true;
		default:
			return false;
		}
	}
}
