/*
 * Lets the signed-in user choose how their location is updated and how often, then saves both
 * choices to their Parse user record. onCreate checks the radio button and selects the spinner
 * entry that match the values stored on the user. The save button puts both choices on the user
 * and saves in the background. On success it broadcasts an update action and opens the tab screen
 * for the user's role. A receiver for that same action is registered in onStart and unregistered
 * in onStop.
 */
package com.garmeto.weagle;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.garmeto.weagleapp.R;

public class Settings extends Activity {
	private RadioGroup radio_Group;
	private RadioButton radioButton;
	private RadioButton radioButton_gps;
	private RadioButton radioButton_network;
	private RadioButton radioButton_chk;
	private Button btnDisplay;
	protected ProgressDialog progressDialog;
	private ParseUser currentUser;
	private Spinner updateSpinner;
	/**
	 * A new instance is created in each onStart and unregistered in onStop, so every registration
	 * is paired with one removal.
	 */
	private BootReciever receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings);
		
		currentUser = ParseUser.getCurrentUser();
		radio_Group = (RadioGroup) findViewById(R.id.radioGroup);
		updateSpinner = (Spinner) findViewById(R.id.Spinner_time);
		radioButton_gps	= (RadioButton) findViewById(R.id.radioGps);
		radioButton_network	= (RadioButton) findViewById(R.id.radioNet);
		radioButton_chk	= (RadioButton) findViewById(R.id.radioChk);
		
		// The stored value must equal a button's label exactly, because saving stores the checked
		// button's text, for example "GPS".
		if(currentUser.getString("locUpdatePref") != null){
			if(currentUser.getString("locUpdatePref").equals("GPS")){
				radioButton_gps.setChecked(true);
			}
			else if(currentUser.getString("locUpdatePref").equals("Network Triangulation")){
				radioButton_network.setChecked(true);
			}
			else if(currentUser.getString("locUpdatePref").equals("Checkin Only")){
				radioButton_chk.setChecked(true);
			}
			System.out.println(currentUser.getString("locUpdatePref"));
		}
		
		addListenerOnButton();
		
		
		// The intervals are kept as strings because the user field is stored and read as a String,
		// and getPosition needs an exact string match.
		String[] type = { "15","30","45","60" };
		
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, type);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		updateSpinner.setAdapter(spinnerArrayAdapter);
		
		// With no stored interval, "30" is selected, which is position 1 in the list above.
		if(currentUser.getString("locUpdateInterval") == null){
			updateSpinner.setSelection(spinnerArrayAdapter.getPosition("30"));
		}else{
			updateSpinner.setSelection(spinnerArrayAdapter.getPosition(currentUser.getString("locUpdateInterval")));
		}
		
		// Both handlers are empty; the chosen interval is read only when saving, through
		// getSelectedItem.
		updateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * Wires the save button: it shows a progress dialog, checks that a mode is chosen, writes both
	 * settings and reacts to the save result.
	 */
	public void addListenerOnButton() {
		 
		btnDisplay = (Button) findViewById(R.id.button_save);
		btnDisplay.setOnClickListener(new View.OnClickListener() {
 
			@Override
			public void onClick(View v) {
				
				// A new dialog is made on every click and kept in a field so the save callback can
				// cancel it.
				progressDialog = new ProgressDialog(Settings.this);
				
				progressDialog.setCancelable(true);
				progressDialog.setMessage("Saving data...");
				progressDialog.setTitle("Please wait");
				progressDialog.setIndeterminate(true);
				progressDialog.show();

				// get selected radio button from radioGroup
				int selectedId = radio_Group.getCheckedRadioButtonId();

				// find the radiobutton by returned id
				radioButton = (RadioButton) findViewById(selectedId);
				// No mode is checked when none is stored yet, or one the buttons don't name.
				if (radioButton == null) {
					progressDialog.cancel();
					Toast.makeText(Settings.this, "Please choose how your location is updated", Toast.LENGTH_SHORT).show();
					return;
				}

				ParseUser user = ParseUser.getCurrentUser();
				user.put("locUpdatePref", radioButton.getText().toString());
				// The adapter holds only Strings, so the selected item is the interval text, such
				// as "45".
				user.put("locUpdateInterval", (String)updateSpinner.getSelectedItem());
				user.saveInBackground(new SaveCallback() {
					public void done(ParseException e) {
						if (e == null) {
							progressDialog.cancel();
							
							// "Checkin Only" broadcasts the action with extra "value" set to
							// "off"; the other two modes broadcast it with no extra.
							if(radioButton.getText().toString().equals("Checkin Only")){
								Intent intent = new Intent("com.garmeto.gmap.UPDATE_RECEIEVER");
								intent.putExtra("value", "off");
								sendBroadcast(intent);
							}
							else{
								Intent intent = new Intent("com.garmeto.gmap.UPDATE_RECEIEVER");
								sendBroadcast(intent);
							}

							Toast.makeText(Settings.this, "You have saved your settings",Toast.LENGTH_SHORT).show();

							// A role of exactly "User" leads to UTabActivity; any other role leads
							// to MTabActivity.
							if(ParseUser.getCurrentUser().getString("role").equals("User")){
								finish();
								Intent i = new Intent(getApplicationContext(),UTabActivity.class);
								startActivity(i);
							}else{
								finish();
								Intent i = new Intent(getApplicationContext(),MTabActivity.class);
								startActivity(i);
							}

						} else {
							// On failure the user stays on this screen, so they can press save
							// again.
							progressDialog.cancel();
							Toast.makeText(Settings.this,"Error...Try again later....", Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}

					}
				});
			}

		});

	}

	@Override
	protected void onStart() {
		super.onStart();
		receiver = new BootReciever();
        // The filter uses the same action string as the broadcasts sent after a successful save.
        IntentFilter intentFilter = new IntentFilter("com.garmeto.gmap.UPDATE_RECEIEVER");
		registerReceiver(receiver, intentFilter);
		System.out.println("splash reciever registered....");
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(receiver);
	}
}
