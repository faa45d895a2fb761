/*
 * Queries the call log for rows of type MISSED_TYPE, sorted by date ascending, and copies each
 * call's number, cached name and formatted date into three static lists before adding
 * MissedFragment.
 */
package com.garmeto.weagle;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;

import com.garmeto.weagleapp.R;

import java.util.ArrayList;

/**
 * Reads the missed calls from the device's call log, oldest first, into the lists that
 * MissedFragment shows (newest first).
 */
public class CallRecords extends FragmentActivity {
	/**
	 * The three lists run in parallel, so index i in each belongs to the same call; every onCreate
	 * replaces all three.
	 */
	public static ArrayList<String> missednumber_list;
	public static ArrayList<String> missedname_list;
	public static ArrayList<String> misseddate_list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_record);
		missednumber_list = new ArrayList<String>();
		missedname_list = new ArrayList<String>();
		misseddate_list = new ArrayList<String>();
		Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[] { CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE },
				CallLog.Calls.TYPE + " = ?", new String[] { String.valueOf(CallLog.Calls.MISSED_TYPE) },
				CallLog.Calls.DATE + " ASC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				missednumber_list.add(cursor.getString(0));
				missedname_list.add(cursor.getString(1));
				// "hh" is the 12-hour hour with no am/pm marker, so a call at 15:05 shows its time
				// as 03:05.
				misseddate_list.add(DateFormat.format("MMM-dd-yyyy hh:mm", cursor.getLong(2)).toString());
			}
			cursor.close();
		}
		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.realtabcontent, new MissedFragment()).commit();
		}
	}
}
