package com.garmeto.Utilities;

import android.os.AsyncTask;

import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * Cancels the ParseQuery it is executed with (a screen hands it its running query on pause).
 */
public class CancelQuery extends AsyncTask<ParseQuery<ParseObject>, Void, Void> {

	@Override
	protected Void doInBackground(ParseQuery<ParseObject>... queries) {
		// Only the first query is cancelled. Executing with no query throws.
		queries[0].cancel();
		return null;
	}
}
