package com.garmeto.weagle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.parse.ParsePushBroadcastReceiver;

/**
 * Parse's push receiver. An opened push opens the manager's tab screen with the push's extras,
 * where the Alerts tab reads its badge.
 */
public class PushReceiver extends ParsePushBroadcastReceiver {
	@Override
	protected Class<? extends Activity> getActivity(Context context, Intent intent) {
		// Every opened push opens the manager's screen, whatever the user's role.
		return MTabActivity.class;
	}
}
