/*
 * Loads the Notifications objects whose "to" equals the current username and lists them with an
 * inner adapter that reads the activity's notifications list. Each row has accept and reject
 * buttons. Accept adds the "from" name to the current user's "parent" array, saves the user and
 * then removes the invitation; reject removes it at once. Removing deletes the object on Parse in
 * the background, drops it from the local list and refreshes the view.
 */
package com.garmeto.weagle;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.garmeto.weagleapp.R;

import java.util.List;

/**
 * The invitations addressed to the current username. Accept puts the inviter in the user's
 * "parent" array; accept and reject both delete the invitation.
 */
public class Notification extends Activity {
	private ListView listView;
	private List<ParseObject> notifications;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notifications);
		listView = (ListView) findViewById(R.id.mylist);
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Notifications");
		query.whereEqualTo("to", ParseUser.getCurrentUser().getUsername());
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> objects, ParseException e) {
				if (e == null) {
					// Set before the adapter is created, because getCount and getView read this
					// field.
					notifications = objects;
					listView.setAdapter(new NotificationAdapter(Notification.this));
				} else {
					Toast.makeText(getBaseContext(), "Sorry, some error occured", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void accept(final ParseObject notification) {
		ParseUser user = ParseUser.getCurrentUser();
		// addUnique leaves the array unchanged when the name is already in it, so accepting two
		// invitations from the same user adds that user only once.
		user.addUnique("parent", notification.getString("from"));
		user.saveInBackground(new SaveCallback() {
			public void done(ParseException e) {
				if (e == null) {
					// Reached only after the save succeeds; on failure the invitation stays in the
					// list and can be accepted again.
					remove(notification);
				} else {
					Toast.makeText(getBaseContext(), "Sorry, some error occured", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void remove(ParseObject notification) {
		// The delete is not awaited, so the row disappears at once even if the delete later fails
		// on Parse.
		notification.deleteInBackground();
		notifications.remove(notification);
		((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
	}

	class NotificationAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		NotificationAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return notifications.size();
		}

		public Object getItem(int position) {
			return notifications.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = inflater.inflate(R.layout.custom_row_notification, parent, false);
			}
			final ParseObject notification = notifications.get(position);
			((TextView) row.findViewById(R.id.textView_note)).setText(notification.getString("from")
					+ " invites you to share your location");
			// Listeners are set on every getView call, because a recycled row would otherwise act
			// on the notification it showed before.
			row.findViewById(R.id.button_accept).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					accept(notification);
				}
			});
			row.findViewById(R.id.button_reject).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					remove(notification);
				}
			});
			return row;
		}
	}
}
