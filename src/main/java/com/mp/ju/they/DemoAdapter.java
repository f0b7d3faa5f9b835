/*
 * Binds a list of maps to demo_item rows, showing the "image", "subject", "intro" and "link"
 * entries. Rows are recycled through a ViewHolder kept in each view's tag. mList is public so the
 * owning activity can append pages directly and then call notifyDataSetChanged.
 */
package com.mp.ju.they;

import android.content.Context;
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

public class DemoAdapter extends BaseAdapter {

	public List<Map<String, Object>> mList;
	private Context context;
	private LayoutInflater mInflater;

	public DemoAdapter(Context context, List<Map<String, Object>> pList) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		// A null or empty list becomes a new ArrayList, so getCount never fails. A non-empty list
		// is kept by reference, so later appends by the caller show up after a notify.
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
		// The position doubles as the id, so ids are not stable across list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflate and look up child views only when there is no recycled row; otherwise reuse the
		// holder from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.demo_item, null);
			holder.demo_item_image = (ImageView)convertView.findViewById(R.id.demo_item_image);
			holder.demo_item_name = (TextView)convertView.findViewById(R.id.demo_item_name);
			holder.demo_item_message = (TextView)convertView.findViewById(R.id.demo_item_message);
			holder.demo_item_link = (TextView)convertView.findViewById(R.id.demo_item_link);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Reset to the placeholder first so a recycled row does not show the previous item's
		// picture while the new one loads.
		holder.demo_item_image.setImageResource(R.drawable.empty_photo);
    	ImageLoader.getInstance().displayImage(mList.get(position).get("image").toString(), holder.demo_item_image);
    	// Each map needs all four keys; a missing one makes toString() throw.
    	holder.demo_item_name.setText(mList.get(position).get("subject").toString());
    	holder.demo_item_message.setText(mList.get(position).get("intro").toString());
    	holder.demo_item_link.setText(mList.get(position).get("link").toString());
		return convertView;
	}
	/**
	 * Caches the four child views so scrolling avoids repeated findViewById calls.
	 */
	public final class ViewHolder {
		ImageView demo_item_image;
		TextView demo_item_name,demo_item_message,demo_item_link;
	}
}
