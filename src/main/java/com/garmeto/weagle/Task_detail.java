/*
 * Shows and edits one task from the list that Tasks loaded, picked by the "index" extra into the
 * shared static Tasks.parseObjects. onCreate fills the views from that object and links the
 * comments and location rows to other screens. It shows the task photo from a local file under
 * /Weagle/ named by the task's taskID, and if that file can't be read it downloads the photo and
 * saves it there. The status button opens a pick list that writes the status into the object and
 * saves it in the background. A camera capture is uploaded as a ParseFile, then SavePhotoTask
 * writes a small PNG to the same local file and sets photoClicked, which Complete needs before it
 * attaches the photo.
 */
package com.garmeto.weagle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.SaveCallback;
import com.garmeto.weagleapp.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class Task_detail extends Activity {
	/**
	 * Position into Tasks.parseObjects, the same number as the tapped row in Tasks; it stays 0
	 * when the intent has no extras.
	 */
	private int index;

	private TextView task_name;
	private TextView description;
	private Button task_status;
	private ArrayAdapter<String> adapter;
	private ImageView camera;
	/**
	 * Set to true only in SavePhotoTask.doInBackground after a file write succeeds, so it can be
	 * true after a download as well as after a capture.
	 */
	private boolean photoClicked = false;
	private ProgressBar photoProgress;
	/**
	 * Set in onActivityResult before its upload starts; it is put on the task only when the status
	 * is confirmed as Complete.
	 */
	private ParseFile photoFile = null;
	private TextView time_stamp;
	private RelativeLayout update_location;
	private TextView task_priority;
	private RelativeLayout commentsButton;
	private ArrayList<String> comments;
	/**
	 * Relative to the external storage root; each task's file is named by its taskID, with no
	 * extension.
	 */
	private String folder="/Weagle/";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.task_detail);
		task_name = (TextView) findViewById(R.id.title);
		description = (TextView) findViewById(R.id.description);
		task_status = (Button) findViewById(R.id.buttonstatus);
		camera = (ImageView) findViewById(R.id.take_photo);
		photoProgress = (ProgressBar) findViewById(R.id.photoProgress);
		commentsButton = (RelativeLayout) findViewById(R.id.comments_base);
		time_stamp = (TextView) findViewById(R.id.time_stamp);
		update_location = (RelativeLayout) findViewById(R.id.update_location);
		task_priority = (TextView) findViewById(R.id.priority);
		Bundle extras = getIntent().getExtras();
		// Without extras only the status and camera listeners below are set, and they act on index
		// 0.
		if (extras != null) {
			index = extras.getInt("index");
			// "hh" is the 12-hour clock, so "a" adds AM or PM.
			time_stamp.setText(DateFormat.format("hh:mm a dd MMM yyyy", Tasks.parseObjects
					.get(index).getCreatedAt()));
			if (Tasks.parseObjects.get(index).getString("title") != null)
				task_name.setText(Tasks.parseObjects.get(index).getString(
						"title"));
			if (Tasks.parseObjects.get(index).getString("description") != null)
				description.setText(Tasks.parseObjects.get(index).getString(
						"description"));
			// Priority is read inside this block, so a task with no status shows no priority.
			if (Tasks.parseObjects.get(index).getString("status") != null){
				task_status.setText("Status:"
						+ Tasks.parseObjects.get(index).getString("status"));
				// Each branch writes back the value it just read; a status other than these three
				// keeps the text above and the button's layout background.
				if (Tasks.parseObjects.get(index).getString("status")
						.equals("Open")) {
					task_status.setText("Status:Open");
					task_status.setBackgroundResource(R.drawable.new_btn);
					 Tasks.parseObjects.get(index)
							.put("status", "Open");
				} else if (Tasks.parseObjects.get(index).getString("status")
						.equals("Incomplete")) {
					task_status.setText("Status:Incomplete");
					task_status.setBackgroundResource(R.drawable.red_btn);
					 Tasks.parseObjects.get(index)
							.put("status", "Incomplete");
				} else if (Tasks.parseObjects.get(index).getString("status")
						.equals("Complete")) {
					task_status.setText("Status:Complete");
					task_status.setBackgroundResource(R.drawable.green_btn);
					Tasks.parseObjects.get(index)
							.put("status", "Complete");
				}
			
			if (Tasks.parseObjects.get(index).getString("priority") != null)
				task_priority.setText("Priority:"
						+ Tasks.parseObjects.get(index).getString("priority"));
			}
			comments=(ArrayList<String>) Tasks.parseObjects.get(index).get("comments");
			commentsButton.setOnClickListener(new View.OnClickListener() {
		
				@Override
				public void onClick(View v) {
					Intent i=new Intent(Task_detail.this,TaskComments.class);
					// Read again, so comments added since this screen opened are in.
					comments=(ArrayList<String>) Tasks.parseObjects.get(index).get("comments");
					i.putStringArrayListExtra("comments", comments);
					i.putExtra("index", index);
					startActivity(i);
				}
			});
			
			update_location.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent i=new Intent(Task_detail.this,CheckinDetails.class);
					i.putExtra("index", index);
					i.putExtra("updatelocation", true);
					startActivity(i);
				}
			});
			
			// The local copy is tried only when the object has a photo; decodeFile gives null for
			// a missing file, and that null chooses the download.
			if(Tasks.parseObjects.get(index).get("photo")!=null){
				Bitmap pic = null;
				try{
				pic=BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()+folder+Tasks.parseObjects.get(index).getString("taskID"));
				}catch(Exception e){
					e.printStackTrace();
				}
				if(pic!=null){
					Log.e("-----------pic from-----------","------------sdcard------------");
					camera.setImageBitmap(pic);
				}
				else{
					Log.e("-----------pic from-----------","------------parse------------");
					ParseFile photo=(ParseFile)Tasks.parseObjects.get(index).get("photo");
					photo.getDataInBackground(new GetDataCallback() {
						
						@Override
						public void done(byte[] data, ParseException e) {
							if(e==null){
								// An empty download leaves the camera image as it was.
								if(data.length>0){
									try{
									Bitmap pic=BitmapFactory.decodeByteArray(data, 0, data.length);
									camera.setImageBitmap(pic);
									// Caching the download through SavePhotoTask also sets
									// photoClicked, but photoFile stays null unless a capture
									// happened here, so Complete attaches nothing from this path.
									new SavePhotoTask().execute(pic);
									}
									catch(Exception ex){
										ex.printStackTrace();
									}
								}
							}
							
						}
					});
				}
			}
		}

		task_status.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Dialog d = new Dialog(Task_detail.this);
				d.setContentView(R.layout.popup);
				d.setTitle("Status");
				// The list position indexes this array, so its order is the order of the rows.
				final String status[] = { "Open",
						"Incomplete", "Complete" };
				ArrayAdapter<String> adp = new ArrayAdapter<String>(
						Task_detail.this,
						android.R.layout.simple_list_item_1, status);
				ListView list = (ListView) d.findViewById(R.id.statuslist);
				list.setAdapter(adp);
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (status[position].equals("Open")) {
							task_status.setText("Status:Open");
							task_status
									.setBackgroundResource(R.drawable.new_btn);
							Tasks.parseObjects.get(index)
									.put("status", "Open");
						} else if (status[position].equals("Incomplete")) {
							task_status.setText("Status:Incomplete");
							task_status
									.setBackgroundResource(R.drawable.red_btn);
							Tasks.parseObjects.get(index).put("status",
									"Incomplete");
						} else if (status[position].equals("Complete")) {
							// Complete does not change the status at once; it closes the list and
							// waits for a Yes in the confirmation.
							d.dismiss();
							AlertDialog.Builder builder = new AlertDialog.Builder(
									Task_detail.this);
							builder.setTitle("Task");
							builder.setMessage("Are you sure the task is complete?");
							builder.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
											task_status.setText("Status:Complete");
											task_status
													.setBackgroundResource(R.drawable.green_btn);
											Tasks.parseObjects.get(index)
													.put("status", "Complete");
											// The photo is attached only on completion, and only
											// after SavePhotoTask has written a file of a photo taken here.
											if (photoClicked && photoFile != null)
												Tasks.parseObjects.get(index)
														.put("photo",
																photoFile);
											Tasks.parseObjects
													.get(index)
													.saveInBackground();
											// The screen closes without waiting for
											// saveInBackground, so the save goes on after the user
											// is back on the list.
											finish();
										}
									});
							builder.setNegativeButton("No",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
										}
									});
							AlertDialog dialog = builder.create();
							dialog.show();
						}

						// This runs for every choice, so after Complete the object is saved once
						// here with its old status and again if Yes is pressed.
						d.dismiss();
						Tasks.parseObjects.get(index).saveInBackground();
					}
				});
				d.show();
			}
		});
		camera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.startAnimation(AnimationUtils.loadAnimation(Task_detail.this,
						R.anim.click));
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				// Request code 0 is the value onActivityResult checks; with no output Uri the
				// camera returns only a small bitmap in the "data" extra.
				startActivityForResult(intent, 0);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0) {
			// A cancelled capture ends in the toast below.
			if (resultCode == RESULT_OK) {
				if (data != null) {

					try {

						// A result with no extras or no bitmap throws here, and the catch shows
						// the toast.
						final Bitmap photo = (Bitmap) data.getExtras().get(
								"data");

						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						// PNG is lossless, so the quality value 100 has no effect on the bytes.
						photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
						byte[] byteArray = stream.toByteArray();
						photoFile = new ParseFile("photo.png", byteArray);
						// SavePhotoTask.onPostExecute, or a failed upload, sets these two views back.
						camera.setVisibility(View.INVISIBLE);
						photoProgress.setVisibility(View.VISIBLE);
						// The upload comes first; the local copy is written only after the upload
						// succeeds.
						photoFile.saveInBackground(new SaveCallback() {

							@Override
							public void done(ParseException e) {
								if (e == null)
									new SavePhotoTask().execute(photo);
								else {
									camera.setVisibility(View.VISIBLE);
									photoProgress.setVisibility(View.GONE);
									Toast.makeText(getBaseContext(),
											"Sorry, could not process photo",
											Toast.LENGTH_LONG).show();
								}
							}
						});

					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(getBaseContext(),
								"Sorry, could not process photo",
								Toast.LENGTH_LONG).show();
					}
				} else {

					Toast.makeText(getBaseContext(),
							"Sorry, could not process photo", Toast.LENGTH_LONG)
							.show();

				}
			} else {

				Toast.makeText(getBaseContext(),
						"Sorry, could not process photo", Toast.LENGTH_LONG)
						.show();

			}
		} else {

			Toast.makeText(getBaseContext(),
					"Sorry, could not process photo", Toast.LENGTH_LONG)
					.show();

		}

	}

	/**
	 * Its fields are set when it is created on the UI thread, so taskID is read then and not in
	 * the background.
	 */
	class SavePhotoTask extends AsyncTask<Bitmap, String, String> {

		String fileName = Tasks.parseObjects.get(index).getString("taskID");
		File sdRoot = Environment.getExternalStorageDirectory();
		String dir = folder;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(Bitmap... args) {
			File photo = null;
			byte[] byteArray = null;

			try {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// The image is stretched to 80x80 whatever its aspect ratio, and the scaled copy
				// replaces the argument.
				args[0] = Bitmap.createScaledBitmap(args[0], 80, 80, false);
				args[0].compress(Bitmap.CompressFormat.PNG, 100, stream);
				byteArray = stream.toByteArray();
				File mkDir = new File(sdRoot, dir);
				mkDir.mkdirs();
				photo = new File(sdRoot, dir + fileName);
				// Any older photo for this task is deleted so the new bytes replace it rather than
				// append.
				if (photo.exists()) {
					photo.delete();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			FileOutputStream fos;
			try {

				// If the block above failed, photo or byteArray is null and this throws, which
				// leaves photoPath null.
				photoPath = photo.getPath();

				fos = new FileOutputStream(photoPath);
				fos.write(byteArray);
				fos.flush();
				fos.close();
				photoClicked = true;

			} catch (Exception e) {

				photoPath = null;

			}

			return photoPath;
		}

		/**
		 * One field per task instance; it holds the written path, or null after a failure.
		 */
		private String photoPath;

		@Override
		protected void onPostExecute(String result) {
			// The views are restored before the file is opened, so a null result still shows the
			// camera view and then the toast.
			try {

				camera.setVisibility(View.VISIBLE);
				photoProgress.setVisibility(View.GONE);
				File file = new File(result);
				camera.setImageURI(Uri.fromFile(file));
			} catch (Exception e) {
				Toast.makeText(getBaseContext(),
						"Sorry, Could not load file. Please select another image", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}

	}
}
