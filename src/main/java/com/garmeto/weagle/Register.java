/*
 * Collects sign-up details and an optional profile photo, then creates an account on the Parse
 * backend. A photo from the camera or gallery goes into userImage and is also written as a small
 * PNG to external storage for the preview. Pressing register checks the fields in order and starts
 * AsyncSave. AsyncSave uploads the photo if there is one, then calls getSystemParams, which loads
 * the SystemParams key/value rows into params. Only then do regWithPhoto or regWithoutPhoto sign
 * the user up, register the device installation and, on success, show a dialog that leads to
 * Splash. Form text is copied into member fields on click and read later by those callbacks.
 */
package com.garmeto.weagle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;
import com.garmeto.weagleapp.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Register extends Activity{

private EditText editText_username, editText_password, editText_department;
private AlertDialog myAlertDialog;

private EditText editText_phone;
private String phone;
private Spinner spintype;
/**
 * sdRoot plus dir name the folder where SavePhotoTask writes its file; dir starts and ends with a
 * slash, so dir plus a file name forms a path under sdRoot.
 */
private File sdRoot;
private ImageView takepicture;
private String dir;
/**
 * Holds the path of the last picked gallery file, then is overwritten by SavePhotoTask with the
 * path of the saved PNG; the sign-up methods never read it.
 */
private String photoPath;

private EditText editText_firstname, editText_lastname,edit_text_company;
private String username, password, email, firstname, lastname, company;
private String department;
/**
 * Label the spinner last reported, "User" or "Manager"; it is stored as the role field on sign-up.
 */
protected String type_string;

/**
 * Filled by getSystemParams from SystemParams rows, mapping the key column to the value column,
 * before either sign-up method reads UserLimit from it.
 */
final HashMap<String, String> params = new HashMap<String, String>();

/**
 * Photo to upload, set by onActivityResult; it stays null until one is picked, and null here makes
 * AsyncSave register without a photo.
 */
private Bitmap userImage = null;

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.register);
	
	// Photos go under the external storage root, so SavePhotoTask needs it mounted and writable.
	sdRoot = Environment.getExternalStorageDirectory();
	dir = "/Pictures/WeagleProject/";
	
	editText_username = (EditText)findViewById(R.id.editText_username);
	editText_password = (EditText)findViewById(R.id.editText_password);
	editText_firstname = (EditText)findViewById(R.id.editText_firstName);
	editText_lastname = (EditText)findViewById(R.id.editText_lastName);
	editText_department = (EditText)findViewById(R.id.editText_department);
	editText_phone = (EditText)findViewById(R.id.editText_phone);
	edit_text_company = (EditText)findViewById(R.id.company);
	
	takepicture = (ImageView) findViewById(R.id.pic);
	
	spintype = (Spinner) findViewById(R.id.spinner_type);
	String[] type = { "User", "Manager" };
	
	// The spinner's two labels come straight from this array, and the listener copies the selected
	// label into type_string.
	ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, type);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spintype.setAdapter(spinnerArrayAdapter);
		spintype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) 
			{
				type_string = (String) spintype.getSelectedItem();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) 
			{
			}
	
		});


}

/**
 * Click handler that opens a small dialog offering camera or gallery. Each button dismisses the
 * dialog first, then launches an activity whose request code tells onActivityResult which branch
 * to run.
 */
public void onclickPhoto(View v) {
	final Dialog d = new Dialog(this);
	d.setContentView(R.layout.dialogue_layout);				
	d.setTitle("Add Photo");
	d.show();
	
	Button camera_btn = (Button)d.findViewById(R.id.button_camera);
	camera_btn.setOnClickListener(new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			d.dismiss();
	        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        // Request code 0 is a camera capture with no output URI, so the result carries only a
	        // small bitmap in its extras.
	        startActivityForResult(intent, 0);
		}
		
	});
	Button gallery_btn = (Button)d.findViewById(R.id.button_gallery);
	gallery_btn.setOnClickListener(new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			d.dismiss();
			  Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
              // Request code 1 picks from the media store, and the answer is a content URI in
              // data.
              startActivityForResult(pickPhoto , 1);
		}
		
	});
}


/**
 * Turns a camera or gallery result into userImage and starts SavePhotoTask; a cancelled result or
 * any other request code leaves userImage unchanged.
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) 
{

	super.onActivityResult(requestCode, resultCode, data);
	
	
	 if (requestCode == 0 && resultCode == RESULT_OK) 
	 {
         if (data != null) 
         { 
             try 
             {
            	 Log.e("camera photo", "-------------------------------");
                 //This logic works only when data is not null i.e. user clicked on the camera button
                 //This code opens up the captured photo in the image view
          
                 userImage =  (Bitmap) data.getExtras().get("data");
                 // The camera branch does not set the image view itself; SavePhotoTask shows the
                 // saved file when it finishes. Any failure, such as missing extras, is only
                 // printed.
                 new SavePhotoTask().execute(userImage);
                 
             }
             catch(Exception e)
             {
            	 e.printStackTrace();
             }
           }             
    }
	 
	 else if (requestCode == 1 && resultCode == RESULT_OK && data != null) 
	 {
		 try
		 {
			 Log.e("photo from gallery", "-------------------------------");
             //This logic opens up when the data is not null i.e. user chooses image from gallery
             
             Uri selectedImage = data.getData();
             String[] filePathColumn = { MediaStore.Images.Media.DATA };
 
             // Looks up the file path behind the picked URI through the DATA column, taking the
             // first row as the picked image.
             Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
             
             cursor.moveToFirst();
 
             int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
             String picturePath = cursor.getString(columnIndex);
             cursor.close();
 
             System.out.println(picturePath);
             // A null path and a file that cannot be opened both end with the same toast and leave
             // userImage as it was.
             if (picturePath == null)
             {
            	 // No local file behind the picked photo (one kept online, say)
            	 Toast.makeText(getBaseContext(), "Sorry, Could not load file. Please select another image", Toast.LENGTH_LONG).show();
            	 return;
             }
 
             File destination = new File(picturePath);
             ExifInterface exif = null;
         	try {
         		exif = new ExifInterface(picturePath);
        	 	} 
         	catch (IOException e1) 
         	{
        	 	e1.printStackTrace();
         	}
            // If ExifInterface fails to read the file, orientation stays null and the rotation
            // step below is skipped.
            String exifOrientation = exif == null ? null : exif.getAttribute(ExifInterface.TAG_ORIENTATION);
 	 		System.out.println(exifOrientation);
 	 		FileInputStream in = null;
 	 		try 
 	 		{
 	 			in = new FileInputStream(destination);
 	 		} 
		 	catch (FileNotFoundException e1) 
			{
				e1.printStackTrace();
			}
		 	if (in == null)
		 	{
		 		// The file is gone or cannot be read
		 		Toast.makeText(getBaseContext(), "Sorry, Could not load file. Please select another image", Toast.LENGTH_LONG).show();
		 		return;
		 	}
		 
	         BitmapFactory.Options options = new BitmapFactory.Options();
	         
	         // Decodes every fourth pixel in each direction, so a 4000x3000 photo becomes 1000x750
	         // and uses about a sixteenth of the memory.
	         options.inSampleSize = 4;
	         
	         userImage = BitmapFactory.decodeStream(in,null,options);
	         try
	         {
	        	 in.close();
	         }
	         catch (IOException e1)
	         {
	        	 e1.printStackTrace();
	         }
	         // EXIF orientations 6, 3 and 8 map to 90, 180 and 270 degrees; any other value,
	         // including 1, keeps the bitmap as decoded.
	         if(exifOrientation != null && !exifOrientation.equals(""))
	         {
	        	 if(Integer.parseInt(exifOrientation) == 6)
	        		 userImage = rotate(userImage,90);
	        	 else if(Integer.parseInt(exifOrientation) == 3)
	        		 userImage = rotate(userImage,180);
	        	 else if(Integer.parseInt(exifOrientation) == 8)
	        		 userImage = rotate(userImage,270);
	         }
	         takepicture.setImageBitmap(userImage);
	         photoPath= picturePath;
	         // SavePhotoTask replaces only its own array slot with a scaled copy, so userImage
	         // keeps the full-size bitmap for upload.
	         new SavePhotoTask().execute(userImage);
	         Log.e("PhotoPath", photoPath);
           
		 }
		 catch(OutOfMemoryError e)
		 {
			 // Running out of memory while decoding or rotating is caught and printed. userImage
			 // then holds its previous value if decoding failed, or the unrotated bitmap if
			 // rotation failed.
			 e.printStackTrace();
		 }
     }
	 
}

	/**
	 * Reads every field, checks them in order and stops at the first empty or malformed one with a
	 * toast. It starts AsyncSave only when all checks pass. email is read from the username box,
	 * so both email checks test the same text.
	 */
	public void onclickRegister(View v)
	{
		username = editText_username.getText().toString();
		password = editText_password.getText().toString();
		email = editText_username.getText().toString();
		firstname = editText_firstname.getText().toString();
		lastname = editText_lastname.getText().toString();
		company =  edit_text_company.getText().toString();
		department = editText_department.getText().toString();
		
		phone = editText_phone.getText().toString();
		if (username.equals("") || !emailValidator(username)) 
		{
		      Toast.makeText(getApplicationContext(),
		          "Please enter a valid email", Toast.LENGTH_SHORT).show();
		      return;
		}	
		 if (password.equals("")) 
		{
		      Toast.makeText(getApplicationContext(),
		          "Please enter a valid password", Toast.LENGTH_SHORT).show();
		      return;
		} 
		else if (email.equals("") || !emailValidator(email)) 
		{
		      Toast.makeText(getApplicationContext(),
		          "Please enter a valid email", Toast.LENGTH_SHORT).show();
		      return;
		}    	
		else if (firstname.equals("")) 
		{
		      Toast.makeText(getApplicationContext(),
		          "Please enter a valid first name", Toast.LENGTH_SHORT).show();
		      return;
		} 
		else if (lastname.equals("")) 
		{
		      Toast.makeText(getApplicationContext(),
		          "Please enter a valid last name", Toast.LENGTH_SHORT).show();
		      return;
		} 
		else if (company.equals("")) 
		{
		      Toast.makeText(getApplicationContext(),
		          "Please enter a valid company name", Toast.LENGTH_SHORT).show();
		      return;
		} 
		else if (department.equals("")) 
		{
		      Toast.makeText(getApplicationContext(),
		          "Please enter a valid department name", Toast.LENGTH_SHORT).show();
		      return;
		} 
		else if (phone.equals("")) 
		{
		      Toast.makeText(getApplicationContext(),
		          "Please enter a valid phone number", Toast.LENGTH_SHORT).show();
		      return;
		} 
		else
		{
			// The fields stay in member variables because the sign-up callbacks read them later.
			new AsyncSave().execute();
		}
	}
	
	
	   /**
	    * Rotates about the bitmap centre and returns a new bitmap, recycling the input when a copy
	    * was made, so callers must drop their reference to b. A 640x480 bitmap turned 90 degrees
	    * comes back 480x640. A rotation of zero degrees or a null bitmap returns b as it is.
	    */
	   public static Bitmap rotate(Bitmap b, int degrees) {
	        if (degrees != 0 && b != null) {
	            Matrix m = new Matrix();
	            m.setRotate(degrees, (float) b.getWidth() / 2,
	                    (float) b.getHeight() / 2);
	            try {
	                Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
	                        b.getHeight(), m, true);
	                if (b != b2) {
	                    b.recycle();
	                    b = b2;
	                }
	            } catch (OutOfMemoryError ex) {
	                // Out-of-memory is passed on to the caller; onActivityResult catches it.
	                throw ex;
	            }
	        }
	        return b;
	    }
	
	/**
	 * Shows a result dialog whose OK button closes this screen and opens Splash. It is reached
	 * only after a sign-up and an installation save have both succeeded.
	 */
	private void showMessage(String msg){
		  AlertDialog alert = new AlertDialog.Builder(this).create();
		  alert.setTitle("Register");
		  alert.setMessage(msg);
		  alert.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
				Intent i = new Intent(getApplicationContext(), Splash.class);
				startActivity(i);
			}
		  });
		  alert.show();
	}
	
	
	 
	/**
	 * Does its real work in onPostExecute on the UI thread, because doInBackground does nothing.
	 * That work compresses userImage to PNG, uploads it as a ParseFile, then hands over to
	 * getSystemParams.
	 */
	class AsyncSave extends AsyncTask{

		private ProgressDialog pg;
		/**
		 * Stays null when there is no photo or when compression throws, and null selects the
		 * no-photo path.
		 */
		byte[] byteArray = null;
		@Override
		protected void onPreExecute() {
			pg = ProgressDialog.show(Register.this, "", "Saving...");
		}
		@Override
		protected Object doInBackground(Object... params) {
			Log.e("AsyncSave", "doInBackground");
			return null;
		}
		@Override
		protected void onPostExecute(Object args) {
			Log.e("AsyncSave", "post execute");
			try 
			{
		 		if(userImage != null)
		 		{
	            	ByteArrayOutputStream streams = new ByteArrayOutputStream();
	            	userImage.compress(Bitmap.CompressFormat.PNG, 100, streams);
	            	
					byteArray = streams.toByteArray();
	        	}
			}
			catch (Exception e) {
			}
			
			
			if(byteArray != null)
			{
				final ParseFile file = new ParseFile("myPicture.png", byteArray);
				file.saveInBackground(new SaveCallback() 
				{
					
					@Override
					public void done(ParseException e) 
					{
						pg.cancel();
						if(e == null)
						{
							Log.e("Photo -------------", "Saved in parse -----------");
							// The saving dialog is cancelled before getSystemParams opens its own
							// loading dialog. An upload error instead ends with a toast, and the
							// filled form stays so register can be pressed again.
							getSystemParams(byteArray, file);
						}
						else
						{
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), "Sorry, some error occured. Please try again", Toast.LENGTH_LONG).show();
						}
					}
				});
			}
			else
			{
				// With no photo, a null file goes straight to getSystemParams, which then chooses
				// regWithoutPhoto.
				pg.cancel();
				getSystemParams(byteArray, null);
			}
		}
	}
	
	public boolean emailValidator(String email) 
	{
	   Pattern pattern;
	   Matcher matcher;
	   final String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	   pattern = Pattern.compile(EMAIL_PATTERN);
	   matcher = pattern.matcher(email);
	   return matcher.matches();
	 }
	
	   /**
	    * Loads every SystemParams row into params, then picks the sign-up method by whether photo
	    * is null; file is passed on only in the photo case.
	    */
	   public void getSystemParams(final byte[] photo, final ParseFile file){
			
			final ProgressDialog pg = ProgressDialog.show(Register.this, "", "Loading...", true, true);
			ParseQuery<ParseObject> sysParams = new ParseQuery<ParseObject>("SystemParams");
			sysParams.findInBackground(  
				new FindCallback<ParseObject>(){
					public void done(List<ParseObject> objects, ParseException exception) {
						if (exception == null) {
							pg.cancel();
							// An empty result has already closed the dialog and is only logged, so
							// no sign-up happens and the user stays on the form.
							if (!objects.isEmpty()) {
								for (int i = 0; i < objects.size(); i++) {
									// If a key repeats, the later row's value wins.
									params.put(objects.get(i).getString("key"), objects.get(i).getString("value") );
								}
								
								if(photo == null)
								{
									regWithoutPhoto();
								}
								else
								{
									regWithPhoto(file);
								}
									
							}else{
								Log.e("---------sys params-----", "----empty----");
							}
					    }else{
					    	
					    	pg.cancel();
					    	Toast.makeText(getApplicationContext(), "Sorry, some error occured. Please try again", Toast.LENGTH_LONG).show();
					    	Log.e("-----system params------", exception.getMessage());
					    }
					}
				});
		}
	   
	   /**
	    * Saves the image in SD card
	    */
	   class SavePhotoTask extends AsyncTask<Bitmap, String, String> 
		    {
		    	/**
		    	 * Every save reuses this name, so each photo replaces the previous file.
		    	 */
		    	String fileName = "myPicture.png";
		        @Override
		        protected void onPreExecute() {
		            Toast.makeText(getBaseContext(), "Saving picture...",Toast.LENGTH_SHORT).show();
		        }
		     
		        @Override
		        protected String doInBackground(Bitmap... bitmaps) 
		        {
		            ByteArrayOutputStream stream= new ByteArrayOutputStream();
		            // Scales to 80x80 whatever the aspect ratio, so a 1000x750 image becomes a
		            // distorted square thumbnail.
		            bitmaps[0] = Bitmap.createScaledBitmap(bitmaps[0], 80, 80, false);
		            bitmaps[0].compress(Bitmap.CompressFormat.PNG, 100, stream);            
		            byte[] byteArray= stream.toByteArray();
		            File mkDir = new File(sdRoot,dir);
		            mkDir.mkdirs();
		     
		            File photo = new File(sdRoot,dir+fileName);
		            if (photo.exists()) {
		                photo.delete();
		            }
		            try {
		            	// photoPath is set before the write, so it names the target even if
		            	// writing fails, and that path is returned and shown either way.
		            	photoPath = photo.getPath();
		            	FileOutputStream fos = new FileOutputStream(photoPath);
		                fos.write(byteArray);
		                fos.flush();
		                fos.close();
		                Log.e("Picture", "Saved");
		            }
		            catch(IOException e)
		            {
		            	Log.e("Register", "Exception in saving picutre", e);
		            }
		     
		            return photoPath;
		        }
		        
		        @Override
		        protected void onPostExecute(String args)
		        {
		        	// Runs on the UI thread and loads the thumbnail from disk, not from the
		        	// in-memory bitmap.
		        	File file = new File(args);
		        	((ImageView)findViewById(R.id.pic)).setImageURI(Uri.fromFile(file));
		        }
		    }
	
	   
	   /**
	    * Signs up with the form fields, the uploaded photo and UserLimit from params. It then adds
	    * the email and the map_channel channel to this device's installation. The thank-you dialog
	    * appears only if both saves succeed.
	    */
	   protected void regWithPhoto(final ParseFile file) {
		final ProgressDialog pg = ProgressDialog.show(Register.this, "", "Saving...", true, true);
		ParseUser user = new ParseUser();
		user.setUsername(username);
		user.setPassword(password);
		user.setEmail(username);
		// First and last name are joined with no space, so Ann and Lee become AnnLee.
		user.put("name", firstname+ lastname );
		
		
		user.put("department", department);
		user.put("company", company); 	// company name
		
		user.put("phone", phone);
		user.put("role", type_string);
		
		user.put("photo", file);
		user.put("locUpdatePref", "Checkin Only");
		
		// params must hold UserLimit as a decimal integer string; a missing or non-numeric value
		// makes Integer.valueOf throw before sign-up starts.
		user.put("userLimit", Integer.valueOf(params.get("UserLimit")));
		user.signUpInBackground(new SignUpCallback() {
		   public void done(ParseException e) 
		   {
			     if (e == null) 
			    {
			    	Log.e("Signup ------------", "Success ------------------");
			    	
			    	ParseInstallation p = ParseInstallation.getCurrentInstallation();
	          		// add appends to the installation's Email array, so each sign-up on the same
	          		// device adds another entry.
	          		p.add("Email", editText_username.getText().toString());
	          		p.add("channels", "map_channel"); 
	       	  
	          		p.saveInBackground(new SaveCallback(){
	          			public void done(ParseException e){
	          				if(e == null){
	          					if(pg.isShowing())
	          						pg.cancel();
	          					showMessage("Thank you for registering.");
	          				}
	          				else
	          				{
	          					if(pg.isShowing())
	          						pg.cancel();
	          					Toast.makeText(getApplicationContext(), "Sorry, some error occured. Please try again", Toast.LENGTH_LONG).show();
	          				}
	          				
	          			}
	          		});
			    	
			     } 
			     else
			     {
			    	 e.printStackTrace();
			    	 if(pg.isShowing())
			    		 pg.cancel();
			    	 // USERNAME_TAKEN gets its own message, and every other error gets the generic
			    	 // one.
			    	 if(e.getCode() == ParseException.USERNAME_TAKEN)
			    	 {
			    		 Toast.makeText(getApplicationContext(), "Sorry username "+username+" already exist." , Toast.LENGTH_LONG).show();
			    	 }
			    	 else
			    	 {
           				Toast.makeText(getApplicationContext(), "Sorry, some error occured. Please try again", Toast.LENGTH_LONG).show();
			    	 }
			     }
		    }
		});
}

	/**
	 * Performs the same sign-up as regWithPhoto without the photo field; the installation gets
	 * only the email, and no channel is added.
	 */
	public void regWithoutPhoto(){
		final ProgressDialog pg = ProgressDialog.show(Register.this, "", "Saving...", true, true);
		ParseUser user = new ParseUser();
		user.setUsername(username);
		user.setPassword(password);
		user.setEmail(username);
		user.put("name", firstname+ lastname );
		user.put("company", company);
		user.put("department", department);
		user.put("phone", phone);
		user.put("role", type_string);
		user.put("locUpdatePref", "Checkin Only");
		
		user.put("userLimit", Integer.valueOf(params.get("UserLimit")));
		user.signUpInBackground(new SignUpCallback() {
		  public void done(ParseException e) 
		  {
		     if (e == null) 
		    {
		    	 Log.e("Signup ------------", "Success ------------------");
		    	 ParseInstallation p = ParseInstallation.getCurrentInstallation();
		    	 Log.e("------------ installation--------", p.getInstallationId());
          		 p.add("Email", editText_username.getText().toString());
         	 
          		 p.saveInBackground(new SaveCallback(){
          			public void done(ParseException e){
          				if(e == null)
          				{
          					pg.cancel();
          					showMessage("Thank you for registering.");
          				}
          				else
          				{
          					e.printStackTrace();
          					pg.cancel();
          					Toast.makeText(getApplicationContext(), "Sorry, some error occured. Please try again", Toast.LENGTH_LONG).show();
          					Log.e("-------installation save-----", "----fail-----");
          				}
          				
          			}
          		});
          		
		      } 
		      else
		      {
		    	 Log.e("-------signup-----", "----fail-----");
		    	 e.printStackTrace();
		    	 pg.cancel();
		    	 if(e.getCode() == ParseException.USERNAME_TAKEN)
		    	 {
		    		 Toast.makeText(getApplicationContext(), "Sorry username "+username+" already exist." , Toast.LENGTH_LONG).show();
		    	 }
		    	 else
		    	 {
		    		 Toast.makeText(getApplicationContext(), "Sorry, some error occured. Please try again", Toast.LENGTH_LONG).show();
		    	 }
		      }
		   }
		});
	}

}
