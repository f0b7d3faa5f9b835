/*
 * Application subclass that holds process-wide static state and prepares the image loader.
 * onCreate gives ImageLoader default options that show empty_photo for an empty URI or a failed
 * load and cache images in memory and on disc. It limits the disc cache to 50 * 1024 * 1024 =
 * 52,428,800 bytes and 100 files and runs loader threads at NORM_PRIORITY - 2. It then reads the
 * version code and name into static fields. The remaining static fields carry state between
 * screens, such as the list adapter and a pending like change.
 */
package com.mp.ju.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.mp.ju.R;
import com.mp.ju.one.OneMainAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MyApplication extends Application
{

	// 版本信息
	public static int localVersion = 0;
	public static String localVersionName = "";

	// 经纬度
	public static double mysmall = 0;
	public static double mybig = 0;

	// 城市信息
	public static String cityid = "";
	public static String cityname = "";

	// 上下文
	public static Context mContext;

	public static boolean isList = true;

	// one首页adapter
	public static OneMainAdapter oneMainAdapter;
	// one首页点赞信息
	public static int clickPosition = -1;
	/**
	 * Position -1, "-1" and -1 mean no like change is pending; TwoActivity.onResume applies a
	 * change only when the position is not -1 and clickisLiked is not "-1", then resets all three.
	 */
	public static String clickisLiked = "-1";
	public static int clickCount = -1;
	// board长按
	public static boolean boardLongClick = false;
	// 上传图片个数
	public static int uploadImageCount = 1;

	public boolean isDown;
	public boolean isRun;
	public boolean InvitationDetailOn = false;

	// Activity刷新标志
	public static boolean LikeRefere = false;
	public static boolean PostRefere = false;
	public static boolean CommentRefere = false;
	public static boolean BoardRefere = false;

	/**
	 * Upload image count, shared statically and 1 until set.
	 */
	public static int getUploadImageCount()
	{
		return uploadImageCount;
	}

	public static void setUploadImageCount(int uploadImageCount)
	{
		MyApplication.uploadImageCount = uploadImageCount;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.empty_photo).showImageOnFail(R.drawable.empty_photo).cacheInMemory(true)
				.cacheOnDisc(true).build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).defaultDisplayImageOptions(options).discCacheSize(50 * 1024 * 1024)
				.discCacheFileCount(100).threadPriority(Thread.NORM_PRIORITY - 2).writeDebugLogs().build();

		ImageLoader.getInstance().init(config);

		// 获取版本信息
		try
		{
			PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
			localVersion = packageInfo.versionCode;
			localVersionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e)
		{
			// If the package lookup fails, localVersion stays 0 and localVersionName stays empty.
			e.printStackTrace();
		}

	}

}
