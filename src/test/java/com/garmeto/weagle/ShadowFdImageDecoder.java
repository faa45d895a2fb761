package com.garmeto.weagle;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;

/**
 * Robolectric's legacy ImageDecoder shadow lacks SDK 35's file-descriptor form, which
 * ImageView.setImageURI of a file (the app's saved photos) goes through: decode the file's stream.
 */
@Implements(ImageDecoder.class)
public class ShadowFdImageDecoder extends ShadowImageDecoder {
	@Implementation
	protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean animated, ImageDecoder.Source src) {
		// The descriptor is read from its current position through an 8192-byte buffer, and length
		// is not used.
		return nCreate(new FileInputStream(fd), new byte[8192], animated, src);
	}
}
