/*
 * Runs at most one APK download at a time. onStartCommand checks and sets the application-wide
 * isRun, posts an ongoing notification, and moves the work to a new thread, because a Service's
 * callbacks run on the main thread. downloadApk streams the file to external storage and updates
 * the shared builder's progress. On success it removes the notification, sets isDown, clears isRun
 * and opens the installer. On an IOException it leaves a failure notice and clears isRun. In both
 * cases the service stops itself.
 */
package com.mp.ju.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 后台下载新版本: downloads CommonUtil.SERVER_APK with a progress notification, then opens the file
 * for install. MyApplication.isRun is set while downloading (a second start does nothing) and
 * isDown once the file is complete.
 */
public class UpdateService extends Service {

	private static final int NOTIFY_ID = 1;

	private MyApplication app;
	private NotificationManager notificationManager;
	private Notification.Builder builder;
	private String appName = "";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		app = (MyApplication) getApplication();
		if (app.isRun) {
			// START_NOT_STICKY: the system does not restart the service after killing it
			// mid-download.
			return START_NOT_STICKY;
		}
		app.isRun = true;
		app.isDown = false;
		// appName both titles the notification and names the saved file.
		appName = intent.getStringExtra("app_name");
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		builder = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher).setContentTitle(appName)
				.setContentText("正在下载...").setOngoing(true).setProgress(100, 0, false);
		notificationManager.notify(NOTIFY_ID, builder.build());
		new Thread(new Runnable() {
			public void run() {
				downloadApk();
			}
		}).start();
		return START_NOT_STICKY;
	}

	private void downloadApk() {
		File folder = new File(Environment.getExternalStorageDirectory().getPath() + CommonUtil.CREATE_FOLDER);
		folder.mkdirs();
		// FileOutputStream replaces any existing file of the same name.
		File apkFile = new File(folder, appName + ".apk");
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(CommonUtil.SERVER_APK).openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			InputStream is = con.getInputStream();
			// The length is -1 when the server sends none; then total > 0 is false and the
			// progress stays at 0 until the end.
			int total = con.getContentLength();
			FileOutputStream fos = new FileOutputStream(apkFile);
			byte[] buffer = new byte[4096];
			int length, percent = 0;
			long count = 0;
			while ((length = is.read(buffer)) != -1) {
				fos.write(buffer, 0, length);
				count += length;
				// The notification is only updated when the whole percentage grows.
				if (total > 0 && count * 100 / total > percent) {
					percent = (int) (count * 100 / total);
					builder.setProgress(100, percent, false).setContentText("已下载" + percent + "%");
					notificationManager.notify(NOTIFY_ID, builder.build());
				}
			}
			fos.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			builder.setOngoing(false).setProgress(0, 0, false).setContentText("下载失败");
			notificationManager.notify(NOTIFY_ID, builder.build());
			// isRun is cleared so a later start can try again, while isDown stays false.
			app.isRun = false;
			stopSelf();
			return;
		}
		notificationManager.cancel(NOTIFY_ID);
		app.isDown = true;
		app.isRun = false;
		// 安装下载的apk
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// Starting an activity from a Service context requires NEW_TASK.
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(install);
		stopSelf();
	}

}
