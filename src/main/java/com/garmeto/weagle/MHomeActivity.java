/*
 * Shows the signed-in user's tracked children as a list and links to the child, add-child and
 * notification screens. onCreateView binds the name, username and child-map lists prepared by
 * Splash and inflates the layout. It attaches the adapter and row-click handler only when there
 * are names; otherwise it shows the error text. It then calls getNotifications, whose background
 * Parse query fills in the notification count and makes the count text and the weagle image open
 * the notification screen. getNotifications must run after txt_notifn and txt_weagle are found,
 * because its callback writes to both.
 */
package com.garmeto.weagle;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.garmeto.Utilities.CustomAdapter;
import com.garmeto.weagleapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MHomeActivity extends Fragment {
	private TextView title;
	private TextView errorText;
	private View view;
	private CustomAdapter adapter;
	private ListView mListview;
	private TextView txt_notifn;
	private ImageView txt_weagle;
	private ImageView img_adduser;
	private ArrayList<String> name_list;	
	private ArrayList<HashMap<String, String>> childList;
	private ArrayList<String> image_list;
	private ParseUser currentUser;
	
	public static final String USERNAME = "Username";
	public static final String TITLE = "Title";
	public static final String PHOTO = "Photo";
	ArrayList<String> username_list;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		System.out.println("home activity onCreateView");	
		
		// Cached here, but getNotifications reads ParseUser.getCurrentUser() again rather than
		// this field.
		currentUser = ParseUser.getCurrentUser();
		
		// This fragment reads Splash's shared lists, whatever Splash has filled, and rows index
		// these lists in parallel.
		name_list = Splash.name_list;
		image_list = Splash.image_list;
		username_list = Splash.username_list;
		childList = Splash.childList;
		
		// The Splash lists are bound before this check, so the fields are set even when no view is
		// returned.
		if (container == null) {
            // No containing frame, so there is no view to create.
            return null;
        }	
		
        view = inflater.inflate(R.layout.user_list, container, false);
		
		title = (TextView) view.findViewById(R.id.title);
    	// The font file must be present in the app's assets; it is loaded again each time the view
    	// is created.
    	Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "Tangerine_Bold.ttf");
    	title.setTypeface(font);
    	
    	errorText =(TextView)view.findViewById(R.id.errortext);
    	// Hidden by default; only the empty-list branch below makes it visible.
    	errorText.setVisibility(View.INVISIBLE);
    	
    	mListview = (ListView) view.findViewById(R.id.mylist);
    	// The emptiness test uses name_list, but the adapter shows childList. With no names, the
    	// ListView gets no adapter and no click handler.
    	if(!name_list.isEmpty()) {
	    	adapter = new CustomAdapter(getActivity(), childList);
	    	mListview.setAdapter(adapter);
	    	
	    	mListview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> place, View view, int position, long id) {
					// The row position indexes name_list and username_list directly. Both must be
					// at least as long as childList, which backs the adapter rows.
					String eachitem = name_list.get(position);
					String eachemail = username_list.get(position);
					System.out.println(eachitem);
					System.out.println(eachemail);
					
					Intent i = new Intent(getActivity(), ChildDetails.class);
					// ChildDetails receives the row's username under "value1" and its display name
					// under "value2".
					i.putExtra("value1", eachemail);
					i.putExtra("value2", eachitem);
					startActivity(i);
				}
			});
    	}
    	else {
    		errorText.setVisibility(View.VISIBLE);
    	}
    	
    	// Gets a click handler only once getNotifications finds at least one notification.
    	txt_weagle = (ImageView) view.findViewById(R.id.imageView2);
    	
    	txt_notifn = (TextView) view.findViewById(R.id.textView_note);
    	
    	img_adduser = (ImageView) view.findViewById(R.id.ImageView1);
    	img_adduser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(getActivity(), AddChild.class);
				startActivity(i);
			}
		});
    	
    	// Runs every time the view is created, so the count is re-queried whenever the fragment is
    	// shown again.
    	getNotifications();
       
        return view;        		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		System.out.println("home activity onResume");	
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}
	
	/**
	 * Try to find out pending notifications
	 */
	public void getNotifications() {
		// Matches Notifications rows whose "to" field equals the current user's "username"; a
		// signed-in user is required.
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Notifications");            				
		query.whereEqualTo("to", ParseUser.getCurrentUser().getString("username"));
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> lst, ParseException e) {
				// On an error or zero matches nothing changes: the count text keeps its layout
				// value and neither view becomes clickable. With 3 matches the text becomes "3".
				if(e == null) {
					if(lst.size() >0) {
						txt_notifn.setText(Integer.toString(lst.size()));
						txt_notifn.setOnClickListener(new View.OnClickListener() {			
							@Override
							public void onClick(View arg0) {
								Intent i = new Intent(getActivity(), Notification.class);
						    	startActivity(i);
							}
						});
						txt_weagle.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								Intent i = new Intent(getActivity(), Notification.class);
						    	startActivity(i);
							}
						});
					}
				}
			}
		});
	}
}
