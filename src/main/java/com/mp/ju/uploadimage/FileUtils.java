/*
 * Writes scaled pictures as JPEG files into one folder under the app's SD card directory, and
 * empties that folder afterwards.
 */
package com.mp.ju.uploadimage;

import android.graphics.Bitmap;
import android.os.Environment;

import com.mp.ju.utils.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The folder that holds the scaled copies of picked pictures before they are uploaded.
 */
public class FileUtils {

	/**
	 * Computed once, when the class loads.
	 */
	public static String SDPATH = Environment.getExternalStorageDirectory() + CommonUtil.CREATE_FOLDER + "/UploadImg/";

	public static void saveBitmap(Bitmap bm, String picName) {
		try {
			// Creates the folder on each save, because it may not exist yet.
			new File(SDPATH).mkdirs();
			FileOutputStream out = new FileOutputStream(SDPATH + picName + ".JPEG");
			// Quality 90. The file is named picName plus ".JPEG". Failures are only printed, and
			// nothing is returned.
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void deleteDir() {
		// listFiles gives null when the folder is missing. Subfolders are left in place; only
		// plain files are removed.
		File[] files = new File(SDPATH).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isFile()) {
				file.delete();
			}
		}
	}

}
