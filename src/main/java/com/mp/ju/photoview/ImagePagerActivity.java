/*
 * Pages through full-size images with a ViewPager whose adapter makes one ImageView per page and
 * lets the image loader fill it. Pages that leave the pager's window are removed again. A
 * page-change listener keeps the "n/total" indicator in step. The start position is set, and the
 * indicator is then written directly, so it is right even if no page change is reported for the
 * first page.
 */
package com.mp.ju.photoview;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.ju.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 查看大图: pages through the "image_urls" extra starting at "image_index"; a tap closes it.
 */
public class ImagePagerActivity extends Activity {

	private ViewPager image_pager;
	private TextView image_pager_indicator;
	private String[] urls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_pager);
		// The caller must pass image_urls: getCount and the indicator read its length.
		urls = getIntent().getStringArrayExtra("image_urls");
		int index = getIntent().getIntExtra("image_index", 0);
		image_pager = (ViewPager) findViewById(R.id.image_pager);
		image_pager_indicator = (TextView) findViewById(R.id.image_pager_indicator);

		image_pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return urls.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the ImageView itself as the page key, so comparing
				// identities is enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(ImagePagerActivity.this);
				image.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// A tap anywhere on the image closes the viewer.
						finish();
					}
				});
				ImageLoader.getInstance().displayImage(urls[position], image);
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Removing the view here keeps only the pages the pager still holds in the
				// container.
				container.removeView((View) object);
			}
		});
		image_pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// position is 0-based. Example: the second of five images shows "2/5".
				image_pager_indicator.setText((position + 1) + "/" + urls.length);
			}
		});
		image_pager.setCurrentItem(index);
		image_pager_indicator.setText((index + 1) + "/" + urls.length);
	}

}
