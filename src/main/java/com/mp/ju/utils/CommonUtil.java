/*
 * Gathers app-wide static settings (server addresses and local folder paths), static helpers for
 * the avatar URL and the soft keyboard, and instance helpers that need a Context: the network
 * check, the settings dialog, blurring and opening the image browser. The blur runs two passes of
 * boxBlur, each blurring rows and writing them transposed.
 */
package com.mp.ju.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.mp.ju.photoview.ImagePagerActivity;

/**
 * Server addresses, local folders and small helpers shared by every screen.
 */
public class CommonUtil {

	// 服务器地址，由MainActivity从配置接口获取
	public static String SERVER_IP = "";
	public static String SERVER_VERSION = "";
	public static String SERVER_APK = "";
	public static String SHARE_IMAGE = "";

	// SD卡上的应用目录
	public static String CREATE_FOLDER = "/ju";
	// 拍照图片目录，与头像缓存同在ImgCach，FileControl.createFolder建好
	public static String IMG_CACH = CREATE_FOLDER + "/ImgCach";
	// 裁剪后待上传的头像目录，拼在Environment.getDataDirectory()后即应用私有目录
	public static String UPDATA_PHOTO = "/data/com.mp.ju/";

	/**
	 * Used by every instance method; the static ones take what they need as arguments.
	 */
	private Context context;

	public CommonUtil(Context context) {
		// Only kept here: activities create this in a field initializer, before their context is
		// ready.
		this.context = context;
	}

	/**
	 * 头像地址，size为small、middle或big
	 */
	public static String getImageUrl(String uid, String size) {
		// Example: uid "5", size "middle" gives SERVER_IP +
		// "uc_server/avatar.php?uid=5&size=middle". SERVER_IP must end with a slash.
		return SERVER_IP + "uc_server/avatar.php?uid=" + uid + "&size=" + size;
	}

	public static void showSoftKeyBoard(final EditText editText) {
		editText.requestFocus();
		// Posted because most callers run in onCreate, before the field is attached to a window.
		editText.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs 300 ms later and takes the manager from the field's own context.
				InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 300);
	}

	public static void hiddenSoftKeyBoard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the field's window token; flags 0.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * 判断网络是否可用，不提示
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null with no network at all, which counts as unavailable.
		return info != null && info.isConnected();
	}

	/**
	 * 网络不可用时提示，确定后打开系统网络设置
	 */
	public void setNetworkMethod() {
		new AlertDialog.Builder(context).setTitle("网络设置提示").setMessage("网络连接不可用，是否进行设置？")
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
	}

	/**
	 * 模糊图片：横向、纵向各做一次滑动窗口均值（盒式模糊），src为null时返回null
	 */
	public Bitmap fastblur(Bitmap src, int radius) {
		if (src == null) {
			return null;
		}
		int w = src.getWidth();
		int h = src.getHeight();
		int[] pix = new int[w * h];
		src.getPixels(pix, 0, w, 0, 0, w, h);
		int[] tmp = new int[w * h];
		// The first pass blurs the w×h rows into tmp, laid out h wide; the second blurs those
		// rows, which were the original columns, and transposes back into pix. Radius 0 gives a
		// divisor of 1 and an unchanged copy.
		boxBlur(pix, tmp, w, h, radius);
		boxBlur(tmp, pix, h, w, radius);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * Blurs each row of in (w wide, h rows) and writes it transposed into out, so calling it twice
	 * blurs both directions and restores the orientation. Edge pixels are repeated.
	 */
	private void boxBlur(int[] in, int[] out, int w, int h, int r) {
		int div = 2 * r + 1;
		for (int y = 0; y < h; y++) {
			int row = y * w;
			int a = 0, red = 0, g = 0, b = 0;
			// Primes the sum with the window around x = 0, clamping indexes into 0..w-1. With r =
			// 1 and the row [10, 20, 30], this sums 10 + 10 + 20 = 40.
			for (int i = -r; i <= r; i++) {
				int p = in[row + Math.min(Math.max(i, 0), w - 1)];
				// >>> keeps alpha unsigned, where >> would smear the sign bit.
				a += p >>> 24;
				red += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			for (int x = 0; x < w; x++) {
				// The output index x*h+y is the transposed position. Integer division truncates:
				// 40/3 = 13. Then 30 is added and 10 dropped, giving 60 → 20 at x = 1, and 80 → 26
				// at x = 2.
				out[x * h + y] = ((a / div) << 24) | ((red / div) << 16) | ((g / div) << 8) | (b / div);
				int p1 = in[row + Math.min(x + r + 1, w - 1)];
				int p2 = in[row + Math.max(x - r, 0)];
				a += (p1 >>> 24) - (p2 >>> 24);
				red += ((p1 >> 16) & 0xff) - ((p2 >> 16) & 0xff);
				g += ((p1 >> 8) & 0xff) - ((p2 >> 8) & 0xff);
				b += (p1 & 0xff) - (p2 & 0xff);
			}
		}
	}

	/**
	 * 打开图片浏览
	 */
	public void imageBrower(int position, String[] urls) {
		Intent intent = new Intent(context, ImagePagerActivity.class);
		// The URL array and the start index travel as the extras image_urls and image_index.
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		context.startActivity(intent);
	}
}
