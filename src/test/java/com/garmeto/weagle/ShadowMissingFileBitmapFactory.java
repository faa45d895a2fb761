package com.garmeto.weagle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;

/**
 * Robolectric's legacy BitmapFactory shadow makes a bitmap of any path; a device gives null for a
 * file that isn't there (so Task_detail fetches a task photo that is not cached).
 */
@Implements(BitmapFactory.class)
public class ShadowMissingFileBitmapFactory extends ShadowBitmapFactory {
	@Implementation
	protected static Bitmap decodeFile(String pathName) {
		// Null only when no file exists at the path. An existing file still gets the legacy
		// shadow's bitmap.
		return new File(pathName).exists() ? ShadowBitmapFactory.decodeFile(pathName) : null;
	}
}
