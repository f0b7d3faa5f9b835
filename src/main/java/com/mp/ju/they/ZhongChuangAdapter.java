/*
 * Binds each map in mList to a row of R.layout.zhongchuang_item, showing the image URL and the
 * subject and placeintro rendered as HTML. Tapping a row opens ZhongChuangDetail with that row's
 * tid. mList is public so that the owning activity can append further pages to it and then call
 * notifyDataSetChanged.
 */
package com.mp.ju.they;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.ju.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ZhongChuangAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context context;
	/**
	 * Holds the caller's list by reference when it is non-empty; a null or empty list is replaced
	 * by a new ArrayList, so mList is never null.
	 */
	public List<Map<String, Object>> mList;

	public ZhongChuangAdapter(Context context, List<Map<String, Object>> pList) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		if (pList != null && pList.size() > 0) {
			mList = pList;
		} else {
			mList = new ArrayList<Map<String, Object>>();
		}
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Rows are inflated once and then reused; the ViewHolder stored as the view's tag spares
		// the findViewById lookups on reuse.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.zhongchuang_item, null);
			holder.zhongchuang_item_image = (ImageView) convertView
					.findViewById(R.id.zhongchuang_item_image);
			holder.zhongchuang_item_title = (TextView) convertView
					.findViewById(R.id.zhongchuang_item_title);
			holder.zhongchuang_item_message = (TextView) convertView
					.findViewById(R.id.zhongchuang_item_message);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Resetting to the placeholder first keeps a reused row from showing the previous item's
		// image while the new one loads.
		holder.zhongchuang_item_image.setImageResource(R.drawable.empty_photo);
		ImageLoader.getInstance().displayImage(
				mList.get(position).get("image").toString(),
				holder.zhongchuang_item_image);
		holder.zhongchuang_item_title.setText(Html.fromHtml(mList.get(position)
				.get("subject").toString()));
		holder.zhongchuang_item_message.setText(Html.fromHtml(mList
				.get(position).get("placeintro").toString()));
		// The listener is set again on every bind, so a reused row opens the item at its current
		// position.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ZhongChuangDetail.class);
				intent.putExtra("tid", mList.get(position).get("tid")
						.toString());
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	public final class ViewHolder {
		public ImageView zhongchuang_item_image;
		public TextView zhongchuang_item_title;
		public TextView zhongchuang_item_message;
	}

}
