/*
 * Shows the device's location on a map and lists nearby places to check in at. populateLocation
 * picks a location source. With neither GPS nor network enabled it uses the last known network fix
 * directly; otherwise it registers the shared listener ll for updates. Each fix is stored in loc
 * and starts a LoadPlaces task, which stops updates, centres and marks the map, searches 1000 m
 * around loc in the background and fills the list on completion. Tapping a row opens
 * CheckinDetails with the place name, and a RESULT_OK from it is passed back as this screen
 * closes.
 */
package com.garmeto.weagle;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.garmeto.weagleapp.R;

import java.util.ArrayList;
import java.util.HashMap;

public class Checkin extends FragmentActivity{
	/**
	 * Static, so it outlives this screen and holds the point last set by populateMarkers.
	 */
	static LatLng CURRENT_PLACE;
	/**
	 * Latest fix, written by the listener or by populateLocation and read by populateMarkers and
	 * the background search; it must be non-null before any LoadPlaces runs.
	 */
	private Location loc;
    private SupportMapFragment mMapFragment;
    private GoogleMap map;
    private LocationManager lm;
    private mylocationlistener ll;
    ListView lv;
    /**
     * Also used as SimpleAdapter source keys, binding each row's name and reference views.
     */
    public static String KEY_NAME= "name";   
	
	public static String KEY_REFERENCE = "reference"; // id of the place
	 
	/**
	 * Written on the background thread in doInBackground and read on the UI thread in
	 * onPostExecute; null means no search has succeeded yet.
	 */
	PlacesList nearPlaces = null;
	GooglePlaces googlePlaces;
    private TextView title;
    /**
     * Never cleared here, so each completed search appends its places to the rows already listed.
     */
    ArrayList<HashMap<String, String>> placesListItems = new ArrayList<HashMap<String, String>>();
   

	
	// Progress dialog
	ProgressDialog pDialog;
	 Button btnShowOnMap;
	    
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.checkinpage);
		
		  	    mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		  	    // getMap can return null when the map is not ready, so populateMarkers skips the
		  	    // map work in that case.
		  	    map=mMapFragment.getMap();
		  	    
		  	    lv = (ListView) findViewById(R.id.mylist);
		  	  	populateLocation(getApplicationContext());  
		  	
		  	  lv.setOnItemClickListener(new OnItemClickListener(){
		  		@Override
		  		
		 		    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		 		    
		{
		 			
		 			// The name is read from the tapped row's view, which SimpleAdapter filled from
		 			// KEY_NAME.
		 			String name = ((TextView) view.findViewById(R.id.name)).getText().toString();
		 			
		 			System.out.println(name);
		 			 Intent i = new Intent(getApplicationContext(), CheckinDetails.class);
		 	   	    	i.putExtra("name",name);
		 	   	    	// Request code 0 is the one onActivityResult checks.
		 	   	    	startActivityForResult(i,0);

		 			
		 		}
		  	  });
		  	    
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Left before a fix came: no later fix starts a search for this screen.
		lm.removeUpdates(ll);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        
		// Only a successful result from the details screen closes this one, passing RESULT_OK up
		// with an empty intent; any other result leaves the list showing.
		if (requestCode==0 && resultCode == RESULT_OK) {
			Intent i=new Intent();
			setResult(RESULT_OK, i);
			finish();
		
			}
		
	}

		   
	    private void populateMarkers(){
	    	if (map!= null){
	    
	    	
	    	System.out.println("here..............");
	    	// Relies on loc being set, which holds because only LoadPlaces calls this, after a fix
	    	// is stored. The camera jumps to zoom 5 and then animates to zoom 10 over 2000 ms.
	    	CURRENT_PLACE = new LatLng(loc.getLatitude(),loc.getLongitude());
	    	map.moveCamera(CameraUpdateFactory.newLatLngZoom(CURRENT_PLACE,5));
	 		map.animateCamera(CameraUpdateFactory.zoomTo(10),2000, null);	
	 		Marker mark=map.addMarker(new MarkerOptions().position(new LatLng(loc.getLatitude(),loc.getLongitude())));
	 		   mark.showInfoWindow();
	 		   
	    
	    }
	    	
	    	
	    }
	    
	   
	    
	    
	        /**
	         * Network is preferred when both providers are on; GPS is used only when network is
	         * off.
	         */
	        private void populateLocation(Context context) {
	           
	    		lm = (LocationManager) context
	    				.getSystemService(Context.LOCATION_SERVICE);
	    		 ll = new mylocationlistener();
	    			// getting GPS status
	    			Boolean isGPSEnabled = lm
	    					.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    			Log.v("isGPSEnabled", "=" + isGPSEnabled);
	    			// getting network status
	    			Boolean isNetworkEnabled = lm
	    					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

	    			Log.v("isNetworkEnabled", "=" + isNetworkEnabled);

	    			// no network provider is enabled
	    			if (!isGPSEnabled && !isNetworkEnabled) {

	    				String network_provider = LocationManager.NETWORK_PROVIDER;
	    				// Both providers are off here, but an earlier network fix may still be
	    				// cached; without one, the toast shows and no listener is registered, so
	    				// no search ever starts.
	    				loc = lm.getLastKnownLocation(network_provider);

	    				if(loc == null)
	    				{
	    					System.out.println("loc not avail...");
	    					Toast.makeText(context, "GPS not enabled", Toast.LENGTH_LONG).show();
	    				}
	    				else
	    				{
	    					// Runs one search with the cached fix; this branch registers no
	    					// listener, so no later fix follows.
	    					new LoadPlaces().execute();
	    					
	    				}
	    				
	    				
	    			} else {
	    				// First get location from Network Provider
	    			
	    				
	    				if (isNetworkEnabled) {
	    				
	    					// Zero minimum time and distance ask for every update; each one
	    					// reaches onLocationChanged.
	    					lm.requestLocationUpdates(
	    							LocationManager.NETWORK_PROVIDER, 
	    							0,
	    							0, ll);
	    				
	    					
	    				} else {	
	    					// if GPS Enabled get lat/long using GPS Services
	    					if (isGPSEnabled) {
	    						
	    						lm.requestLocationUpdates(
	    								LocationManager.GPS_PROVIDER, 
	    								0,
	    								0, ll);
	    						
	    					}
	    				}
	        }
	       
	    }
	
	        /**
	         * The AsyncTask parameter and result types are unused: execute gets no arguments and
	         * doInBackground returns null.
	         */
	        class LoadPlaces extends AsyncTask<String, String, String> {
	        	 
	            /**
	             * Before starting background thread Show Progress Dialog
	             * */
	            @Override
	            protected void onPreExecute() {
	            	super.onPreExecute();
	            	// onPreExecute runs synchronously inside execute on the UI thread, so removing
	            	// the listener here stops further fixes from starting more searches after this
	            	// one.
	            	lm.removeUpdates(ll);
	                pDialog = new ProgressDialog(Checkin.this);
	                pDialog.setMessage(Html.fromHtml("<b>Search</b><br/>Loading Places..."));
	                pDialog.setIndeterminate(false);
	                pDialog.setCancelable(true);
	                pDialog.show();
	                // Marks the map before the search begins, using the same loc the search will
	                // use.
	                populateMarkers();
	            
	            }
	           
	            /**
	             * getting Places JSON
	             * */
	            protected String doInBackground(String... args) {
	            	// creating Places class object
	            	System.out.println("doInBackground");
	            	googlePlaces = new GooglePlaces();
	                
	                try {
	                	
	                	String types = "";
	                	
	                	// Radius is in meters; the empty types string is passed to the search
	                	// unchanged.
	                	double radius = 1000; // 1000 meters 
	                	
	                	// get nearest places
	                	nearPlaces = googlePlaces.search(
	                			loc.getLatitude(),
	                			loc.getLongitude(), radius, types);
	                

	                } catch (Exception e) {
	                	// On any failure nearPlaces keeps its previous value, which is null on the
	                	// first search, so onPostExecute shows no list but a toast.
	                	e.printStackTrace();
	                }
	                return null;
	            }
	            
	            /**
	             * After completing background task Dismiss the progress dialog
	             * and show the data in UI
	             * **/
	            protected void onPostExecute(String file_url) {
	                // dismiss the dialog
	                pDialog.dismiss();
	                // Only status "OK" with non-null results builds a new adapter; every other
	                // status only prints and leaves the list as it was.
	                if(nearPlaces != null){
	                runOnUiThread(new Runnable() {
	                	public void run() {
	                		/**
	                		 * Updating parsed Places into LISTVIEW
	                		 * */
	                		// Get json response status
	                		String status = nearPlaces.status;
	                		
	                		// Check for all possible status
	                		if(status.equals("OK")){
	                			// Successfully got places details
	                			if (nearPlaces.results != null) {
	                				// loop through each place
	                				for (Place p : nearPlaces.results) {
	                					// This local map shadows the GoogleMap field of the same
	                					// name inside the loop.
	                					HashMap<String, String> map = new HashMap<String, String>();
	                					
	                					// Place reference
	                					map.put(KEY_REFERENCE, p.reference);
	                					
	                					// Place name
	                					map.put(KEY_NAME, p.name);
	                					
	                					
	                					// adding HashMap to ArrayList
	                					placesListItems.add(map);
	                				}
	                				// list adapter
	                				ListAdapter adapter = new SimpleAdapter(Checkin.this, placesListItems,
	    	                                R.layout.list_item,
	    	                                new String[] {KEY_REFERENCE, KEY_NAME}, new int[] {
	    	                                        R.id.reference, R.id.name });
	                				
	                				// Adding data into listview
	                				 lv.setAdapter(adapter);
	                			}
	                		}
	                		else if(status.equals("ZERO_RESULTS")){
	                			// Zero results found
	                			System.out.println("ZERO_RESULTS");
	                		}
	                		else if(status.equals("UNKNOWN_ERROR"))
	                		{
	                			System.out.println("UNKNOWN_ERROR");
	                		}
	                		else if(status.equals("OVER_QUERY_LIMIT"))
	                		{
	                			System.out.println("OVER_QUERY_LIMIT");
	                		}
	                		else if(status.equals("REQUEST_DENIED"))
	                		{
	                			System.out.println("REQUEST_DENIED");
	                		}
	                		else if(status.equals("INVALID_REQUEST"))
	                		{
	                			System.out.println("INVALID_REQUEST");
	                		}
	                		else
	                		{
	                			System.out.println("else");
	                		}
	                	}
	                });
	            }
	            else
	            	Toast.makeText(Checkin.this, "Sorry, could not find places nearby", Toast.LENGTH_LONG).show();
	            }
	        }
	      
	       /**
	        * Each onLocationChanged stores the fix and starts a new LoadPlaces; the provider
	        * callbacks only log, and status changes are ignored.
	        */
	       private class mylocationlistener implements LocationListener{

			@Override
			public void onLocationChanged(Location location) {
				Log.i("ABC","onlocation changed");
				loc=location;
				// The task's onPreExecute then unregisters this listener.
				new LoadPlaces().execute();
			}

			@Override
			public void onProviderDisabled(String provider) {
				Log.i("ABC", "provider disabled");

			}

			@Override
			public void onProviderEnabled(String provider) {
				Log.i("ABC", "provider enabled");
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				
			}
    	}
	        
	        
}
