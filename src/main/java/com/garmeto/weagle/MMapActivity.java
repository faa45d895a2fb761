/*
 * Shows tracked children as photo pins on a Google map. onCreateView resets the name, coordinate
 * and object-id lists, aliases Splash's username list, shows a progress dialog and gets the map
 * from the SupportMapFragment. When there are usernames, it starts getLatLongOfChildren. That
 * method looks up one Location row per username; each result goes to plotPinsOnMap, which loads
 * the stored photo and runs LoadMarker. LoadMarker composes a 150x150 pin icon in the background,
 * then adds the marker and centres the camera on the UI thread. populateEmails and plotOnMap are
 * further routes: one finds children through the Parse "parent" field, the other downloads a
 * user's "photo" file. A single dialog, pg, is shown and dismissed across all these asynchronous
 * steps.
 */
package com.garmeto.weagle;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.garmeto.Utilities.ImageManager;
import com.garmeto.weagleapp.R;

import java.util.ArrayList;
import java.util.List;

public class MMapActivity extends Fragment {
    /**
     * Null when the map fragment cannot supply a map; populateMarkers and plotPinsOnMap check it
     * before plotting.
     */
    private GoogleMap map;
    /**
     * Holds the most recently resized photo. It is written by LoadMarker.doInBackground and by
     * plotOnMap.
     */
    private Bitmap bitmap = null;
    int i;
    LoadMap lm;
    /**
     * One dialog shared by every loading step. It is shown in onCreateView,
     * LoadMarker.onPreExecute and plotOnMap, and dismissed on failures, after each marker and in
     * onDestroyView.
     */
    protected ProgressDialog pg;
    private SupportMapFragment mMapFragment;
    protected ArrayList<String> name_list;
    protected ArrayList<String> object_id_list;
    protected ArrayList<String> username_list;
    /**
     * lat_list and long_list are filled together by populateEmails in the order the Location
     * callbacks arrive, and populateMarkers reads them by the same index.
     */
    protected ArrayList<Double> lat_list;
    static final LatLng HAMBURG = new LatLng(43.558, 9.927);
    static final LatLng KIEL = new LatLng(53.551, 9.993);
    protected ArrayList<Double> long_list;
    /**
     * Running totals of every latitude and longitude received in getLatLongOfChildren, starting at
     * 0.0; two children at 10.0 and 12.0 give 22.0.
     */
    protected Double lat = 0.0;
    protected Double lon = 0.0;
    private View view;
    private TextView title;
    /**
     * Set to the host activity in onCreateView. getResizedBitmap casts it to Activity and
     * LoadMarker reads resources through it, so it must be set before any marker work starts.
     */
    protected Context c;
    
    @Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
    	name_list = new ArrayList<String>();
    	// username_list aliases Splash's list instead of copying it, so populateEmails appends
    	// straight into Splash's data.
    	username_list = Splash.username_list;
    	   
    	 for(int i=0; i<username_list.size(); i++){
    		Log.e("---------Email-----------", username_list.get(i));
    	} 
    	 
    	lat_list = new ArrayList<Double>();
    	long_list = new ArrayList<Double>();
    	object_id_list = new ArrayList<String>();
    	
    	// The last two arguments make the dialog indeterminate and cancelable by the user.
    	pg = ProgressDialog.show(getActivity(), "", "Loading...", true, true);
		
    	// Detach the previously created view from its old parent before reuse
    	if(view != null) {
    		System.out.println("view not null..........");
    		ViewGroup parent = (ViewGroup) view.getParent();
    		if(parent != null)
    			parent.removeView(view);
    	}
    	
		if (container == null) {
            // No containing frame, so there is no view to create.
            pg.dismiss();
            return null;
        }	
		
		// An InflateException is only printed; view then keeps whatever value it held before.
		try {
			view = inflater.inflate(R.layout.map_layout, container, false);
		} catch (InflateException e) {
			e.printStackTrace();
		}
		
		c = getActivity();
		
		// getMap returns null when the map is not available, and that case is only logged here.
		mMapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.map);
		map = mMapFragment.getMap();
		
		 if(map == null){
			
			Log.e("----------------Map----------", "---------is null-----------");
		} 
		
		// With usernames, pins arrive through asynchronous callbacks and the dialog stays up until
		// a marker is added or a lookup fails. With none, the dialog is cancelled at once and a
		// toast explains why.
		if(username_list != null && !username_list.isEmpty()) {
			getLatLongOfChildren();
		}
		else {
			if (pg != null && pg.isShowing()) {
				pg.cancel();
			}
			
			Toast.makeText(getActivity(), "You do not have any users to track", Toast.LENGTH_LONG).show();
		}
		
		title = (TextView) view.findViewById(R.id.title);
    	Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "Tangerine_Bold.ttf");
    	title.setTypeface(font);
		
		return view;        
	}
	
	/**
	 * Populate markers for all the children.
	 */
	private void populateMarkers() {
		
		Log.e("populateMarkers()", "-----------------------");
		
		// Each call starts one LoadMarker for every coordinate collected so far. When
		// populateEmails triggers it after each of three location results, markers are added 1 + 2
		// + 3 = 6 times.
		if(map != null) {
			for(int i=0; i<lat_list.size(); i++) {
				System.out.println("here..............");
				Log.e("populateMarkers()", "-------- for " +i+ "---------------");
				getBitmapFromParser(i);
			}
		}
		else {
			Toast.makeText(getActivity(), "Sorry, Could not show markers", Toast.LENGTH_LONG).show();
			Log.e("populateMarkers()", "--------Map is null---------------");
		}
	}
	
	/**
	 * Pairs username_list entry i with coordinate entry i. A null photo is handled by LoadMarker,
	 * which then draws the default person icon.
	 */
	private void getBitmapFromParser(int position) {
		ImageManager imageManager = new ImageManager(getActivity());
		Bitmap photo = imageManager.loadBitmapFromFile(username_list.get(position));
		new LoadMarker().execute(photo, lat_list.get(position), long_list.get(position));
	}
	
	public void plotPinsOnMap(String email, Double lat, Double lon) {
		// If the map, email or either coordinate is null, nothing is plotted and the shared dialog
		// is dismissed.
		if(map != null && email != null && lat != null && lon != null) {
			ImageManager imageManager = new ImageManager(getActivity());
			Bitmap photo = imageManager.loadBitmapFromFile(email);
			new LoadMarker().execute(photo, lat, lon);
		}
		else {
			pg.dismiss();
			Log.e("-------------Plot pins error", "-------------");
		}
	}
	
	/**
	 * Takes the height before the width. bm must have non-zero dimensions, and c must be an
	 * Activity for the cast below.
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) c).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// Each axis is scaled on its own, so the aspect ratio is not kept: a 200x100 photo resized
		// to 50x50 gets scaleWidth 0.25 and scaleHeight 0.5.
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);
		
		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(
			bm, 0, 0, width, height, matrix, false
		);
		
		return resizedBitmap;
	}
	
	public void getLatLongOfChildren() {		
		// Issues one Location query per username. The queries run in parallel, so callbacks and
		// pins can arrive in any order.
		for(int i=0; i<username_list.size(); i++) {
			//Location
			ParseQuery<ParseObject> query1 = new ParseQuery<ParseObject>("Location");
			query1.whereEqualTo("email", username_list.get(i));
			// A final copy, so the anonymous callback can capture this iteration's email.
			final String email = username_list.get(i);
			query1.getFirstInBackground(new GetCallback<ParseObject>() {
				@Override
				public void done(ParseObject po, ParseException e) {
					if (e == null) {
						// "lat" and "lon" are stored as strings; a value that is not numeric
						// throws NumberFormatException inside this callback.
						lat += Double.valueOf(po.getString("lat"));
						lon += Double.valueOf(po.getString("lon"));
						Log.e("Lat lon", po.getString("lat")+" -- " +po.getString("lon"));
						plotPinsOnMap(email, Double.valueOf(po.getString("lat")), Double.valueOf(po.getString("lon")));
						Log.e("---------Plotted pin of user------------", email);						
					}
					else {
						e.printStackTrace();
						// One failed lookup dismisses the shared dialog even while other lookups
						// are still pending.
						pg.dismiss();
					}
				}
			});
		}
	}
	
	class LoadMap extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Builds a marker icon from the given photo and places it at the given position.
	 * Expects the photo bitmap (may be null), latitude and longitude.
	 */
	class LoadMarker extends AsyncTask {
		/**
		 * Set in doInBackground and read in onPostExecute; AsyncTask finishes the first before
		 * calling the second.
		 */
		private Bitmap data;
		private Double latitude;
		private Double longitude;
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground and shows the shared dialog again.
			pg.show();
			Log.e("---------------AsyncTask----------------------", "-------pre----------");
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			 // execute must be given a Bitmap (or null), a Double and a Double in that order;
			 // other types throw ClassCastException.
			 data = (Bitmap) params[0];
			 latitude = (Double) params[1];
			 longitude = (Double) params[2];
			Bitmap canvasBmp = null;
			// With a photo, the pin resource is drawn at (0,0) on a 150x150 canvas and the 50x50
			// photo at (15,15), covering pixels 15 to 64 on each axis. Without a photo, null is
			// returned and onPostExecute builds the default icon.
			if(data != null){
				bitmap = getResizedBitmap(data, 50, 50);
				System.out.println("height :" +bitmap.getHeight());
				System.out.println("width :" +bitmap.getWidth());
				System.out.println("end loading bitmap........");
				Bitmap.Config conf = Bitmap.Config.ARGB_8888;
				Bitmap bmp = Bitmap.createBitmap(150, 150, conf);
				Canvas canvas = new Canvas(bmp);
                canvasBmp = bmp;
                
				System.out.println("c h" +canvas.getHeight());
				System.out.println("c w" +canvas.getWidth());
			
				Paint color = new Paint();
				
				color.setTextSize(35);
				color.setColor(Color.BLACK);
				
				canvas.drawBitmap(BitmapFactory.decodeResource(c.getResources(), R.drawable.mappin), 0, 0, color);
				canvas.drawBitmap(bitmap, 15, 15, color);
			}
			
			return canvasBmp;
		}
		
		@Override
		protected void onPostExecute(Object args) {
			Log.e("---------------AsyncTask----------------------", "-------post----------");
			
			// A null result fails instanceof and takes the default-icon branch. Anchor (0,0)
			// places the icon's top-left corner on the coordinate.
			if(args instanceof Bitmap) {
				map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
					.icon(BitmapDescriptorFactory.fromBitmap((Bitmap) args))
					.anchor(0.0f, 0.0f));
				
				CameraUpdate center =
				    CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude));
	
				// Centres without changing the zoom, so with several markers the camera ends on
				// whichever task finishes last.
				map.moveCamera(center);
			}
			else {
				// No photo available: use the default person icon on the pin
				Bitmap.Config conf = Bitmap.Config.ARGB_8888;
				Bitmap bmp = Bitmap.createBitmap(150, 150, conf);
				Canvas canvas = new Canvas(bmp);
				
				Paint color = new Paint();
				
				color.setTextSize(35);
				color.setColor(Color.BLACK);
				
				canvas.drawBitmap(BitmapFactory.decodeResource(c.getResources(), R.drawable.mappin), 0, 0, color);
				// Used in place of a photo; it is drawn at (10,10) rather than (15,15).
				canvas.drawBitmap(BitmapFactory.decodeResource(c.getResources(), R.drawable.person), 10, 10, color);
				
				map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
					.icon(BitmapDescriptorFactory.fromBitmap(bmp))
					.anchor(0.0f, 0.0f));
				
				CameraUpdate center =
				    CameraUpdateFactory.newLatLng(new LatLng(latitude,
				    		longitude));

				map.moveCamera(center);	
			}
			
			// Dismissed after every marker, whether or not other markers are still loading.
			pg.dismiss();
		}
	}
	
	/**
	 * Looks up the user by email and downloads their "photo" file, then draws the same pin layout
	 * as LoadMarker. The marker is titled with the user's name, its info window is opened, and the
	 * camera zooms to 15. The coordinates arrive as strings and are parsed with Double.valueOf.
	 */
	private void plotOnMap(final String latitude, final String longitude, String email) {
		pg.show();
		ParseQuery<ParseUser> query = ParseUser.getQuery();
		query.whereEqualTo("email", email);
		query.getFirstInBackground(new GetCallback<ParseUser>() {
			@Override
			public void done(final ParseUser parseUser, ParseException e) {
				// The dialog is dismissed and shown again around each stage, so it is visible
				// during both the user query and the photo download.
				pg.dismiss();
				if (e == null) {
					pg.show();

					ParseFile photoFile = (ParseFile) parseUser.get("photo");
					photoFile.getDataInBackground(new GetDataCallback() {
						@Override
						public void done(byte[] data, ParseException e) {
							pg.dismiss();
							if (e == null) {
								bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
								bitmap = getResizedBitmap(bitmap, 50, 50);
								Bitmap.Config conf = Bitmap.Config.ARGB_8888;
								Bitmap bmp = Bitmap.createBitmap(150, 150, conf);
								Canvas canvas = new Canvas(bmp);
								
								Paint color = new Paint();
								
								color.setTextSize(35);
								color.setColor(Color.BLACK);
								
								canvas.drawBitmap(BitmapFactory.decodeResource(c.getResources(), R.drawable.mappin), 0, 0, color);
								canvas.drawBitmap(bitmap, 15, 15, color);
								
								map.addMarker(new MarkerOptions()
									.position(new LatLng(Double.valueOf(latitude), Double.valueOf(longitude)))
									.title(parseUser.getString("name"))
									.icon(BitmapDescriptorFactory.fromBitmap(bmp))
									.anchor(0.0f, 0.0f)).showInfoWindow();
								
								CameraUpdate center =
								    CameraUpdateFactory.newLatLng(new LatLng(Double.valueOf(latitude),
								    		Double.valueOf(longitude)));
								CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);

								// The centre is applied instantly and the zoom to level 15 is then
								// animated.
								map.moveCamera(center);
								map.animateCamera(zoom);
							} else {
								Log.e("--------------ParseException------------", "--------------------");
								e.printStackTrace();
							}
						}
					});
				} else {
					Log.e("--------------ParseException------------", "--------------------");
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Finds users whose "parent" equals the current user's username and appends each user's name,
	 * username and object id. Each user then gets a Location lookup, whose result is appended to
	 * the coordinate lists before all markers are redrawn.
	 */
	public void populateEmails() {
		ParseQuery<ParseUser> query = ParseUser.getQuery();

		query.whereEqualTo("parent", ParseUser.getCurrentUser().getString("username"));

		if(query != null) {
			query.findInBackground(new FindCallback<ParseUser>() {
				public void done(List<ParseUser> user, ParseException e) {
					// An empty result dismisses the dialog and shows a toast; a failed query is
					// only printed.
					if (e == null && user.isEmpty()) {
						pg.dismiss();
						Toast.makeText(getActivity(), "Sorry, No users found", Toast.LENGTH_LONG).show();
					}
					else if (e == null) {
						for (int i = 0; i < user.size(); i++) {
							ParseUser pu = user.get(i);
							name_list.add(pu.getString("name"));
							// Appends to Splash's own list, so calling this twice adds the same
							// usernames again.
							username_list.add(pu.getString("username"));
							object_id_list.add(pu.getObjectId());
							System.out.println("this is username :" +pu.get("username"));
							
							//Location
							ParseQuery<ParseObject> query1 = new ParseQuery<ParseObject>("Location");
							query1.whereEqualTo("email", pu.getString("username"));
							
							query1.getFirstInBackground(new GetCallback<ParseObject>() {
								@Override
								public void done(ParseObject po, ParseException e) {
									if (e == null) {
										Log.e("Lat lon", po.getString("lat")+" -- " +po.getString("lon"));
										// parseDouble throws on a non-numeric string, and in that
										// case neither coordinate list gets an entry.
										lat_list.add(Double.parseDouble(po.getString("lat")));	
										long_list.add(Double.parseDouble(po.getString("lon")));
										populateMarkers();
									}
									else {
										e.printStackTrace();
									}
								}
							});
						}
					}
					else
						e.printStackTrace();
				}
			});	
		}
	}
	
    @Override       
    public void onDestroyView() {
    	super.onDestroyView();
    	// Dismissed here so the dialog does not outlive the view. The map keeps its reference but
    	// loses all markers; onCreateView fetches the map again.
    	pg.dismiss();
    	if(map != null) {
    		map.clear();
    	}
    }
    
    /**
     * Draws the given view into a bitmap scaled by the display density.
     * @param v
     * @return
     */
    public static Bitmap loadBitmapFromView(View v) {
		DisplayMetrics dm = v.getContext().getResources().getDisplayMetrics();
		// The size is the measured size times the density, but drawing is not scaled. A view
		// measured at 100x40 with density 2.0 gives a 200x80 bitmap, with the view filling its
		// top-left 100x40. The view must already be measured, since a zero width or height makes
		// createBitmap throw.
		Bitmap b = Bitmap.createBitmap(Math.round(v.getMeasuredWidth()*dm.density), Math.round(v.getMeasuredHeight() *dm.density), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		v.draw(c);
		return b;
	}
}
