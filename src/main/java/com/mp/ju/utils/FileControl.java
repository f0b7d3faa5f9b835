/*
 * Creates the app folders under external storage, formats the total size of a file or folder tree,
 * and empties a folder.
 */
package com.mp.ju.utils;

import android.os.Environment;

import java.io.File;
import java.text.DecimalFormat;

/**
 * App folders on the SD card, and the size and clearing of the image cache.
 */
public class FileControl {

	/**
	 * 创建应用目录及其ImgCach子目录（调用方已确认SD卡挂载）
	 */
	public void createFolder() {
		new File(Environment.getExternalStorageDirectory().getPath() + CommonUtil.IMG_CACH).mkdirs();
	}

	/**
	 * 文件或文件夹大小，如"12.5KB"；空文件夹或不存在时为"0B"
	 */
	public String getAutoFileOrFilesSize(String path) {
		long size = getSize(new File(path));
		DecimalFormat df = new DecimalFormat("0.0");
		// Example: 1536 bytes is 1.5 and gives "1.5KB". Under 1024 bytes, the plain count is shown
		// with no decimal.
		if (size < 1024) {
			return size + "B";
		} else if (size < 1048576) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1073741824) {
			return df.format(size / 1048576.0) + "MB";
		}
		return df.format(size / 1073741824.0) + "GB";
	}

	private long getSize(File file) {
		// listFiles is null for a plain file or a missing path, so the recursion stops there. A
		// missing path adds 0.
		File[] files = file.listFiles();
		if (files == null) {
			return file.length();
		}
		long size = 0;
		for (File f : files) {
			size += getSize(f);
		}
		return size;
	}

	/**
	 * 删除文件夹内所有文件，文件夹本身保留
	 */
	public void deleteAllFiles(String path) {
		File[] files = new File(path).listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			// Each subfolder is emptied first, because File.delete removes a folder only when it
			// is empty. If path names a plain file, nothing is deleted.
			deleteAllFiles(f.getPath());
			f.delete();
		}
	}
}
