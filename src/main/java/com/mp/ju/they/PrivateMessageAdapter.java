/*
 * Binds the conversation rows built by PrivateMessage to list item views, keeping a ViewHolder in
 * each row view's tag so recycled views skip findViewById. Each row shows an avatar loaded through
 * ImageLoader from msgtoid, the partner's name, the formatted time, the message rendered as HTML,
 * and an unread marker driven by isnew. Tapping a row marks it read in the data and opens
 * PrivateMessageDetail for that partner.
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
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PrivateMessageAdapter extends BaseAdapter {
	/**
	 * Public so PrivateMessage can append later pages directly before calling
	 * notifyDataSetChanged.
	 */
	public List<Map<String, Object>> mList;
	private LayoutInflater mInflater;
	private Context context;

	public PrivateMessageAdapter(Context context,
			List<Map<String, Object>> pList) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		// A null or empty input becomes a new empty list, so mList is never null; a non-empty
		// input list is kept as given, not copied.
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
		// Inflates and looks up child views only for a new row; a recycled row gets its holder
		// back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.private_message_item, null);
			holder.private_message_item_photo = (ImageView) convertView
					.findViewById(R.id.private_message_item_photo);
			holder.private_message_item_name = (TextView) convertView
					.findViewById(R.id.private_message_item_name);
			holder.private_message_item_time = (TextView) convertView
					.findViewById(R.id.private_message_item_time);
			holder.private_message_item_message = (TextView) convertView
					.findViewById(R.id.private_message_item_message);
			holder.private_message_item_new = (ImageView) convertView
					.findViewById(R.id.private_message_item_new);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Resets to the placeholder before the asynchronous load, so a recycled row does not keep
		// the previous row's avatar while the new one loads.
		holder.private_message_item_photo
				.setImageResource(R.drawable.noavatar_small);
		ImageLoader
				.getInstance(context)
				.addTask(
						CommonUtil.getImageUrl(mList.get(position)
								.get("msgtoid").toString(), "middle"),
						holder.private_message_item_photo);
		holder.private_message_item_name.setText(mList.get(position)
				.get("tousername").toString());
		holder.private_message_item_time
				.setText(Html.fromHtml(mList.get(position).get("lastdateline")
						.toString()));
		holder.private_message_item_message.setText(Html.fromHtml(mList
				.get(position).get("message").toString()));
		// isnew is compared as the string "1"; any other value hides the marker.
		if (mList.get(position).get("isnew").toString().equals("1")) {
			holder.private_message_item_new.setVisibility(View.VISIBLE);
		} else {
			holder.private_message_item_new.setVisibility(View.GONE);
		}
		// A final copy lets the click listener below reach this row's holder.
		final ViewHolder holder1 = holder;
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Writing "0" into the row map keeps the marker hidden when this position is bound
				// again.
				mList.get(position).put("isnew", "0");
				holder1.private_message_item_new.setVisibility(View.GONE);
				Intent intent = new Intent(context, PrivateMessageDetail.class);
				intent.putExtra("touid", mList.get(position).get("msgtoid")
						.toString());
				intent.putExtra("tousername",
						mList.get(position).get("tousername").toString());
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	public final class ViewHolder {
		ImageView private_message_item_photo;
		TextView private_message_item_name;
		TextView private_message_item_time;
		TextView private_message_item_message;
		ImageView private_message_item_new;
	}
}
