/*
 * Lets the user pick pictures from the device gallery in two levels on one grid. The bucket field
 * decides whether the adapter shows albums or the pictures of one album, and a tap either opens an
 * album or toggles a picture. loadBuckets reads MediaStore once, in onCreate. chosen collects
 * picks across albums and is handed to Bimp.drr only by the 完成 button, so leaving by back adds
 * nothing. Back first returns from an album to the list, then closes.
 */
package com.mp.ju.uploadimage;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.utils.MyApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择图片: shows the device's albums, then the pictures of the chosen one. Up to
 * MyApplication.uploadImageCount pictures can be picked; "完成" appends their paths to Bimp.drr.
 */
public class TestPicActivity extends Activity {

	private ImageView test_pic_back;
	private TextView test_pic_title, test_pic_done;
	private GridView test_pic_grid;

	/**
	 * Filled once by loadBuckets, in the order of each album's newest picture.
	 */
	private List<ImageBucket> bucketList = new ArrayList<ImageBucket>();
	// 当前相册, null while the album list is shown
	private ImageBucket bucket = null;
	/**
	 * Paths picked during this visit, kept while moving between albums.
	 */
	private List<String> chosen = new ArrayList<String>();
	/**
	 * Reads bucket on every call, so notifyDataSetChanged is enough to switch between the two
	 * levels.
	 */
	private PicAdapter adapter = new PicAdapter();
	// Thumbnails of local files stay out of the disk cache.
	private DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).build();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_pic);
		test_pic_back = (ImageView) findViewById(R.id.test_pic_back);
		test_pic_title = (TextView) findViewById(R.id.test_pic_title);
		test_pic_done = (TextView) findViewById(R.id.test_pic_done);
		test_pic_grid = (GridView) findViewById(R.id.test_pic_grid);

		// Filled before the adapter is attached, so the first layout already counts the albums.
		loadBuckets();
		test_pic_grid.setAdapter(adapter);
		test_pic_grid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (bucket == null) {
					bucket = bucketList.get(position);
					test_pic_title.setText(bucket.bucketName);
				} else {
					ImageItem item = bucket.imageList.get(position);
					// isSelected lives on the ImageItem itself, so a picture still shows 已选 when
					// its album is opened again.
					if (item.isSelected) {
						item.isSelected = false;
						chosen.remove(item.imagePath);
					} else if (Bimp.drr.size() + chosen.size() < MyApplication.uploadImageCount) {
						item.isSelected = true;
						chosen.add(item.imagePath);
					} else {
						// A duration of 0 is Toast.LENGTH_SHORT.
						Toast.makeText(TestPicActivity.this, "最多选择" + MyApplication.uploadImageCount + "张图片", 0).show();
					}
					test_pic_done.setText("完成(" + chosen.size() + ")");
				}
				adapter.notifyDataSetChanged();
			}
		});

		test_pic_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		test_pic_done.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Appends after the paths already in drr, then closes the picker.
				Bimp.drr.addAll(chosen);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Leaving an album keeps its selections in chosen and on the items.
		if (bucket != null) {
			bucket = null;
			test_pic_title.setText("相册");
			adapter.notifyDataSetChanged();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Groups the device's pictures by album, newest first.
	 */
	private void loadBuckets() {
		String[] columns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		// Newest first by DATE_MODIFIED. A null cursor leaves bucketList empty and the grid blank.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " desc");
		if (cursor == null) {
			return;
		}
		// LinkedHashMap keeps insertion order, so albums appear in the order of their newest
		// picture.
		Map<String, ImageBucket> buckets = new LinkedHashMap<String, ImageBucket>();
		while (cursor.moveToNext()) {
			// Column indexes follow the columns array: 0 _ID, 1 DATA, 2 BUCKET_ID, 3
			// BUCKET_DISPLAY_NAME. Grouping by BUCKET_ID keeps two albums with the same name
			// apart.
			ImageBucket b = buckets.get(cursor.getString(2));
			if (b == null) {
				b = new ImageBucket();
				b.bucketName = cursor.getString(3);
				b.imageList = new ArrayList<ImageItem>();
				buckets.put(cursor.getString(2), b);
			}
			ImageItem item = new ImageItem();
			item.imageId = cursor.getString(0);
			item.imagePath = cursor.getString(1);
			b.imageList.add(item);
			// count always equals imageList.size().
			b.count++;
		}
		cursor.close();
		bucketList.addAll(buckets.values());
	}

	class PicAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return bucket == null ? bucketList.size() : bucket.imageList.size();
		}

		@Override
		public Object getItem(int position) {
			return bucket == null ? bucketList.get(position) : bucket.imageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(TestPicActivity.this).inflate(R.layout.test_pic_item, parent, false);
			}
			ImageView test_pic_item_image = (ImageView) convertView.findViewById(R.id.test_pic_item_image);
			TextView test_pic_item_text = (TextView) convertView.findViewById(R.id.test_pic_item_text);
			ImageItem item;
			if (bucket == null) {
				// An album shows its newest picture, its name and its count.
				ImageBucket b = bucketList.get(position);
				// Never empty: an album is created only when a row is about to be added to it.
				item = b.imageList.get(0);
				test_pic_item_text.setText(b.bucketName + "(" + b.count + ")");
				test_pic_item_text.setVisibility(View.VISIBLE);
			} else {
				item = bucket.imageList.get(position);
				test_pic_item_text.setText("已选");
				test_pic_item_text.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
			}
			ImageLoader.getInstance().displayImage("file://" + item.imagePath, test_pic_item_image, options);
			return convertView;
		}

	}

}
