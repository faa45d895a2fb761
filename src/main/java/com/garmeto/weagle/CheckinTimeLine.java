/*
 * Shows recent check-ins by the users listed in Splash.username_list. getCheckins queries Parse
 * "Checkin" objects whose email is in that list, newest first. It fills four index-aligned lists
 * that CustomAdapter turns into rows. getMonth and convertHrsToAmPm format each creation time as
 * day, short month and 12-hour clock. getNamesFromEmail fills nameEmail in the background and
 * needs getCheckins to have created that map first.
 */
package com.garmeto.weagle;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.garmeto.weagleapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CheckinTimeLine extends Fragment {
	private View view;
	private TextView title;
	private ListView listView;
	private ProgressBar progress;
	
	/**
	 * emails, names, locations and times are parallel: entry i of each describes the same
	 * check-in, so the adapter reads all four with one position.
	 */
	private ArrayList<String> emails;
	private ArrayList<String> names;
	private ArrayList<String> locations;
	private ArrayList<String> times;
	private TextView errorText;
	private ArrayList<String> username_list;

	/**
	 * Maps an email from the list passed to getNamesFromEmail to that user's "name"; it is created
	 * fresh on each getCheckins call.
	 */
	private HashMap<String, String> nameEmail;
	private ProgressDialog pg;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			try {
				view = inflater.inflate(R.layout.checkin_timeline, container, false);
			} catch (InflateException e) {
				e.printStackTrace();
			}

		title = (TextView) view.findViewById(R.id.title);
		listView = (ListView) view.findViewById(R.id.checkin_list);
		errorText = (TextView) view.findViewById(R.id.errortext);
		errorText.setVisibility(View.GONE);
		progress = (ProgressBar) view.findViewById(R.id.progressBar1);
		
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
				"Tangerine_Bold.ttf");
		title.setTypeface(font);
		
		// A shared static list. When it is null no query runs, and only the error text shows.
		username_list = Splash.username_list;
		
		if(username_list != null) {
			
			getCheckins();
		} else {
			errorText.setVisibility(View.VISIBLE);
		}

		return view;
	}

	/**
	 * Recreates the lists on each call, so a repeated call does not append to older results.
	 */
	private void getCheckins() {
		errorText.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		
		nameEmail = new HashMap<String,String>();
		locations = new ArrayList<String>();
		times = new ArrayList<String>();
		emails = new ArrayList<String>();
		names = new ArrayList<String>();
		
		final Set<String> email_set = new HashSet<String>();
		
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Checkin");
		query.whereContainedIn("email", username_list);
		// Newest check-ins come first; the loop below keeps that order in the lists.
		query.addDescendingOrder("createdAt");
		query.findInBackground(new FindCallback<ParseObject>() {
			
			private ArrayList<String> user_emails_array = new ArrayList<String>();

			public void done(List<ParseObject> objects, ParseException e) {
				
				// Hides the spinner before the activity check. done can arrive after the fragment
				// has left its activity, and the UI must not be touched then.
				progress.setVisibility(View.GONE);
				// The screen was left before the check-ins came.
				if (getActivity() == null)
					return;
				
				if (e == null) {
					if (!objects.isEmpty()) {

						Log.e("-------------getCheckin----------",
								String.valueOf(objects.size()));
						for (int i = 0; i < objects.size(); i++) {
							emails.add(objects.get(i).getString("email"));
							names.add(objects.get(i).getString("name"));
							locations.add(objects.get(i).getString("location"));
							Calendar c = Calendar.getInstance();
							c.setTime(objects.get(i).getCreatedAt());
							// A check-in created on 5 March at 14:07 gives "5 Mar 2:07 PM".
							times.add(c.get(Calendar.DAY_OF_MONTH) + " "
									+ getMonth(c) + " "
									+ convertHrsToAmPm(c.get(Calendar.HOUR_OF_DAY),
											c.get(Calendar.MINUTE)));
						}
						
						// The adapter holds the same list objects, not copies.
						CustomAdapter adapter = new CustomAdapter(
								getActivity(), emails, names, locations, times);
						listView.setAdapter(adapter);
						
					} else {
						Log.e("---result---","Empty");
						
						errorText.setVisibility(View.VISIBLE);
					}
				} else {
					Log.e("---getCheckins()---", e.getMessage());
					errorText.setVisibility(View.VISIBLE);
					errorText.setText("Sorry, some error occured");
				}
			}
		});
	}
	
	/**
	 * Finds users whose "username" is in the given list, then compares each user's "email" with
	 * every entry in the list. A match stores that user's name under the list entry. The map fills
	 * later, when the query finishes.
	 */
	protected void getNamesFromEmail(final ArrayList<String> email) { 
		ParseQuery<ParseUser> query = ParseUser.getQuery();
		query.whereContainedIn("username", email);
		query.findInBackground(new FindCallback<ParseUser>() {

			@Override
			public void done(List<ParseUser> users, ParseException e) {
				if(e == null){
					if(!users.isEmpty()){
						for(int i=0; i<users.size(); i++){
							for(int j=0; j<email.size(); j++){
								if(users.get(i).getString("email").equals(email.get(j))){
									nameEmail.put(email.get(j), users.get(i).getString("name"));
								}
							}
						}
						
					} else {
						Log.e("-----get Emails---", "no data");
					}
				} else {
					Log.e("-----get Emails---", e.getMessage());
				}
				
			}
			
		});
	}
	
	/**
	 * Row adapter over the four parallel lists; the email list decides the count and the item
	 * returned.
	 */
	class CustomAdapter extends BaseAdapter {

		Context context;
		LayoutInflater inflater;
		ArrayList<String> emailData;
		ArrayList<String> nameData;
		ArrayList<String> locData;
		ArrayList<String> timeData;

		CustomAdapter(Context context, ArrayList<String> emails,
				ArrayList<String> names, ArrayList<String> locations,
				ArrayList<String> times) {
			inflater = LayoutInflater.from(context);
			emailData = emails;
			locData = locations;
			timeData = times;
			nameData = names;
		}

		@Override
		public int getCount() {
			return emailData.size();
		}

		@Override
		public Object getItem(int position) {
			return emailData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Inflates a fresh row on each call and ignores convertView; the holder only groups
			// the view lookups.
			ViewHolder holder = new ViewHolder();
			View view = inflater.inflate(R.layout.checkin_timeline_row, null);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.location = (TextView) view.findViewById(R.id.place);
			holder.time = (TextView) view.findViewById(R.id.time);
			holder.pic = (ImageView) view.findViewById(R.id.pic);

			holder.name.setText(nameData.get(position));

			holder.location.setText(locData.get(position));
			holder.time.setText(timeData.get(position));

			setImage(holder.pic, emailData.get(position));

			return view;
		}

		/**
		 * Shows the bitmap cached under this email in the shared image cache of
		 * com.garmeto.Utilities.CustomAdapter. When there is none, the row keeps the image its
		 * layout sets.
		 */
		private void setImage(ImageView pic, String email) {
			Log.e("------------set image email---------", String.valueOf(email));
			if (email != null) {
				Bitmap bit = com.garmeto.Utilities.CustomAdapter.imgCache.getBitmapFromMemCache(email);
				if (bit != null) {
					pic.setImageBitmap(bit);
				}
			}
		}
	}
	
	static class ViewHolder {
		TextView name;
		TextView location;
		ImageView pic;
		TextView time;
	}
	
	/**
	 * Returns an English three-letter abbreviation, or null for any other month value such as
	 * Calendar.UNDECIMBER.
	 */
	private String getMonth(Calendar createdAt) {
		String month = null;
		switch(createdAt.get(Calendar.MONTH)){

        case Calendar.JANUARY:
            month = "Jan";
            break;
        case Calendar.FEBRUARY:
            month = "Feb";
            break;
        case Calendar.MARCH:
            month = "Mar";
            break;
        case Calendar.APRIL:
            month = "Apr";
            break;
        case Calendar.MAY:
            month = "May";
            break;
        case Calendar.JUNE:
            month = "Jun";
            break;
        case Calendar.JULY:
            month = "Jul";
            break;
        case Calendar.AUGUST:
            month = "Aug";
            break;
        case Calendar.SEPTEMBER:
            month = "Sep";
            break;
        case Calendar.OCTOBER:
            month = "Oct";
            break;
        case Calendar.NOVEMBER:
            month = "Nov";
            break;
        case Calendar.DECEMBER:
            month = "Dec";
            break;
    }
		return month;
	}
	
	/**
	 * Converts a 24-hour time to 12-hour text. Hour 0 becomes 12 AM, hours 1 to 11 stay AM, 12
	 * becomes PM and 13 to 23 lose 12 and become PM. Minutes below 10 get a leading 0, but hours
	 * are never padded, so 0:05 gives "12:05 AM" and 13:30 gives "1:30 PM". The branches cover
	 * every int hour, so the result is never null.
	 */
	protected String convertHrsToAmPm(int hrs, int mins) {
		
		String time = null;
		
		if (hrs == 0 && mins < 10) {
			time = String.valueOf(12) + ":0" + String.valueOf(mins) + " AM";
		} else if (hrs == 0 && mins >= 10) {
			time = String.valueOf(12) + ":" + String.valueOf(mins) + " AM";
		} else if (hrs > 12 && mins < 10) {
			time = String.valueOf(hrs - 12) + ":0" + String.valueOf(mins)
					+ " PM";
		} else if (hrs < 12 && mins >= 10) {
			time = String.valueOf(hrs) + ":" + String.valueOf(mins) + " AM";
		} else if (hrs < 12 && mins < 10) {
			time = String.valueOf(hrs) + ":0" + String.valueOf(mins) + " AM";
		} else if (hrs > 12 && mins >= 10) {
			time = String.valueOf(hrs - 12) + ":" + String.valueOf(mins)
					+ " PM";
		} else if (hrs == 12 && mins < 10) {
			time = String.valueOf(12) + ":0" + String.valueOf(mins) + " PM";
		} else if (hrs == 12 && mins >= 10) {
			time = String.valueOf(12) + ":" + String.valueOf(mins)
					+ " PM";
		}
		
		return time;
	}
}
