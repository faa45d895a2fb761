/*
 * Checks that the typed text is an email address, then saves a Notifications object with the
 * current username as "from" and that address as "to". The screen closes only when the save
 * succeeds; on failure a toast asks the user to retry and the address stays in the field. The
 * invitee sees the invitation only if their username equals this address, because Notification
 * matches "to" against the username.
 */
package com.garmeto.weagle;

import android.app.Activity;
import android.os.Bundle;
import android.util.Patterns;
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

/**
 * Invites a user to be tracked: saves a Notifications row from the current username to that email.
 */
public class AddChild extends Activity {
	private EditText editText_mail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.addchild);
		editText_mail = (EditText) findViewById(R.id.editText_mail);
		Button invite = (Button) findViewById(R.id.button1);
		invite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String mail = editText_mail.getText().toString().trim();
				if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
					Toast.makeText(getApplicationContext(), "Please enter a valid email", Toast.LENGTH_SHORT).show();
					return;
				}
				ParseObject notification = new ParseObject("Notifications");
				// Expects a logged-in user, since getCurrentUser() is read without a null check.
				notification.put("from", ParseUser.getCurrentUser().getUsername());
				notification.put("to", mail);
				notification.saveInBackground(new SaveCallback() {
					public void done(ParseException e) {
						if (e == null) {
							Toast.makeText(getApplicationContext(), "Invitation sent", Toast.LENGTH_LONG).show();
							finish();
						} else {
							Toast.makeText(getApplicationContext(), "Sorry, some error occured. Please try again",
									Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});
	}
}
