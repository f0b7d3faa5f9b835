/*
 * Holds the upload picks as static lists shared by every screen, plus a helper that decodes a
 * picture downscaled.
 */
package com.mp.ju.uploadimage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The pictures picked for an upload: drr holds the chosen paths, bmp the decoded bitmaps, and max
 * how many of drr have been decoded so far.
 */
public class Bimp {

	public static int max = 0;
	public static List<Bitmap> bmp = new ArrayList<Bitmap>();
	public static List<String> drr = new ArrayList<String>();

	/**
	 * Decodes the file halved as often as needed for both sides to fit in 1000px; null when the
	 * file is not a readable image.
	 */
	public static Bitmap revitionImageSize(String path) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		// Example: a 3000x2000 file gives 1 → 2 (1500 still over) → 4, so it decodes at about
		// 750x500. An unreadable file leaves outWidth at -1, so the loop never runs.
		while (options.outWidth / options.inSampleSize > 1000 || options.outHeight / options.inSampleSize > 1000) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

}
