/*
 * Maps an image URL to a fixed-length cache file name using MD5.
 */
package com.mp.ju.utils;

import java.security.MessageDigest;

/**
 * Names the files of ImageLoader's disk cache (SD card + CREATE_FOLDER + "/ImgCach/").
 */
public class ImageFileCache {

	private static final String WHOLESALE_CONV = ".cach";

	/**
	 * 图片地址转为缓存文件名：地址的MD5加".cach"
	 */
	public String convertUrlToFileName(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// OR-ing with 0x100 and dropping the first character pads each byte to two hex
				// digits: 0x0a becomes "10a", then "0a". The 16 bytes give 32 characters.
				sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return sb.toString() + WHOLESALE_CONV;
		} catch (Exception e) {
			// MD5 and UTF-8 always exist; this keeps the name stable anyway.
			return Integer.toHexString(url.hashCode()) + WHOLESALE_CONV;
		}
	}
}
