/*
 * Builds three tabs in a FragmentTabHost with content in realtabcontent, and hands the options
 * menu to MTabActivity's static createMenu and menuSelected.
 */
package com.garmeto.weagle;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.Menu;
import android.view.MenuItem;

import com.garmeto.weagleapp.R;

/**
 * A user's tab screen, with the options menu of MTabActivity.
 */
public class UTabActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		// Each tag string is also the tab's visible label.
		tabHost.addTab(tabHost.newTabSpec("Tasks").setIndicator("Tasks"), Tasks.class, null);
		tabHost.addTab(tabHost.newTabSpec("Inbox").setIndicator("Inbox"), Messages_test.class, null);
		tabHost.addTab(tabHost.newTabSpec("Messages").setIndicator("Messages"), Messages.class, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return MTabActivity.createMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids that menuSelected does not handle fall through to the superclass.
		return MTabActivity.menuSelected(this, item) || super.onOptionsItemSelected(item);
	}
}
