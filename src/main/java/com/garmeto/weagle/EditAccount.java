/*
 * Lets the signed-in Parse user edit name, role, department, phone and profile photo. onCreate
 * prefills the fields from intent extras, and tapping the picture offers the camera (request 0) or
 * the gallery (request 1). onActivityResult turns the result into a bitmap, rotating gallery
 * images by their EXIF orientation. SavePhotoTask then scales it to an 80x80 PNG, writes it to
 * external storage, keeps the bytes and sets photoChanged. sendToParse uploads those bytes as a
 * ParseFile before saving the user, so a new photo is sent only if its task finished before
 * submit.
 */
package com.garmeto.weagle;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.garmeto.Utilities.ImageManager;
import com.garmeto.weagleapp.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class EditAccount extends Activity {

	private EditText name_edit;
	private Spinner role_edit;
	private EditText dept_edit;
	private EditText phone_edit;
	private Button submit;
	private ImageView profile_pic;
	private String photoPath;
	private String fileName;
	/**
	 * PNG bytes from the latest SavePhotoTask run; sendToParse uses them as the upload body.
	 */
	private byte[] byteArray;
	/**
	 * Set only after SavePhotoTask writes its file successfully; decides whether sendToParse
	 * uploads a photo.
	 */
	private boolean photoChanged = false;
	/**
	 * Kept as a field so the nested save callbacks can dismiss it.
	 */
	private ProgressDialog pg;

	public void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.edit_account);
		name_edit = (EditText) findViewById(R.id.name_editText);
		role_edit = (Spinner) findViewById(R.id.role_spinner);
		dept_edit = (EditText) findViewById(R.id.dept_editText);
		phone_edit = (EditText) findViewById(R.id.phone_editText);
		submit = (Button) findViewById(R.id.submit_button);
		profile_pic = (ImageView) findViewById(R.id.profile_pic);
		Bundle bundle = getIntent().getExtras();
		name_edit.setText(bundle.getString("name"));
		dept_edit.setText(bundle.getString("department"));
		phone_edit.setText(bundle.getString("phone"));
		String[] items = new String[] { "User", "Manager", "Director" };
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, items);
		spinnerArrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		role_edit.setAdapter(spinnerArrayAdapter);

		// A role matching none of the three names, case-insensitively, leaves the spinner on its
		// first item, "User".
		String userRole = bundle.getString("role");
		if (userRole.equalsIgnoreCase("user"))
			role_edit.setSelection(0);
		else if (userRole.equalsIgnoreCase("manager"))
			role_edit.setSelection(1);
		else if (userRole.equalsIgnoreCase("director"))
			role_edit.setSelection(2);
		submit.setOnClickListener(new View.OnClickListener() {
			// These fields hold the values read on the latest click; each click overwrites them.
			private String name;
			private String dept;
			private String role;
			private String phone;

			@Override
			public void onClick(View arg0) {
				name = name_edit.getText().toString();
				role = role_edit.getSelectedItem().toString();
				dept = dept_edit.getText().toString();
				phone = phone_edit.getText().toString();
				// Any empty field blocks the save with a toast, and nothing is sent.
				if (name.isEmpty() || role.isEmpty() || dept.isEmpty()
						|| phone.isEmpty())
					Toast.makeText(getBaseContext(),
							"Please fill in all the feilds", Toast.LENGTH_LONG)
							.show();
				else
					sendToParse(name, role, dept, phone);
			}

		});
		// ImageManager is given the current user's email and the view to draw the existing photo
		// into.
		new ImageManager(EditAccount.this).DisplayImage(ParseUser
				.getCurrentUser().getEmail(), profile_pic);
		profile_pic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final Dialog d = new Dialog(EditAccount.this);
				d.setContentView(R.layout.dialogue_layout);
				d.setTitle("Add Photo");
				d.show();

				// set up camera button
				Button camera_btn = (Button) d.findViewById(R.id.button_camera);
				camera_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						d.dismiss();
						Intent pictureActionIntent = new Intent(
								android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
						// Request code 0 marks a camera result in onActivityResult.
						startActivityForResult(pictureActionIntent, 0);
					}

				});
				// set up gallery button
				Button gallery_btn = (Button) d.findViewById(R.id.button_gallery);
				gallery_btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						d.dismiss();
						Intent pickPhoto = new Intent(Intent.ACTION_PICK,
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						// Request code 1 marks a gallery result in onActivityResult.
						startActivityForResult(pickPhoto, 1);

					}

				});
			}
		});

	}

	/**
	 * Puts the four values on the current user locally, shows a cancelable progress dialog, then
	 * saves. With a new photo, the file upload runs first and the user save is started from its
	 * callback, so "photo" points at a stored file. If the upload fails, the user is still saved
	 * without it. Only the path where both photo and user save calls finish(); the other success
	 * paths stay on this screen.
	 */
	protected void sendToParse(String name, String role, String dept,
			String phone) {
		final ParseUser user = ParseUser.getCurrentUser();
		user.put("name", name);
		user.put("role", role);
		user.put("department", dept);
		user.put("phone", phone);
		pg = ProgressDialog.show(EditAccount.this, "", "Saving...", true, true);
		if (photoChanged) {
			// The uploaded file is named after the user's display name.
			final ParseFile file = new ParseFile(name, byteArray);
			if (file.isDataAvailable()) {
				file.saveInBackground(new SaveCallback() {

					@Override
					public void done(ParseException e) {
						if (e == null) {
							user.put("photo", file);
							user.saveInBackground(new SaveCallback() {
								@Override
								public void done(ParseException e) {
									pg.dismiss();
									if (e == null) {
										Toast.makeText(getBaseContext(),
												"Profile updated succesfully",
												Toast.LENGTH_LONG).show();
										finish();
									} else
										Toast.makeText(
												getBaseContext(),
												"Profile update failed. Please try again later",
												Toast.LENGTH_LONG).show();
								}
							});
						} else {
							Toast.makeText(getBaseContext(),
									"Sorry, Photo save failed",
									Toast.LENGTH_LONG).show();
							user.saveInBackground(new SaveCallback() {
								@Override
								public void done(ParseException e) {
									pg.dismiss();
									if (e == null)
										Toast.makeText(getBaseContext(),
												"Profile updated succesfully",
												Toast.LENGTH_LONG).show();
									else
										Toast.makeText(
												getBaseContext(),
												"Profile update failed. Please try again later",
												Toast.LENGTH_LONG).show();
								}
							});
						}
					}

				});

			}
		}
		else{
			user.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					pg.dismiss();
					if (e == null)
						Toast.makeText(getBaseContext(),
								"Profile updated succesfully",
								Toast.LENGTH_LONG).show();
					else
						Toast.makeText(
								getBaseContext(),
								"Profile update failed. Please try again later",
								Toast.LENGTH_LONG).show();
				}
			});
	}
	}

	/**
	 * Rotates around the bitmap's centre and returns the input unchanged when degrees is 0 or the
	 * bitmap is null. When createBitmap yields a new bitmap, the original is recycled, so callers
	 * must use only the returned one. An OutOfMemoryError goes on to the caller, which
	 * onActivityResult catches.
	 */
	public Bitmap rotate(Bitmap b, int degrees) {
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
				throw ex;
			}
		}

		return b;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// handle the camera return
		if (requestCode == 0 && resultCode == RESULT_OK) {
			if (data != null) {
				try {
					Log.e("camera photo",
							"-------------------------------");
					// A camera intent without an output location returns only a small bitmap in
					// the "data" extra. It goes straight to SavePhotoTask with no EXIF rotation,
					// and the preview updates in onPostExecute.
					Bitmap userImage = (Bitmap) data.getExtras().get("data");
					new SavePhotoTask().execute(userImage);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			// handle the file selection return
		} else if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
			try {
				Log.e("photo from gallery",
						"-------------------------------");
				final Uri selectedImage = data.getData();
				// The DATA column gives a file path on the device; it is null when the picked
				// image has no local file.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
				cursor.close();
				System.out.println(picturePath);
				if (picturePath == null) {
					// No local file behind the picked photo (one kept online, say)
					Toast.makeText(getBaseContext(), "Sorry, Could not load file. Please select another image",
							Toast.LENGTH_LONG).show();
					return;
				}
				File destination = new File(picturePath);
				ExifInterface exif = null;
				try {
					exif = new ExifInterface(picturePath);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// If the EXIF read failed, exif is null and is treated the same as a missing
				// orientation.
				final String exifOrientation = exif == null ? null : exif
						.getAttribute(ExifInterface.TAG_ORIENTATION);
				System.out.println(exifOrientation);
				FileInputStream in = null;
				try {
					in = new FileInputStream(destination);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}
				if (in == null) {
					// The file is gone or cannot be read
					Toast.makeText(getBaseContext(), "Sorry, Could not load file. Please select another image",
							Toast.LENGTH_LONG).show();
					return;
				}

				BitmapFactory.Options options = new BitmapFactory.Options();
				// inSampleSize 4 decodes at a quarter of each side, for example 4000x3000 into
				// 1000x750, before SavePhotoTask shrinks it further.
				options.inSampleSize = 4;
				final Bitmap userImage = BitmapFactory.decodeStream(in, null,
						options);
				try {
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				Bitmap b;
				// EXIF orientation 6 needs a 90 degree turn, 3 needs 180 and 8 needs 270. Any
				// other value, including 1 for upright, keeps the image as decoded.
				if (exifOrientation == null || exifOrientation.equals("")) {
					b = userImage;
				} else if (Integer.parseInt(exifOrientation) == 6) {
					b = rotate(userImage, 90);
				} else if (Integer.parseInt(exifOrientation) == 3) {
					b = rotate(userImage, 180);
				} else if (Integer.parseInt(exifOrientation) == 8) {
					b = rotate(userImage, 270);
				} else {
					b = userImage;
				}
				profile_pic.setImageBitmap(b);
				// SavePhotoTask overwrites this path with the saved file's path when it runs.
				photoPath = picturePath;
				new SavePhotoTask().execute(b);

				Log.e("PhotoPath", photoPath);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs the scaling and file write off the UI thread. onPreExecute, on the UI thread, shows a
	 * toast and fixes the file name, so every save replaces the same file.
	 */
	class SavePhotoTask extends AsyncTask<Bitmap, String, String> {
		private File sdRoot = Environment.getExternalStorageDirectory();
		private String dir = "/Pictures/WeagleProject/";

		@Override
		protected void onPreExecute() {
			Toast.makeText(getBaseContext(), "Saving picture...",
					Toast.LENGTH_SHORT).show();
			fileName = "myPicture.png";
		}

		@Override
		protected String doInBackground(Bitmap... bitmaps) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Scales to exactly 80x80 without filtering and ignores the aspect ratio, so a
			// 1000x750 image is squeezed square.
			bitmaps[0] = Bitmap.createScaledBitmap(bitmaps[0], 80, 80, false);
			bitmaps[0].compress(Bitmap.CompressFormat.PNG, 100, stream);
			// byteArray is assigned before the write, but photoChanged is set only once the write
			// succeeds.
			byteArray = stream.toByteArray();
			// mkdir and file write
			File dirs = new File(sdRoot, dir);
			dirs.mkdirs();
			File picture = new File(sdRoot, dir + fileName);
			// An earlier save under the same name is deleted first.
			if (picture.exists()) {
				picture.delete();
			}
			try {
				photoPath = picture.getPath();
				FileOutputStream fos = new FileOutputStream(photoPath);
				fos.write(byteArray);
				fos.flush();
				fos.close();
				Log.e("Picture", "Saved");
				photoChanged = true;
			} catch (IOException e) {
				Log.e("Register", "Exception in saving picutre", e);
			}
			// return the string path to the photo
			return photoPath;
		}

		@Override
		protected void onPostExecute(String path) {
			// Reloads the preview from the file that was just written, replacing the bitmap shown
			// earlier.
			File file = new File(path);
			profile_pic.setImageURI(Uri.fromFile(file));
		}
	}

}
