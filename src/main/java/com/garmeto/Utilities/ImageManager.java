/*
 * Looks up a user's photo in three layers, in order: the in-memory cache, a file in external
 * storage, then the "photo" file of the Parse user with that username. A hit in a lower layer is
 * copied into the layers above it, so the next call for the same username stops sooner. The Parse
 * lookup runs in background callbacks and sets the ImageView when it finishes.
 */
package com.garmeto.Utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.LruCache;
import android.widget.ImageView;

import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Users' photos by username: one in-memory cache shared by every instance, backed by files in
 * external storage's WeagleList folder (the folder Splash.deleteFolder empties), backed by the
 * user's "photo" file on Parse.
 */
public class ImageManager {
	/**
	 * Capacity is in bytes because sizeOf returns each bitmap's byte count. For example, 4 × 1024
	 * × 1024 = 4,194,304 bytes holds about 26 photos of 200×200 pixels at 4 bytes each (160,000
	 * bytes) before the least recently used one is evicted.
	 */
	private static final LruCache<String, Bitmap> memCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};

	public ImageManager(Context context) {
	}

	public Bitmap getBitmapFromMemCache(String username) {
		return memCache.get(username);
	}

	/**
	 * The file-cached photo of this user, or null when there is none.
	 */
	public Bitmap loadBitmapFromFile(String username) {
		File file = cacheFile(username);
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	public void DisplayImage(final String username, final ImageView imageView) {
		Bitmap bitmap = memCache.get(username);
		if (bitmap == null) {
			bitmap = loadBitmapFromFile(username);
			if (bitmap != null) {
				memCache.put(username, bitmap);
			}
		}
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// Reached only when both caches miss; an error, or a user without a photo, leaves the view
		// as it was.
		ParseQuery<ParseUser> query = ParseUser.getQuery();
		query.whereEqualTo("username", username);
		query.getFirstInBackground(new GetCallback<ParseUser>() {
			public void done(ParseUser user, ParseException e) {
				if (e != null || user.getParseFile("photo") == null) {
					return;
				}
				user.getParseFile("photo").getDataInBackground(new GetDataCallback() {
					public void done(byte[] data, ParseException e) {
						if (e == null) {
							Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);
							if (photo != null) {
								// Goes into memory before the file is written, and a failed write
								// only prints a stack trace, so the photo is shown either way.
								memCache.put(username, photo);
								saveFile(username, data);
								imageView.setImageBitmap(photo);
							}
						}
					}
				});
			}
		});
	}

	private File cacheFile(String username) {
		return new File(Environment.getExternalStorageDirectory() + "/WeagleList", username);
	}

	private void saveFile(String username, byte[] data) {
		File file = cacheFile(username);
		// Creates the WeagleList folder if it is missing, since FileOutputStream does not create
		// parent directories.
		file.getParentFile().mkdirs();
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(data);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
