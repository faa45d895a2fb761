/*
 * Displays one message by reading the "From" and "Message" extras from the launching intent into
 * the sender and message text views; if the intent carries no extras, both strings stay null.
 */
package com.garmeto.weagle;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.garmeto.weagleapp.R;

public class Message_detail extends Activity{
	private String senderData;
	private String messageData;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_detail);
		
		Bundle extras = getIntent().getExtras();
		   if(extras !=null)
		   {
		       senderData = extras.getString("From");
		       messageData = extras.getString("Message");
		   }
		 
		   TextView sender = (TextView) findViewById(R.id.sender);
		   TextView message = (TextView) findViewById(R.id.message);
		   sender.setText(senderData);
		   message.setText(messageData);
	}
}
