/*
 * Builds a notification screen from the push data in MTabActivity.extras: it parses the
 * "com.parse.Data" JSON string and takes its "badge" value as a count. A count of 1 fills the text
 * box and checks the radio button, and 2 fills it and unchecks the button. Any other value leaves
 * both as the layout sets them.
 */
package com.garmeto.weagle;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import com.garmeto.weagleapp.R;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdActivity extends Fragment {
	/**
	 * Kept across onCreateView calls, so a later view whose payload has no badge shows the last
	 * count.
	 */
	private int Increment=0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v =null;
		// With no container the fragment builds no view, and the payload is not read.
		if (container == null) {
			return null;
		}
		Bundle bd=MTabActivity.extras;
		
		if (bd!=null){
			System.out.println("Not empty.............");
			try {
				bd.getString("com.parse.Channel");
				JSONObject json_data = new JSONObject(bd.getString("com.parse.Data"));
				Iterator<?> itr = json_data.keys();
				while (itr.hasNext()) {
					String key = (String) itr.next();
					if(key.equals("badge"))
					{
						Increment = Integer.parseInt(json_data.getString(key));
					}
					Log.d("Values", "..." + key + " => " + json_data.getString(key));
				}
			} catch (JSONException | NumberFormatException e) {
			    Log.d("exception", "JSONException: " + e.getMessage());
			}
		
		}
		v=inflater.inflate(R.layout.notification_layout, container, false);
		
		EditText edit_txt = (EditText) v.findViewById(R.id.editText1);
		RadioButton rd = (RadioButton) v.findViewById(R.id.radioButton1);
		if(Increment==1){
			System.out.println(Increment);
			edit_txt.setText(Integer.toString(Increment));
			rd.setChecked(true);
		}
		else if(Increment==2)
		{
			System.out.println(Increment);
			edit_txt.setText(Integer.toString(Increment));
			rd.setChecked(false);
		}
		
		
		
		
		return v;
	}
}
