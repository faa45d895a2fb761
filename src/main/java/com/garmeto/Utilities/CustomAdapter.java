/*
 * Fills one custom_row_list row per map of the given list with its title and username, and loads
 * its image through the shared static ImageManager. The list is kept by reference, so the caller's
 * changes show when the ListView next asks for views.
 */
package com.garmeto.Utilities;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeto.weagle.Splash;
import com.garmeto.weagleapp.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The home list of tracked users: one row per map of Splash.childList (name, username, photo).
 */
public class CustomAdapter extends BaseAdapter {
	/** The photo cache that other screens read with getBitmapFromMemCache(username). */
	public static ImageManager imgCache = new ImageManager(null);

	/**
	 * This is the list the constructor got, not a copy; ListView position n is index n here.
	 */
	private ArrayList<HashMap<String, String>> data;
	private LayoutInflater inflater;

	public CustomAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
		this.data = data;
		inflater = activity.getLayoutInflater();
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (vi == null) {
			// Inflates only when the ListView offers no recycled row; attachToRoot is false
			// because the ListView adds the row itself.
			vi = inflater.inflate(R.layout.custom_row_list, parent, false);
		}
		HashMap<String, String> child = data.get(position);
		((TextView) vi.findViewById(R.id.title)).setText(child.get(Splash.TITLE));
		((TextView) vi.findViewById(R.id.price)).setText(child.get(Splash.USERNAME));
		// The PHOTO value is the key that DisplayImage looks up in its caches and on Parse.
		imgCache.DisplayImage(child.get(Splash.PHOTO), (ImageView) vi.findViewById(R.id.list_image));
		return vi;
	}
}
