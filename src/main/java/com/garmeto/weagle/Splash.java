/*
 * Startup screen that sets up Parse and then decides where the user goes. Offline, it goes
 * straight to Login. If online with a cached user, HeavyWorker fetches the users whose "parent" is
 * this user and copies them into the static lists and childList and into the local database. It
 * then opens the tab screen for the user's role and writes a UserLog row. With no cached user it
 * waits two seconds, checks again and routes to the tab screen or to Login. The static lists are
 * shared with other classes and are recreated empty on every onCreate.
 */
package com.garmeto.weagle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.Parse;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.garmeto.Db.ChildModel;
import com.garmeto.Db.DatbaseHelper;
import com.garmeto.weagleapp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Splash extends Activity {

	private ParseUser current_user;
	protected Dialog myAlertDialog;
	/**
	 * The three lists run in parallel: index i in each belongs to the same child, in query order.
	 */
	public static ArrayList<String> name_list;
	public static ArrayList<String> image_list;
	public static ArrayList<String> username_list;
	
	// All static variables
	public static final String PHOTO = "Photo";
	public static final String TITLE = "Title";
	public static final String USERNAME = "Username";
	/**
	 * One map per child: TITLE is the name, USERNAME is the username, and PHOTO also holds the
	 * username, the key of the child's photo.
	 */
	public static ArrayList<HashMap<String, String>> childList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		name_list = new ArrayList<String>();
		image_list = new ArrayList<String>();
		username_list = new ArrayList<String>();
		childList = new ArrayList<HashMap<String, String>>();

		// Parse must be initialized before getCurrentUser below can return the cached user.
		Parse.initialize(this, AACredentials.getAppKey(),AACredentials.getClientKey());
		ParseAnalytics.trackAppOpened(getIntent());
		current_user = ParseUser.getCurrentUser();

		if (isOnline()) {
			if(current_user != null){
			new HeavyWorker(getApplicationContext()).execute();
			}
			else{
				System.out.println("current_user is null");
				Handler handler = new Handler();
				// After 2000 ms the current user is read again; if one exists now, it is logged
				// and routed by role, otherwise Login opens.
				handler.postDelayed(new Runnable() {
					public void run() {
						ParseUser currentUser = ParseUser.getCurrentUser();
						if(currentUser != null){
							current_user = currentUser;
							updateUserLog();
							if(currentUser.getString("role").equals("User")){
								Intent i = new Intent(getApplicationContext(),UTabActivity.class);
								startActivity(i);
								finish();
							}else{
								System.out.println(currentUser.get("username"));
								Intent i = new Intent(getApplicationContext(),MTabActivity.class);
								startActivity(i);
								finish();
							}
						}else{
							Intent i = new Intent(getApplicationContext(),Login.class);
							startActivity(i);
							finish();
						}
					}
				}, 2000);
			}
		} else {
			// Offline, the cached user is not checked; Login always opens.
			Toast.makeText(getBaseContext(),
					"Sorry, No network connectivity", Toast.LENGTH_LONG).show();

			Intent i = new Intent(getApplicationContext(), Login.class);
			startActivity(i);
			finish();
		}
	}

	// Update UserLog
	protected void updateUserLog() {

		// Each call creates a new UserLog row, and only fields whose source is non-null are put on
		// it.
		ParseObject userLog = new ParseObject("UserLog");
		if(current_user.getUsername() != null){
			userLog.put("email", current_user.getUsername());
		}
		if(current_user.getString("name") != null){
			userLog.put("name", current_user.getString("name"));
		}
		if(current_user.getString("company") != null){
			userLog.put("company", current_user.getString("company"));
		}
		if(Build.VERSION.RELEASE != null){
			userLog.put("androidVersion", Build.VERSION.RELEASE);
		}
		// If the package name can't be found, the trace is printed and the row is saved without
		// "appVersion".
		try {
			String appName = getPackageName();
			PackageInfo packageInfo = getPackageManager().getPackageInfo(appName, 0);
			String version = packageInfo.versionName;
			userLog.put("appVersion", version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if(Build.MANUFACTURER != null && Build.MODEL != null){
			// Manufacturer and model are joined with a space, for example "Maker" and "M1" give
			// "Maker M1".
			userLog.put("phoneType", (Build.MANUFACTURER+ " " + Build.MODEL));
		}
		// The callback ignores its result; saveEventually lets Parse keep the row and save it
		// later if it can't be sent now.
		userLog.saveEventually(new SaveCallback() {
			public void done(ParseException arg0) {
			}
		});
	}

	//Delete All the saved files in SDcard
	public void deleteFolder(){
		// Only entries directly inside WeagleList are deleted; a non-empty subfolder stays,
		// because File.delete returns false for it.
		File folder = new File(Environment.getExternalStorageDirectory()+"/WeagleList");
		if (folder.isDirectory())
		{
		    String[] children = folder.list();
		    for (int i = 0; i < children.length; i++)
		    {
		        new File(folder, children[i]).delete();
		        System.out.println("delete File"+i);
		    }
		}
	}

	/**
	 * The child query is started from onPostExecute on the UI thread, and findInBackground leaves
	 * the network work to Parse.
	 */
	public class HeavyWorker extends AsyncTask<String, Context, Void> {
		private Context targetCtx;

		public HeavyWorker(Context ctx) {
			this.targetCtx = ctx;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(String... str) {
			return null;
		}

		// Loads the current user's children, stores them locally and opens the tab screen for the user's role
		@Override
		protected void onPostExecute(Void result) {
			System.out.println("on post execute.........");
			ParseQuery<ParseUser> query = ParseUser.getQuery();
			// Children are the users whose "parent" field equals the current user's username.
			query.whereEqualTo("parent", ParseUser.getCurrentUser().getString("username"));
			if (query != null) {
				query.findInBackground(new FindCallback<ParseUser>() {

					public void done(List<ParseUser> user, ParseException e) {
						if (e == null) {
							for(int i = 0; i < user.size(); i++){
								ParseUser pu = user.get(i);
								name_list.add(pu.getString("name"));
								Log.e("User-----------------------",name_list.get(i));
								username_list.add(pu.getString("username"));
								image_list.add(pu.getString("username"));
								System.out.println("this is username :" + pu.get("username"));

								//Insert the entry in the local database
								DatbaseHelper dbh = new DatbaseHelper(getApplicationContext());
								// Each child is passed to the local database with the parent's
								// username, the child's username as its mail, and the child's
								// name.
								ChildModel cm = new ChildModel();
								cm.setUserName(ParseUser.getCurrentUser().getString("username"));
								cm.setChildMail(pu.getString("username"));
								cm.setChildName(pu.getString("name"));
								dbh.updateOrInsert(cm);
							}

							// This loop runs after all appends, so the parallel lists have equal
							// lengths; two children give two maps in childList.
							for (int i = 0; i < username_list.size(); i++) {
								 
								// creating new HashMap
								HashMap<String, String> map = new HashMap<String, String>();
	 
								// adding each child node to HashMap key => value
								map.put(TITLE, name_list.get(i));
								map.put(USERNAME, username_list.get(i));
								map.put(PHOTO, image_list.get(i));
								 
								// adding HashList to ArrayList
								childList.add(map);
							}

							// Routing happens only after the lists and childList are filled, and
							// uses the same role rule as the delayed check in onCreate.
							ParseUser currentUser = ParseUser.getCurrentUser();
							if(currentUser.getString("role").equals("User")){
								finish();
								Intent i = new Intent(getApplicationContext(),UTabActivity.class);
								startActivity(i);
							}else{
								System.out.println(currentUser.get("username"));
								finish();
								Intent i = new Intent(getApplicationContext(),MTabActivity.class);
								startActivity(i);
							}

							// The UserLog row is written for current_user, the user cached when
							// onCreate ran.
							updateUserLog();

						} else {
							// Any query error sends the user to Login.
							e.printStackTrace();
							System.out.println("Error here........");
							finish();
							Intent i = new Intent(getApplicationContext(),Login.class);
							startActivity(i);
						}

					}
				});
			}
		}
	}

	/**
	 * "No" dismisses the dialog and starts Splash again, repeating the whole startup path; "Yes"
	 * only finishes this activity.
	 */
	private void showQuitAlert() {

		// create an Alert Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Quit");
		builder.setMessage("Are you sure you want to quit ?");
		builder.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						myAlertDialog.dismiss();
						Intent i = new Intent(getApplicationContext(), Splash.class);
						startActivity(i);
					}
				});

		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		// create alert dialog
		myAlertDialog = builder.create();

		// show the alert dialog
		myAlertDialog.show();

	}

	/**
	 * No active network gives null and so false; a network that is still connecting already counts
	 * as online.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
}
