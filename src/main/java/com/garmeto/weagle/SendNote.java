/*
 * Lets the signed-in user write a note and save it to the Parse messages class. The note is
 * addressed to the first entry of the user's parent list, or to Admin when there is none. Empty
 * text is refused, and a successful save clears the box and closes the screen.
 */
package com.garmeto.weagle;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.garmeto.weagleapp.R;

import java.util.List;

public class SendNote extends Activity{

	private EditText textBox; 
	private Button sendButton;
	private ProgressDialog pg;
	/**
	 * First value of the current user's parent list, or null when the list is missing or empty.
	 */
	private String myParent;
	@Override
	public void onCreate(Bundle l){
		super.onCreate(l);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.send_note);
		textBox = (EditText)findViewById(R.id.text_box);
		sendButton = (Button)findViewById(R.id.send_note);
	    // Requires a signed-in ParseUser. The if covers only the assignment, so the click listener
	    // below is always attached.
	    if(ParseUser.getCurrentUser().getList("parent")!=null && !ParseUser.getCurrentUser().getList("parent").isEmpty()) 
	    	myParent = ParseUser.getCurrentUser().getList("parent").get(0).toString();
	    	sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(textBox.getText().length() > 0){
					saveNote(textBox.getText().toString());
				}else{
					Toast.makeText(getApplicationContext(), "Please enter your note", Toast.LENGTH_LONG).show();
				}
			}
		});
		
	}
	
	
	/**
	 * Builds an unread message of type 2 from the current user's email and saves it in the
	 * background. The dialog is dismissed whatever the outcome.
	 */
	protected void saveNote(String note) {
		ParseObject message = new ParseObject("messages");
		message.put("message", note);
		message.put("readFlag", false);
		if (myParent != null) {
			message.put("receiver", myParent);
		} else {
			message.put("receiver", "Admin");
		}
		message.put("messageType", 2);
		message.put("sender", ParseUser.getCurrentUser().getEmail());
		
		pg = ProgressDialog.show(this, "", "Sending...",true, true);
		
		message.saveInBackground(new SaveCallback(){

			@Override
			public void done(ParseException e) {
				pg.dismiss();
				if(e == null){
					textBox.setText("");
					Toast.makeText(getBaseContext(), "Note Saved.", Toast.LENGTH_LONG).show();
					finish();
				}
				else{
					e.printStackTrace();
					// On failure the text stays in the box so the user can send again.
					Toast.makeText(getBaseContext(), "Sorry some error occured. Note could not be saved.", Toast.LENGTH_LONG).show();
				}
				
			}
			
		});
		
	}
}
