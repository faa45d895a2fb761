/*
 * Lists only the messages addressed to the current user's username, newest first, each with a
 * formatted time stamp. After a fetch it sets readFlag to true on every result and saves them all
 * back. A progress bar shows while the query runs, and an error label appears when the result is
 * empty or the query fails. The menu icon, hidden for the "Manager" role, opens a dialog: one item
 * starts SendNote, and the other launches the camera. The camera's bitmap comes back through
 * onActivityResult, is stored as a PNG ParseFile, and is then referenced by a new message to
 * "Admin". onPause cancels the fetch that is still pending.
 */
package com.garmeto.weagle;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.garmeto.Utilities.CancelQuery;
import com.garmeto.weagleapp.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Messages_test extends Fragment {
	private ListView mListview;
	private ArrayList<String> receivedmessage_list;
	private ArrayList<String> sendername_list;
	private View view;
	private ArrayList<ParseObject> messageList;
	public ParseUser currentUser;
	private TextView title;

	private ProgressBar pg;

	private ImageView menu;
	/**
	 * The request code that onActivityResult checks to recognise the camera result.
	 */
	protected static final int TAKE_PICTURE = 1;
	
	// to store user messages
	ArrayList<String> subjects_array =new ArrayList<String>();
	
	/**
	 * These lists are parallel, so index i in each describes the same message; getMessages clears
	 * and refills them together.
	 */
	ArrayList<String> timeStamps = new ArrayList<String>();
	/**
	 * Holds each message's readFlag as fetched, read before the loop sets it to true, so it
	 * reflects the state before this viewing.
	 */
	ArrayList<Boolean> subjects_array_read = new ArrayList<Boolean>();
	ArrayList<String> senders = new ArrayList<String>();
	ArrayList<String> message_detail =new ArrayList<String>();
 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		receivedmessage_list = new ArrayList<String>();
		sendername_list = new ArrayList<String>();
		messageList = new ArrayList<ParseObject>();
		currentUser = ParseUser.getCurrentUser();
		view=inflater.inflate(R.layout.message_details, container, false);
//		Get Messages
		mListview = (ListView)view.findViewById(R.id.mylist);
		
		// Shown while getMessages waits for the query and hidden as soon as the callback runs.
		pg= (ProgressBar)view.findViewById(R.id.messageprogress);
		menu= (ImageView) view.findViewById(R.id.menu);
		title = (TextView)view.findViewById(R.id.title);
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "Tangerine_Bold.ttf");
		title.setTypeface(font);
//		hide the menu option for managers
		if(currentUser.getString("role").equals("Manager"))
		{
			menu.setVisibility(View.GONE);
		}
		
		menu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showDialog(getActivity());
				
			}
		});
		
		getMessages();
		return view;
	}

	protected void showDialog(final Context c) {
		
		// A new dialog is built on every menu tap. Position 0 opens SendNote and position 1 opens
		// the camera; any other position leaves the dialog open.
		final Dialog d = new Dialog(c);
		d.setContentView(R.layout.dialog);
		d.setTitle("Menu");
		ListView list = (ListView)d.findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			private Uri imageUri;

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(position==0)
				{
					d.dismiss();
					Intent i = new Intent(c,SendNote.class);
					startActivity(i);
				}else if(position==1)
				{
					d.dismiss();
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
					// Started from the fragment, not the activity, so the result is delivered to
					// this fragment's onActivityResult with TAKE_PICTURE.
					startActivityForResult(intent, TAKE_PICTURE);
					
				}
			}
		});
		d.show();
		
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data){ 
		 super.onActivityResult(reqCode, resCode, data);
		    if(reqCode == TAKE_PICTURE && resCode == Activity.RESULT_OK) { 
		        // With no output location given, the camera intent returns a small bitmap in the
		        // "data" extra, so only that thumbnail is uploaded.
		        Bitmap image = (Bitmap) data.getExtras().get("data"); 
		        ByteArrayOutputStream stream = new ByteArrayOutputStream();
		        // PNG is lossless, so the quality value of 100 has no effect on the result.
		        image.compress(Bitmap.CompressFormat.PNG, 100, stream);
		        byte[] byteArray = stream.toByteArray();

		        saveFile(byteArray);
		    }
	}
	 
	@Override
	public void onPause() {
		super.onPause();
		// query is only set once getMessages has run, so it is null until then.
		if(query!=null)
		new CancelQuery().execute(query);
	}
	
	/**
	 * Uploading takes two steps: the image file is saved first, and the message that references it
	 * is created only after that succeeds. The progress dialog is dismissed on either failure path
	 * or after the second save completes.
	 */
	private void saveFile(byte[] image) {
		final ProgressDialog progress = ProgressDialog.show(getActivity(), "", "Loading...");
		final ParseFile file  = new ParseFile("Image.png",image);
		file.saveInBackground(new SaveCallback() {
			public void done(ParseException e) {
				if (e == null) {
					Log.e("------------pic --------","---- saved in parse--------");
					ParseObject messages=new ParseObject("messages");
					messages.put("image", file);
					messages.put("readFlag",false);
					messages.put("messageType",3);
					// The sender is stored as the user's email here, while getMessages matches
					// receivers by username.
					messages.put("sender",ParseUser.getCurrentUser().getEmail());
					messages.put("receiver","Admin");
					messages.saveInBackground(new SaveCallback() {
						
						@Override
						public void done(ParseException e) {
							progress.dismiss();
							if(e==null)
							{
								Toast.makeText(getActivity(), "Message Sent", Toast.LENGTH_LONG).show();
								Log.e("--------- message sent--------","");
							}else
							{
								Log.e("--------- message send failed--------","");
								Toast.makeText(getActivity(), "Sorry, could not send the photo", Toast.LENGTH_LONG).show();
							}
							
						}
					});
					
					
				} else {
					e.printStackTrace();
					Log.e("------------pic --------","---- save failed--------");
					progress.dismiss();
					Toast.makeText(getActivity(), "Sorry, could not send the photo", Toast.LENGTH_LONG).show();
				}
			}  
		});
	}

	  /**
	   * Kept as a field so onPause can cancel the fetch that is still in progress.
	   */
	  private ParseQuery<ParseObject> query;
	  
	/* --------------------------GET MESSAGES RECEIVED BY THE CURRENT USER-----------------*/
			
		private void getMessages() {
		 	
		 	/* clear the previously stored data */
		 	
		 	subjects_array.clear();
		 	senders.clear();
	 		message_detail.clear();
	 		subjects_array_read.clear();
			timeStamps.clear();

			
			 // Reassigned on every call, so onPause always cancels the most recent fetch.
			 query =ParseQuery.getQuery("messages");
				query.whereEqualTo("receiver", currentUser.getString("username"));
				// Newest first, so row 0 shows the most recent message.
				query.orderByDescending("createdAt");
				
				pg.setVisibility(View.VISIBLE);

				query.findInBackground(new FindCallback <ParseObject>() {

					@Override
					public void done(List<ParseObject> results, ParseException e) {

						pg.setVisibility(View.GONE);

						if(e == null){
							for (int i=0; i<results.size();i++) {
								
									subjects_array.add(results.get(i).getString("subject"));
									senders.add(results.get(i).getString("sender"));
									message_detail.add(results.get(i).getString("message"));
									subjects_array_read.add(results.get(i).getBoolean("readFlag"));
									// This only changes the local object; saveAllInBackground
									// below persists it, and only when the list is not empty.
									results.get(i).put("readFlag", true);
									Calendar c = Calendar.getInstance();
									c.setTime(results.get(i).getCreatedAt());
									// Day and hour have no zero padding and minutes do; for
									// example, the 5th of March at 14:07 becomes "5-Mar-<year>
									// 2:07 PM".
									timeStamps.add(c.get(Calendar.DATE)+"-"+getMonth(c)+"-"+c.get(Calendar.YEAR)+" "+
											convertHrsToAmPm(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
									
							
							}
							
							if(!results.isEmpty())
							{
								// The adapter is given these field lists themselves, so they are
								// shared with it rather than copied. The rows show message bodies,
								// not subjects.
								mCustomList adapter = new mCustomList(message_detail, timeStamps, subjects_array_read);
								mListview.setAdapter(adapter);
								// Saves the read flags of all fetched messages in one batch, with
								// no callback.
								ParseObject.saveAllInBackground(results);
							}
									else 
								{

									// getActivity() returns null once the fragment is detached,
									// and the empty catch keeps a late callback from crashing.
									try {
										TextView text = (TextView) getActivity().findViewById(R.id.message_error);
										text.setVisibility(View.VISIBLE);
									} catch (Exception e1) {
										
										
									}



								}

						} else
						{
								try {
									TextView text = (TextView) getActivity().findViewById(R.id.message_error);
									text.setVisibility(View.VISIBLE);
								} catch (Exception e1) {
									
								}
								}

					}
				});

		 }
		 
			/**
			 * Maps Calendar's zero-based month constant to a three-letter name; it returns null
			 * only if no case matches.
			 */
			private String getMonth(Calendar createdAt) {
				String month = null;
				switch (createdAt.get(Calendar.MONTH)){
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
					month ="May";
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
					month= "Sep";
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
			 * Each int pair matches exactly one branch, so the result is never null. Traces: (0,5)
			 * gives "12:05 AM", (9,45) gives "9:45 AM", (12,30) gives "12:30 PM", and (13,7) gives
			 * "1:07 PM".
			 */
			protected String convertHrsToAmPm(int hour24, int minutes){
				String time = null;
				if (hour24 == 0 && minutes < 10) {
					time = String.valueOf(12)+":0"+String.valueOf(minutes)+" AM";
				}
				else if (hour24 == 0 && minutes >= 10){
					time = String.valueOf(12)+":"+String.valueOf(minutes)+" AM";
				}
				else if (hour24 > 12 && minutes < 10){
					time = String.valueOf(hour24-12)+":0"+String.valueOf(minutes)+" PM";
				}
				else if (hour24 < 12 && minutes >= 10){
					time = String.valueOf(hour24)+":"+String.valueOf(minutes)+" AM";
				}
				else if (hour24 < 12 && minutes < 10){
					time = String.valueOf(hour24)+":0"+String.valueOf(minutes)+" AM";
				}
				else if (hour24 > 12 && minutes >= 10){
					time = String.valueOf(hour24-12)+":"+String.valueOf(minutes)+" PM";
				}
				else if (hour24 == 12 && minutes <10){
					time = String.valueOf(12)+":0"+String.valueOf(minutes)+" PM";
				}
				else if (hour24 == 12 && minutes >= 10){
					time = String.valueOf(12)+":"+String.valueOf(minutes)+" PM";
				}
				return time;
			}
		 
		static class ViewHolder{
			TextView text;
			boolean status;
		}
		
		/**
		 * Adapter over parallel lists. The row count comes from messages, so times must be at least
		 * as long.
		 */
		public class mCustomList extends BaseAdapter  {

			
			private ArrayList<String> messages;
			private ArrayList<String> times;
			private ArrayList<Boolean> readFlags;
			// Constructor
			public mCustomList(ArrayList<String> messages, ArrayList<String> times, ArrayList<Boolean> readFlags) {

				// The lists are kept by reference, so a later clear in getMessages also empties
				// what this adapter reads.
				this.messages = messages;
				this.times = times;
				this.readFlags = readFlags;
			}

			public int getCount() {

				return messages.size();
			}

			public Object getItem(int position) {
				
				// Returns the position itself, boxed as an Integer, not the message.
				return position;
			}

			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View row;
				if (convertView == null) {
					LayoutInflater mLayoutinflater = getActivity().getLayoutInflater();
					 // There is only one row layout, so any recycled row can be reused as is.
					 row = mLayoutinflater.inflate(R.layout.message_test_row, parent,
							false);
				} else {
					row = convertView;
				}
				TextView textView_row1 = (TextView) row.findViewById(R.id.message_row);
				TextView textView_row2 = (TextView) row.findViewById(R.id.message_row2);


				/* message text and its time stamp */
				textView_row1.setText(messages.get(position));
				textView_row2.setText(times.get(position));
				
				return row;
			}
		}

}
