/*
 * Shows every message in the Parse "messages" class whose receiver or sender is the current user's
 * username. onCreateView sets up the lists, reads the current user and inflates the view, then
 * calls getMessages. getMessages runs the query in the background and shows a loading dialog until
 * the callback arrives. The callback swaps the results into messageList and attaches mCustomList.
 * The adapter draws the current user's own messages with the send layout and all others with the
 * received layout, and tapping a row opens Message_detail.
 */
package com.garmeto.weagle;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.garmeto.weagleapp.R;

import java.util.ArrayList;
import java.util.List;

public class Messages extends Fragment {
	private ListView mListview;
	private ArrayList<String> receivedmessage_list;
	private ArrayList<String> sendername_list;
	private View view;
	/**
	 * Replaced wholesale by the query results; the adapter reads this field on each call, so it
	 * always shows whatever list was last assigned.
	 */
	private ArrayList<ParseObject> messageList;
	public ParseUser currentUser ;


	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		receivedmessage_list = new ArrayList<String>();
		sendername_list = new ArrayList<String>();
		messageList = new ArrayList<ParseObject>();
		// This must be set before getMessages, because both queries and getItemViewType read the
		// username from it.
		currentUser = ParseUser.getCurrentUser();
		view=inflater.inflate(R.layout.message_details, container, false);
//		Get Messages
		mListview = (ListView)view.findViewById(R.id.mylist);
		getMessages();
		return view;
	}

	
	
	
	public void getMessages()
	{
		ParseQuery<ParseObject> query1=ParseQuery.getQuery("messages");
		// query1 matches messages addressed to the user and query2 matches messages the user sent;
		// ParseQuery.or returns their union as one result list.
		query1.whereEqualTo("receiver", currentUser.getString("username"));
		ParseQuery<ParseObject> query2 = ParseQuery.getQuery("messages");
		query2.whereEqualTo("sender",currentUser.getString("username"));
		List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
		queries.add(query1); 
		queries.add(query2);
		// The last two arguments make the dialog indeterminate and cancelable; the callback
		// cancels it on both success and failure.
		final ProgressDialog pg =ProgressDialog.show(getActivity(), "", "Loading...", true, true);
		ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);
		if(mainQuery!=null)
		{
			mainQuery.findInBackground(new FindCallback<ParseObject>() {


				@Override
				public void done(List<ParseObject> results, ParseException e) {
					pg.cancel();
					// The screen was left before the messages came: there is nothing to show them in.
					if (getActivity() == null)
						return;
					if(e==null)
					{
						if(results.size()>0){
						// The adapter is built only when there are results, and it reads this new
						// list through the outer field.
						messageList = (ArrayList<ParseObject>) results;
						mListview=(ListView)view.findViewById(R.id.mylist);
						mListview.setAdapter(new mCustomList());}
						else
						{
							// The error label is looked up in the activity's view hierarchy, not
							// in this fragment's inflated view.
							TextView text = (TextView) getActivity().findViewById(R.id.message_error);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						e.printStackTrace();
						Toast.makeText(getActivity(), "Sorry, some error occured", Toast.LENGTH_LONG).show();
					}
				}
			});
		}

	}

	public class mCustomList extends BaseAdapter {

		public int getCount() {

			return messageList.size();
		}

		public Object getItem(int position) {
			return messageList.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		// Sent and received rows have their own layouts, so a recycled row is only handed back to
		// a row of its own kind.
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Returns 1 when the row's sender equals the current username, so that row gets
			// custom_row_msg_send; for example, if the user is "ann" and she sent the message, the
			// result is 1, and any other sender gives 0.
			return messageList.get(position).getString("sender").equals(currentUser.get("username")) ? 1 : 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row;
			// A new row is inflated only when none is recycled; getViewTypeCount ensures any
			// convertView passed in already has the layout for this position's type.
			if (convertView == null) {
				LayoutInflater mLayoutinflater = getActivity().getLayoutInflater();
				if(getItemViewType(position) == 1){
					row = mLayoutinflater.inflate(R.layout.custom_row_msg_send, parent,
						false);}
				else
				{
						row = mLayoutinflater.inflate(R.layout.custom_row_msg, parent,
								false);	
				}
			} else {
				row = convertView;
			}

			TextView textView_row1 = (TextView) row.findViewById(R.id.textrow1);
			ParseObject po = messageList.get(position);
			// Both layouts show the text as "sender:message" in textrow1.
			textView_row1.setText(po.getString("sender")+":"+po.getString("message"));

			// The listener is set again on every bind, so a recycled row opens the message at its
			// current position.
			row.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent i = new Intent(getActivity(), Message_detail.class);
					i.putExtra("From", messageList.get(position).getString("sender"));
					i.putExtra("Message", messageList.get(position).getString("message"));
					startActivity(i);
				}
			});

			return row;
		}
	}
	
}
