/*
 * Binds a list of board maps to rows showing the board name and a joined or not-joined icon.
 * Tapping a row flips that map's "iscollected" between "0" and "1" in memory, logs an analytics
 * event and redraws the list. The list object passed in is kept as the public mList, so the screen
 * reads the same maps when it collects the selected boards.
 */
package com.mp.ju.one;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.ju.R;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinTheBoardAdapter extends BaseAdapter {
	/**
	 * The caller's list is kept by reference when it has rows; a null or empty list is replaced by
	 * a new empty one, so mList is never null.
	 */
	public List<Map<String, Object>> mList;
	private LayoutInflater mInflater;
	private String formhash, tid;
	private Context context;

	public JoinTheBoardAdapter(Context context,
			List<Map<String, Object>> pList, String formhash, String tid) {
		mInflater = LayoutInflater.from(context);
		this.formhash = formhash;
		this.context = context;
		this.tid = tid;
		if (pList != null && pList.size() > 0) {
			this.mList = pList;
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
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.join_the_board_item, null);

			holder.join_the_board_item_text = (TextView) convertView
					.findViewById(R.id.join_the_board_item_text);
			holder.join_the_board_item_image = (ImageView) convertView
					.findViewById(R.id.join_the_board_item_image);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.join_the_board_item_text.setText(mList.get(position)
				.get("name").toString());

		// Only "0" shows the not-joined icon; "1" or any other value shows the joined one.
		if (mList.get(position).get("iscollected").toString().equals("0")) {
			holder.join_the_board_item_image
					.setImageResource(R.drawable.join_board);
			// The tag mirrors the icon so the click handler can read the row's current state from
			// the view.
			holder.join_the_board_item_image.setTag("0");
		} else {
			holder.join_the_board_item_image
					.setImageResource(R.drawable.join_board1);
			holder.join_the_board_item_image.setTag("1");
		}

		// A fresh listener is attached on every bind, so it captures the position and holder of
		// the row being shown.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject eventObject=new JSONObject();
				if (holder.join_the_board_item_image.getTag().equals("1")) {
					// This changes only the local map and sends no request; notifyDataSetChanged
					// then rebinds the rows, which updates the icon and tag.
					mList.get(position).put("iscollected", "0");
					
					try {
						eventObject.put("看板名", mList.get(position).get("name").toString());
						eventObject.put("操作结果", "取消");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					mList.get(position).put("iscollected", "1");
					
					try {
						eventObject.put("看板名", mList.get(position).get("name").toString());
						eventObject.put("操作结果", "添加");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
	          	ZhugeSDK.getInstance().onEvent(context, "加入看板页点击选择看板cell", eventObject);
				
				
				notifyDataSetChanged();
			}
		});

		return convertView;
	}

	public final class ViewHolder {
		public TextView join_the_board_item_text;
		public ImageView join_the_board_item_image;
	}
}
