/*
 * Binds notice maps built by ThreeActivity to list rows. Each row shows the author avatar, a
 * colored author name with the specialname, the subject, an action label picked by from_idtype,
 * the time, a "new" badge and any other participants. Tapping the avatar opens the author's page.
 * Tapping the row opens the linked thread with the notice id, then hides the row's badge.
 * ThreeActivity appends later pages straight into mList and then calls notifyDataSetChanged.
 */
package com.mp.ju.three;

import android.app.Activity;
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
import com.mp.ju.me.Them;
import com.mp.ju.one.DetailLeftActivity;
import com.mp.ju.utils.CircularImage;
import com.mp.ju.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ThreeAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Left package-visible so ThreeActivity can add load-more rows directly.
	 */
	List<Map<String, Object>> mList;
	private Context context;
	private Activity activity;

	public ThreeAdapter(Context context,List<Map<String, Object>> pList,
			Activity activity) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.activity = activity;
		// A non-empty list is kept as the same object, while a null or empty one is replaced by a
		// new list, so mList is never null.
		if (pList != null && pList.size() > 0) {
			this.mList = pList;
		} else {
			this.mList = new ArrayList<Map<String, Object>>();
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
		// The id is just the position, because notices carry no stable numeric key here.
		return position;
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.three_item, null);
			holder.three_item_image = (CircularImage) convertView
					.findViewById(R.id.three_item_image);
			holder.three_item_title = (TextView) convertView
					.findViewById(R.id.three_item_title);
			holder.three_item_time = (TextView) convertView
					.findViewById(R.id.three_item_time);
			holder.three_item_new = (ImageView) convertView
					.findViewById(R.id.three_item_new);
			holder.three_item_message = (TextView) convertView
					.findViewById(R.id.three_item_message);
			holder.three_item_you = (TextView) convertView
					.findViewById(R.id.three_item_you);
			holder.three_item_other = (TextView) convertView
					.findViewById(R.id.three_item_other);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The placeholder is set before each load so a recycled row does not briefly show the
		// previous author's avatar.
		holder.three_item_image.setImageResource(R.drawable.noavatar_small);

		ImageLoader.getInstance(context).addTask(mList.get(position)
				.get("authorImage").toString(), holder.three_item_image);

		holder.three_item_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context, Them.class);
				intent.putExtra("uid", mList.get(position).get("authorid")
						.toString());
				intent.putExtra("username", mList.get(position).get("author")
						.toString());
				context.startActivity(intent);
			}
		});

		// Both branches build the same title and message; only the action label differs, with
		// "post" getting one label and every other type the other.
		if (mList.get(position).get("from_idtype").toString().equals("post")) {
			holder.three_item_title.setText(Html.fromHtml("<font color=\"#ed4c2a\">" + mList.get(position).get("author").toString() + "</font> 在 "	+ mList.get(position).get("specialname").toString()));
			holder.three_item_message.setText(mList.get(position)
					.get("subject").toString());
			holder.three_item_you.setText("评论了你");
		} else {
			holder.three_item_title
					.setText(Html.fromHtml("<font color=\"#ed4c2a\">"
							+ mList.get(position).get("author").toString()
							+ "</font> 在 "
							+ mList.get(position).get("specialname").toString()));
			holder.three_item_message.setText(mList.get(position)
					.get("subject").toString());
			holder.three_item_you.setText("赞了你");
		}
		// datelineapp is parsed as HTML, so any markup in it is rendered.
		holder.three_item_time.setText(Html.fromHtml(mList.get(position)
				.get("datelineapp").toString()));

		// The badge shows only when "new" reads exactly "1".
		if (mList.get(position).get("new").toString().equals("1")) {
			holder.three_item_new.setVisibility(View.VISIBLE);

		} else {
			holder.three_item_new.setVisibility(View.GONE);
		}

		List<Map<String, Object>> otherList = (List<Map<String, Object>>) mList
				.get(position).get("otherList");
		if (otherList.size() > 0) {
			holder.three_item_other.setVisibility(View.VISIBLE);
			String otherName = "其他参与者： ";
			for (int i = 0; i < otherList.size(); i++) {

				// Example: users "a" and "b" give the prefix followed by "a b ", trailing space
				// included.
				otherName = otherName
						+ otherList.get(i).get("username").toString() + " ";
			}
			holder.three_item_other.setText(otherName);

		} else {
			holder.three_item_other.setVisibility(View.GONE);
		}
		

		// A final copy lets the click listener reach this row's badge.
		final ViewHolder holder1 = holder;
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				

				String tid = mList.get(position).get("tid").toString();
				Intent intent = new Intent(context, DetailLeftActivity.class);
				intent.putExtra("tid", tid);
				intent.putExtra("url", mList.get(position)
						.get("threadsrclink").toString());
				intent.putExtra("noticeid",
						mList.get(position).get("id").toString());
				
				// "index" is added only for the "链接" specialname; noticetype is "threadlike" for
				// that from_idtype and empty otherwise.
				if (mList.get(position).get("specialname").toString().equals("链接")) {
					intent.putExtra("index", "1");
				}
				if (mList.get(position).get("from_idtype").toString().equals("threadlike")) {
					intent.putExtra("noticetype", "threadlike");
				}else {
					intent.putExtra("noticetype", "");
				}
				activity.startActivity(intent);
				// The notice counts as read once opened
				if (holder1.three_item_new.getVisibility() == View.VISIBLE) {
					holder1.three_item_new.setVisibility(View.GONE);
				}
			}
		});

		return convertView;
	}

	/**
	 * Kept in the row's tag so a recycled row reuses its views without calling findViewById again.
	 */
	public final class ViewHolder {
		private CircularImage three_item_image;
		public TextView three_item_title, three_item_time, three_item_message,
				three_item_you, three_item_other;
		public ImageView three_item_new;
	}

}
