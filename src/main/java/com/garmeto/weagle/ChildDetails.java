/*
 * Shows one user's profile screen: it reads a username and display name from the launching intent,
 * fills the header views, shows any cached profile bitmap, and lists that user's check-ins. Both
 * Parse lookups run in the background. loadDetails copies role, department and phone into fields
 * from its callback. getCheckins formats each check-in's creation time as day-Mon-year plus
 * 12-hour time, and hands parallel location and time lists to the inner CustomAdapter. Two buttons
 * open other screens; the location screen receives the username.
 */
package com.garmeto.weagle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.garmeto.weagleapp.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ChildDetails extends Activity {

	// Declare Variables
	private TextView txt_username;

	private TextView txt_name;

	private TextView txt_department;

	private TextView txt_phone;

	private TextView title;

	private TextView txt_role;

	private Button btn_location;

	private Button btn_callrecord;
	private String userName;

	private String phone;

	private String department;

	private String name;

	private ImageView img_view;

	private Bitmap bitmap;

	/**
	 * Starts as an empty string, but the loadDetails callback overwrites it with whatever the user
	 * record holds, which may be null when the record has no role.
	 */
	private String role = "";

	private ArrayList<String> places = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.childdetails);

		System.out.println("here ok...");

		// Without extras, userName and name stay null and both background queries run with a null
		// username.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			userName = extras.getString("value1");
			name = extras.getString("value2");
		}
		System.out.println("here ok...2");
		txt_username = (TextView) findViewById(R.id.textView_username);
		txt_name = (TextView) findViewById(R.id.textView_name);

		title = (TextView) findViewById(R.id.title);
		Typeface face = Typeface.createFromAsset(getAssets(),
				"Tangerine_Bold.ttf");
		title.setTypeface(face);

		img_view = (ImageView) findViewById(R.id.imageView_user);

		System.out.println("here ok...3");
		txt_username.setText(userName);
		txt_name.setText(name);

		System.out.println("here ok...4");

		// Must run after img_view is looked up, because loadDetails may set the cached bitmap
		// straight away rather than in a callback.
		loadDetails();

		getCheckins(userName);

		btn_location = (Button) findViewById(R.id.button1);
		btn_callrecord = (Button) findViewById(R.id.button2);

		btn_location.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent a = new Intent(getApplicationContext(),
						LocationDetailsOsm.class);
				// The username travels under the "Email" key, the same value getCheckins matches
				// against the check-in "email" column.
				a.putExtra("Email", userName);
				startActivity(a);
			}
		});

		btn_callrecord.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(getApplicationContext(), CallRecords.class));
			}
		});
	}

	/**
	 * Starts a background lookup of the user record with this username, then immediately shows any
	 * bitmap already held in com.garmeto.Utilities.CustomAdapter.imgCache under the username. The
	 * callback copies values only when there is no error and a record came back. Department and
	 * phone keep their previous values when the record lacks them, while role is always replaced.
	 */
	private void loadDetails() {

		ParseQuery<ParseUser> query = ParseUser.getQuery();
		query.whereEqualTo("username", userName);
		if (query != null) {
			query.getFirstInBackground(new GetCallback<ParseUser>() {
				public void done(ParseUser object, ParseException e) {
					if (e == null && object != null) {
						role = object.getString("role");
						if (object.getString("department") != null)
							department = object.getString("department");
						if (object.getString("phone") != null)
							phone = object.getString("phone");
					}
				}
			});
		}
		// The cache is read now, not in the callback, so the picture appears only if it was cached
		// before this screen opened; otherwise the layout's default image stays.
		Bitmap bitmap = com.garmeto.Utilities.CustomAdapter.imgCache
				.getBitmapFromMemCache(userName);
		if (bitmap != null) {
			img_view.setImageBitmap(bitmap);
		}
	}

	/**
	 * Picks a power-of-two sample size that halves both sides while each half still reaches 70
	 * pixels. Example: 400x300 becomes 200x150 (scale 2), then 100x75 (scale 4); the next halving
	 * gives 50x37, below 70, so inSampleSize is 4. Returns null when the file is not found.
	 */
	private Bitmap decodeFile(File f) {
		Bitmap b = null;
		final int IMAGE_MAX_SIZE = 70; // maximum dimension limit

		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// inJustDecodeBounds fills outWidth and outHeight without allocating pixels.
			o.inJustDecodeBounds = true;
			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);

			int scale = 1;
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			while (true) {
				if (width_tmp / 2 >= IMAGE_MAX_SIZE
						&& height_tmp / 2 >= IMAGE_MAX_SIZE) {
					width_tmp /= 2;
					height_tmp /= 2;
					scale *= 2;
				} else {
					break;
				}
			}

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			// A new stream is opened because the bounds pass already read through the first one.
			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis, null, o2);

		} catch (FileNotFoundException e) {
		}
		return b;
	}

	/**
	 * Turns a 24-hour time into 12-hour text: hour 0 becomes 12 AM, 12 stays PM, and 13 to 23 drop
	 * by 12. Minutes below 10 get a leading zero; hours are never padded. Examples: (0,5) gives
	 * "12:05 AM", (9,7) gives "9:07 AM", (14,30) gives "2:30 PM".
	 */
	protected String convertHrsToAmPm(int hours, int minutes) {
		String time = null;
		if (hours == 0 && minutes < 10)
			time = String.valueOf(12) + ":0" + String.valueOf(minutes) + " AM";
		else if (hours == 0 && minutes >= 10)
			time = String.valueOf(12) + ":" + String.valueOf(minutes) + " AM";
		else if (hours > 12 && minutes < 10)
			time = String.valueOf(hours - 12) + ":0" + String.valueOf(minutes)
					+ " PM";
		else if (hours < 12 && minutes >= 10)
			time = String.valueOf(hours) + ":" + String.valueOf(minutes)
					+ " AM";
		else if (hours < 12 && minutes < 10)
			time = String.valueOf(hours) + ":0" + String.valueOf(minutes)
					+ " AM";
		else if (hours > 12 && minutes >= 10)
			time = String.valueOf(hours - 12) + ":" + String.valueOf(minutes)
					+ " PM";
		else if (hours == 12 && minutes < 10)
			time = String.valueOf(12) + ":0" + String.valueOf(minutes) + " PM";
		else if (hours == 12 && minutes >= 10)
			time = String.valueOf(12) + ":" + String.valueOf(minutes) + " PM";
		return time;
	}

	/**
	 * Maps Calendar.MONTH to a three-letter English abbreviation; any value outside January to
	 * December falls to default and returns null.
	 */
	private String getMonth(Calendar createdAt) {
		String month = null;
		switch (createdAt.get(Calendar.MONTH)) {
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

		default:
			break;
		}
		return month;
	}

	/**
	 * Matches Checkin rows whose "email" equals the username, newest first. In the callback it
	 * fills two lists so that index i in each describes the same check-in. A check-in on the 3rd
	 * of March at 14:05 is written as "3-Mar-", then the year, then " 2:05 PM".
	 */
	protected void getCheckins(String username) {
		// Declared final so the anonymous callback can fill them; each call gets fresh lists.
		final ArrayList<String> locations = new ArrayList<String>();
		final ArrayList<String> times = new ArrayList<String>();
		ParseQuery<ParseObject> q = new ParseQuery<ParseObject>("Checkin");
		if (q != null) {
			q.whereEqualTo("email", username);
			q.orderByDescending("createdAt");
			q.findInBackground(new FindCallback<ParseObject>() {
				public void done(List<ParseObject> obj, ParseException e) {
					if (e == null) {
						// An empty result reveals the errortext view instead of setting an
						// adapter; a query error shows a toast instead.
						if (obj != null && obj.size() > 0) {
							for (int i = 0; i < obj.size(); i++) {
								locations.add(obj.get(i).getString("location"));
								// Calendar.getInstance uses the device's default time zone, so the
								// times shown are local.
								Calendar c = Calendar.getInstance();
								c.setTime(obj.get(i).getCreatedAt());
								int hour = c.get(Calendar.HOUR_OF_DAY);
								int minute = c.get(Calendar.MINUTE);
								String month = getMonth(c);
								String time = convertHrsToAmPm(hour, minute);
								times.add(String.valueOf(c
										.get(Calendar.DAY_OF_MONTH))
										+ "-"
										+ month
										+ "-"
										+ c.get(Calendar.YEAR) + " " + time);
							}
							// The adapter is built only after every row is formatted, and it keeps
							// these same list objects.
							CustomAdapter adapter = new CustomAdapter(
									getBaseContext(), locations, times);
							ListView lv = (ListView) findViewById(R.id.checkin_list);
							lv.setAdapter(adapter);
						} else {
							(findViewById(R.id.errortext))
									.setVisibility(View.VISIBLE);
						}
					} else {
						Toast.makeText(getBaseContext(),
								"Sorry, some error occured", Toast.LENGTH_LONG)
								.show();
					}
				}
			});
		}
	}

	/**
	 * Supplies rows for the check-in list from the two parallel lists. getCount uses places, so
	 * times must be at least as long. Being an inner class lets it use the activity's
	 * getSystemService to get the inflater.
	 */
	public class CustomAdapter extends BaseAdapter {

		private ArrayList<String> places = new ArrayList<String>();
		private ArrayList<String> times = new ArrayList<String>();
		LayoutInflater inflater;

		CustomAdapter(Context context, ArrayList<String> placeItems,
				ArrayList<String> timeItems) {
			places = placeItems;
			times = timeItems;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return places.size();
		}

		@Override
		public Object getItem(int arg0) {
			return places.get(arg0);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// Returns view for each row

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			View vi = v;
			if (v == null) {
				// A row is inflated only when no recycled view is passed in; recycled rows just
				// get new text.
				vi = inflater.inflate(R.layout.checkin_layout, null);
			}
			TextView tv = (TextView) vi.findViewById(R.id.checkintext);
			TextView tv2 = (TextView) vi.findViewById(R.id.checkin_times);
			tv.setText(places.get(position));
			tv2.setText(times.get(position));
			return vi;
		}
	}
}
