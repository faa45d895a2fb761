/*
 * Lets the signed-in user set a new password. onCreate wires the views, and the change button's
 * handler runs validate on the two entries. If they pass, it sets the password on the current
 * ParseUser and saves it in the background behind a progress dialog; the save callback closes the
 * screen only when it reports no error. A support line shows the email address as a blue, tappable
 * link that opens an email chooser, and an icon opens an About dialog.
 */
package com.garmeto.weagle;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.garmeto.weagleapp.R;

public class ChangePassword extends Activity {
	private EditText password_box;
	private EditText repeat_password;
	private ImageView about;
	private Button change_button;
	private TextView supportText;
	/**
	 * The text must contain EMAIL_ID, because makeLinkClickable finds the link range by searching
	 * for it; here the address begins at index 46 and runs to the end of the text.
	 */
	private String support= "For any support related queries, please email help@app-support.example";
	private final static String EMAIL_ID="help@app-support.example";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.change_password);
		password_box=(EditText) findViewById(R.id.new_password);
        repeat_password=(EditText)findViewById(R.id.repeatpassword);
		change_button=(Button)findViewById(R.id.change);
		about=(ImageView) findViewById(R.id.about);
		supportText=(TextView)findViewById(R.id.support);
		// This plain text is at once replaced by the spanned copy that makeLinkClickable sets on
		// the same view.
		supportText.setText(support);
		makeLinkClickable(support,supportText);
		about.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				
				Dialog d = new Dialog(ChangePassword.this);
				d.setTitle("About");
				d.setContentView(R.layout.about);
				d.show();
						
			}
		
		});
		change_button.setOnClickListener(new OnClickListener(){
			// Kept in a listener field so the save callback, which runs later, can dismiss the
			// same dialog.
			private ProgressDialog pg;

			@Override
			public void onClick(View v) {
				if(validate()){
				String password=password_box.getText().toString();
				// setPassword only changes the local user object; the server sees the new password
				// only once saveInBackground succeeds.
				ParseUser.getCurrentUser().setPassword(password);
				// The last two arguments make the dialog indeterminate and cancelable, so the user
				// can dismiss it before the save ends; the callback still runs afterwards.
				pg=ProgressDialog.show(ChangePassword.this, "", "Loading...", true, true);
				ParseUser.getCurrentUser().saveInBackground(new SaveCallback(){

					@Override
					public void done(ParseException e) {
						// Dismissed before branching, so the dialog closes on both success and
						// failure.
						pg.dismiss();
						if(e==null){
							Toast.makeText(getBaseContext(), "Password Changed", Toast.LENGTH_LONG)
						     .show();
							// The screen closes only on success; on failure the entered text stays
							// so the user can retry.
							finish();
						}
						else{
							Toast.makeText(getBaseContext(), "Sorry, some error occured. Password not changed", Toast.LENGTH_LONG)
						     .show();
						}
						
					}
					
				});
				
				}
				
				
			}
		});

	}
	  /**
	   * Fails and shows the toast when either field is empty or the two differ, e.g. "abc" and
	   * "abd" fail while "abc" twice passes; no length or strength rule is applied.
	   */
	  protected boolean validate() {
			boolean f=true;
			String new_password=password_box.getText().toString();
			String repeat_pass=repeat_password.getText().toString();
			
			if(new_password.isEmpty() || repeat_pass.isEmpty() ||!new_password.equals(repeat_pass)){
				Toast.makeText(getBaseContext(), "Sorry, passwords do not match", Toast.LENGTH_LONG)
				.show();
				f=false;
			}
				return f;
		}
	    
	    protected void makeLinkClickable(String aboutText, TextView textView) {
			SpannableString span = new SpannableString(aboutText);
			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(View textView) {
					// ACTION_SENDTO with a mailto URI offers only apps that handle email
					// addresses, with the subject prefilled.
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri
							.fromParts("mailto", EMAIL_ID, null));
					emailIntent.putExtra(Intent.EXTRA_SUBJECT,
							"Weagle Support");
					startActivity(Intent.createChooser(emailIntent,
							"Send Email"));

				}

			};
			// If EMAIL_ID were absent, indexOf would return -1 and setSpan would throw;
			// EXCLUSIVE_EXCLUSIVE keeps text typed at either edge outside the span.
			span.setSpan(clickableSpan, aboutText.indexOf(EMAIL_ID),
					aboutText.indexOf(EMAIL_ID) + EMAIL_ID.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new ForegroundColorSpan(Color.BLUE), aboutText
					.indexOf(EMAIL_ID), aboutText.indexOf(EMAIL_ID)
					+ EMAIL_ID.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			textView.setText(span);
			// Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		}

}
