package com.garmeto.weagle;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.parse.GetCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

/**
 * Keeps the logged-in user's one "Location" row up to date. On boot, and on the update action
 * (which Settings sends and the repeating alarm delivers), it schedules the alarm every
 * locUpdateInterval minutes and saves the last known fix of the chosen provider. The update action
 * with extra value "off" cancels the alarm.
 */
public class BootReciever extends BroadcastReceiver {
	public static final String UPDATE_ACTION = "com.garmeto.gmap.UPDATE_RECEIEVER";

	@Override
	public void onReceive(Context context, Intent intent) {
		// On boot no screen has initialized Parse; a second call only logs a warning.
		Parse.initialize(context, AACredentials.getAppKey(), AACredentials.getClientKey());
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The same request code and intent are used every time, so the "off" cancel matches the
		// alarm set below.
		PendingIntent update = PendingIntent.getBroadcast(context, 0,
				new Intent(UPDATE_ACTION, null, context, BootReciever.class), 0);
		if ("off".equals(intent.getStringExtra("value"))) {
			alarmManager.cancel(update);
			return;
		}
		ParseUser user = ParseUser.getCurrentUser();
		// "Checkin Only" saves no fix and leaves any running alarm as it is.
		if (user == null || "Checkin Only".equals(user.getString("locUpdatePref"))) {
			return;
		}
		String interval = user.getString("locUpdateInterval");
		// Minutes to milliseconds, 30 when unset. For example, "15" gives 15 * 60 * 1000 = 900,000
		// ms. A non-numeric value throws.
		long period = (interval == null ? 30 : Integer.parseInt(interval)) * 60 * 1000L;
		// Uses the same PendingIntent, so each delivery replaces the alarm rather than adding one.
		// The next fire is one period from now.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + period, period, update);

		String provider = "GPS".equals(user.getString("locUpdatePref")) ? LocationManager.GPS_PROVIDER
				: LocationManager.NETWORK_PROVIDER;
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Only the last known fix is read and no new one is requested. It may be old, or null.
		final Location fix = locationManager.getLastKnownLocation(provider);
		if (fix == null) {
			return;
		}
		final String username = user.getUsername();
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Location");
		query.whereEqualTo("email", username);
		query.getFirstInBackground(new GetCallback<ParseObject>() {
			public void done(ParseObject location, ParseException e) {
				// OBJECT_NOT_FOUND is expected before the first save and falls through to create
				// the row.
				if (e != null && e.getCode() != ParseException.OBJECT_NOT_FOUND) {
					e.printStackTrace();
					return;
				}
				if (location == null) {
					location = new ParseObject("Location");
					location.put("email", username);
				}
				// Stored as strings. LocationDetailsOsm parses them back with Double.parseDouble.
				location.put("lat", String.valueOf(fix.getLatitude()));
				location.put("lon", String.valueOf(fix.getLongitude()));
				location.saveInBackground();
			}
		});
	}
}
