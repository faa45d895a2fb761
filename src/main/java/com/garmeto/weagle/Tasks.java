/*
 * Lists the tasks assigned to the signed-in user's email, newest first, and opens Task_detail for
 * a tapped row. The query result goes into the static parseObjects, which Task_detail reads and
 * changes through the row position it gets, so both screens share the same objects. onPause hands
 * the query to CancelQuery and keeps a copy; onResume redraws the rows, which shows status changes
 * made in Task_detail, and reruns the copy if the list never finished loading.
 */
package com.garmeto.weagle;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.garmeto.Utilities.CancelQuery;
import com.garmeto.weagleapp.R;

import java.util.List;

public class Tasks extends Fragment {
	private ListView listView;
	/**
	 * Replaced on every query callback, including a failed one, where it holds whatever the
	 * callback got.
	 */
	public static List<ParseObject> parseObjects;
	private ProgressBar pg;
	private TextView errorText;
	private TextView title;
	private ParseQuery<ParseObject> query;
	private CustomAdapter adapter;
	/**
	 * Kept so onResume can rerun the copied query with the same handler.
	 */
	private FindCallback<ParseObject> callback;

	public void onResume() {
		super.onResume();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		// The list is still loading but onPause cancelled its query: the copy runs.
		if (pg.getVisibility() == View.VISIBLE && !query.isRunning())
			query.findInBackground(callback);
	}
	
	public void onPause(){
		super.onPause();
		if(query!=null){
			// A query still running on pause is handed to CancelQuery, and a copy kept for onResume.
			new CancelQuery().execute(query);
			query = new ParseQuery<ParseObject>(query);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tasks, container, false);
		listView = (ListView) v.findViewById(R.id.listView1);
		errorText = (TextView) v.findViewById(R.id.error);
		title = (TextView) v.findViewById(R.id.title);
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
				"Tangerine_Bold.ttf");
		title.setTypeface(font);
		ParseUser user = ParseUser.getCurrentUser();
		// The email is the value matched against each task's assignedTo field.
		String email = user.getEmail();
		Log.e("-----------User email--------", email);
		pg = (ProgressBar) v.findViewById(R.id.taskprogress);
		pg.setVisibility(View.VISIBLE);
		query = new ParseQuery<ParseObject>("Tasks");
		query.whereEqualTo("assignedTo", email);
		query.orderByDescending("createdAt");
		query.findInBackground(callback = new FindCallback<ParseObject>() {

			public void done(List<ParseObject> objects, ParseException e) {
				pg.setVisibility(View.GONE);
				// Set before the error check, so Task_detail reads this list only through a row
				// that the adapter built from it.
				parseObjects = objects;
				if (e == null) {
					if (objects.isEmpty() == false) {
						adapter = new CustomAdapter(getActivity(), objects);
						listView.setAdapter(adapter);
					} else {
						errorText.setVisibility(View.VISIBLE);
						errorText.setText("No pending tasks");
					}
				} else {
					errorText.setVisibility(View.VISIBLE);
					errorText.setText("Sorry, some error occured");
				}

			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent i = new Intent(Tasks.this.getActivity(),
						Task_detail.class);
				// position is the row position, which is also the index into parseObjects.
				i.putExtra("index", position);
				startActivity(i);
			}
		});
		return v;

	}

	class CustomAdapter extends BaseAdapter {
		private Context c;
		/**
		 * The list received when the adapter was made, the same one put in the static field at
		 * that moment.
		 */
		private List<ParseObject> parseObjects;
		private ViewHolder holder;

		CustomAdapter(Context c, List<ParseObject> parseObjects) {
			this.parseObjects = parseObjects;
			this.c = c;
		}

		@Override
		public int getCount() {

			return parseObjects.size();
		}

		@Override
		public Object getItem(int position) {

			return parseObjects.get(position);
		}

		@Override
		public long getItemId(int position) {

			// Every row gets id 0; the click listener uses position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = LayoutInflater.from(c).inflate(R.layout.task_row,
							parent, false);
					holder.title = (TextView) convertView.findViewById(R.id.title);
					holder.date = (TextView) convertView.findViewById(R.id.date);
					holder.priority = (TextView) convertView.findViewById(R.id.priority);
					holder.priorityBox=(RelativeLayout)convertView.findViewById(R.id.priority_box);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder)convertView.getTag();
				}
				holder.title.setText(parseObjects.get(position).getString("title"));
				// Prints like "Mar-05-2014 02:05 PM", with 12-hour time.
				holder.date.setText(DateFormat.format("MMM-dd-yyyy hh:mm a", parseObjects.get(position).getCreatedAt()));
				holder.priority.setText(parseObjects.get(position).getString("priority"));
				// Rows are recycled, so a status outside these three keeps whatever background the
				// reused view last had.
				if(parseObjects.get(position).getString("status").equals("Open"))
					holder.priorityBox.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_rectangle_blue));
				else if(parseObjects.get(position).getString("status").equals("Complete"))
					holder.priorityBox.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_rectangle_green));
				else if(parseObjects.get(position).getString("status").equals("Incomplete"))
					holder.priorityBox.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_rectangle_red));
				
				return convertView;

			

		}

	}
	/**
	 * Holds the four child views in the row's tag, so findViewById runs only when a row is first
	 * inflated.
	 */
	static class ViewHolder{
		TextView title;
		TextView date;
		TextView priority;
		RelativeLayout priorityBox;
		
	}

}
