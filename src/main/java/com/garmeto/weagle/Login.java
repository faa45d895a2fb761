/*
 * Checks that both fields are filled, then logs in with Parse in the background behind a progress
 * dialog; on success it closes itself and starts Splash. A failed login shows Parse's error
 * message and leaves the fields as typed. The second button opens Register on top of this screen.
 */
package com.garmeto.weagle;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.garmeto.weagleapp.R;

/**
 * Logs a user in and hands back to Splash, which loads the tracked users and routes by role.
 */
public class Login extends Activity {
	private EditText editText_username;
	private EditText editText_password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		editText_username = (EditText) findViewById(R.id.editText_username);
		editText_password = (EditText) findViewById(R.id.editText_password);

		Button login = (Button) findViewById(R.id.button1);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String username = editText_username.getText().toString();
				String password = editText_password.getText().toString();
				// Fields are not trimmed, so one holding only spaces passes this check and is sent
				// to Parse.
				if (username.equals("") || password.equals("")) {
					Toast.makeText(getApplicationContext(), "Please enter your email and password",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// The dialog is indeterminate and the user can cancel it; cancelling it does not
				// stop the login, whose callback still runs.
				final ProgressDialog pg = ProgressDialog.show(Login.this, "", "Loading...", true, true);
				ParseUser.logInInBackground(username, password, new LogInCallback() {
					public void done(ParseUser user, ParseException e) {
						// Closed before the branch so it goes away on success and failure alike.
						pg.cancel();
						if (user != null) {
							// Finishing before starting Splash takes this screen off the back
							// stack, so Back does not return to it.
							finish();
							Intent i = new Intent(getApplicationContext(), Splash.class);
							startActivity(i);
						} else {
							Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});

		Button register = (Button) findViewById(R.id.button2);
		register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), Register.class);
				startActivity(i);
			}
		});
	}
}
