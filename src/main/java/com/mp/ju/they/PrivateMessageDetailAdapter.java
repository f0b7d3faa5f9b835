/*
 * Renders one private-message conversation as chat rows, each a map with "dateline", "authorid"
 * and "message" entries. The signed-in user's uid is read once from the "userinfo" preferences,
 * which RegisterPhone writes after a successful sign-up. getView compares each row's author with
 * that uid to choose the "my" or "you" bubble and avatar. It hides the other side, sets a
 * placeholder avatar and queues the real one on the shared ImageLoader.
 */
package com.mp.ju.they;

import android.content.Context;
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

public class PrivateMessageDetailAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context context;
	public List<Map<String, Object>> mList;
	/**
	 * Read only in the constructor, so a later login or logout is not seen until a new adapter is
	 * built.
	 */
	private String uid = "";

	public PrivateMessageDetailAdapter(Context context,
			List<Map<String, Object>> list) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		uid = context.getSharedPreferences("userinfo", context.MODE_PRIVATE)
				.getString("uid", "");
		// A null or empty list is replaced by a fresh one, so the adapter shares the caller's list
		// only when it already has entries; items added later to an empty caller list are not
		// shown.
		if (null != list && list.size() > 0)
			mList = list;
		else
			mList = new ArrayList<Map<String, Object>>();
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
		// Rows are recycled; the holder cached in the tag avoids repeated findViewById calls on
		// reused views.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.private_message_detail_item, null);
			holder.pmdi_time = (TextView) convertView.findViewById(R.id.pmdi_time);
			holder.pmdi_you_talk = (TextView) convertView.findViewById(R.id.pmdi_you_talk);
			holder.pmdi_my_talk = (TextView) convertView.findViewById(R.id.pmdi_my_talk);
			holder.pmdi_you_photo = (ImageView) convertView.findViewById(R.id.pmdi_you_photo);
			holder.pmdi_my_photo = (ImageView) convertView.findViewById(R.id.pmdi_my_photo);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Each map must hold non-null "dateline", "authorid" and "message" values, or toString
		// throws.
		holder.pmdi_time.setText(mList.get(position).get("dateline").toString());
		
		// Both branches set all four visibilities, because a recycled row may still show the other
		// side's bubble and avatar.
		if(uid.equals(mList.get(position).get("authorid").toString())){
			holder.pmdi_you_talk.setVisibility(View.GONE);
			holder.pmdi_my_talk.setVisibility(View.VISIBLE);
			holder.pmdi_you_photo.setVisibility(View.GONE);
			holder.pmdi_my_photo.setVisibility(View.VISIBLE);
			// The placeholder is set before the load is queued, so a reused row never briefly
			// shows the previous author's picture.
			holder.pmdi_my_photo.setImageResource(R.drawable.noavatar_small);
			ImageLoader loader = ImageLoader.getInstance(context);
			loader.addTask(CommonUtil.getImageUrl(mList.get(position).get("authorid").toString(),"middle"), holder.pmdi_my_photo);
			holder.pmdi_my_talk.setText(Html.fromHtml(mList.get(position).get("message").toString()));
		}else{
			holder.pmdi_you_talk.setVisibility(View.VISIBLE);
			holder.pmdi_my_talk.setVisibility(View.GONE);
			holder.pmdi_you_photo.setVisibility(View.VISIBLE);
			holder.pmdi_my_photo.setVisibility(View.GONE);
			holder.pmdi_you_photo.setImageResource(R.drawable.noavatar_small);
			ImageLoader loader = ImageLoader.getInstance(context);
			loader.addTask(CommonUtil.getImageUrl(mList.get(position).get("authorid").toString(),"middle"), holder.pmdi_you_photo);
			holder.pmdi_you_talk.setText(Html.fromHtml(mList.get(position).get("message").toString()));
		}

		return convertView;
	}

	public final class ViewHolder {
		private TextView pmdi_time;
		private TextView pmdi_you_talk;
		private TextView pmdi_my_talk;
		private ImageView pmdi_you_photo;
		private ImageView pmdi_my_photo;
	}
}
