/*
 * Loads images by URL off the main thread and shows them on ImageViews. It checks an LRU memory
 * cache first, then a file on external storage, then the network. addTask tags the view with its
 * URL and returns at once on a usable memory hit; otherwise it hands load to a three-thread pool.
 * The bitmap is put in the memory cache and posted back to the main looper, where it is shown only
 * if the view's tag still equals that URL. load saves downloaded bytes to the file so later loads
 * skip the network, and every caller shares the one instance that getInstance creates.
 */
package com.mp.ju.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 头像异步加载：内存缓存加SD卡缓存（CREATE_FOLDER/ImgCach/，文件名见ImageFileCache）
 */
public class ImageLoader {

	/**
	 * Created on the first getInstance call, which is synchronized, so all callers share one cache
	 * and one pool.
	 */
	private static ImageLoader instance;

	private LruCache<String, Bitmap> memoryCache;
	/**
	 * At most three loads run at once; further tasks wait in the pool's queue.
	 */
	private ExecutorService pool = Executors.newFixedThreadPool(3);
	/**
	 * Posts results to the UI thread, the only thread that may touch the ImageView.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private ImageFileCache fileCache = new ImageFileCache();

	private ImageLoader() {
		// An eighth of the heap, counted in KB.
		memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Counted in KB to match the capacity's unit; e.g. a 100x100 ARGB_8888 bitmap is
				// 40000 bytes and counts as 39.
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	/**
	 * The context is not needed: callers pass one from field initializers, before it is usable.
	 */
	public static synchronized ImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	/**
	 * Shows the image of url on view when it arrives, unless the view has been given another url
	 * meanwhile (recycled list rows).
	 */
	public void addTask(final String url, final ImageView view) {
		// Set first so that a later addTask on the same recycled view replaces the tag, and the
		// earlier task's result is then dropped by the check on the main thread.
		view.setTag(url);
		final File file = new File(Environment.getExternalStorageDirectory().getPath() + CommonUtil.IMG_CACH + "/"
				+ fileCache.convertUrlToFileName(url));
		Bitmap cached = memoryCache.get(url);
		// Pages delete the cached file after an avatar change, so a bitmap whose file is gone is
		// fetched again.
		if (cached != null && (file.exists() || !sdCardMounted())) {
			view.setImageBitmap(cached);
			return;
		}
		// On a miss the view keeps whatever it showed until the post below runs.
		pool.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(url, file);
				// On failure the view is left as it is and nothing is cached, so the next addTask
				// for this URL tries again.
				if (bitmap == null) {
					return;
				}
				memoryCache.put(url, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Compared with the tag set in addTask: if the row was rebound to another
						// URL meanwhile, this bitmap is not shown, though it stays in the memory
						// cache.
						if (url.equals(view.getTag())) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap load(String url, File file) {
		// A file that exists but fails to decode falls through to a fresh download, which then
		// overwrites it.
		if (file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			if (bitmap != null) {
				return bitmap;
			}
		}
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			byte[] data = JSONParser.readAll(con.getInputStream());
			con.disconnect();
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			// Only bytes that decoded as an image are written, and only while storage is mounted;
			// mkdirs creates the cache folder on first use.
			if (bitmap != null && sdCardMounted()) {
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				out.write(data);
				out.close();
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private boolean sdCardMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
}
