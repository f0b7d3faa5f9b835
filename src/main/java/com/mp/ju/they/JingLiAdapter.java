/*
 * Binds the maps built by JingLi, one per investment event, to a row layout with three text views,
 * reusing inflated rows through a ViewHolder kept in the view tag. Each row shows the company
 * subject, the date line and a sentence built from money, currency and round. Tapping a row opens
 * CompanyDetail with that row's companytid.
 */
package com.mp.ju.they;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mp.ju.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JingLiAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Public because JingLi appends later pages to it directly before calling
	 * notifyDataSetChanged.
	 */
	public List<Map<String, Object>> mList;
	private Context context;

	public JingLiAdapter(Context context, List<Map<String, Object>> pList) {

		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		// A null or empty input is replaced by a new list, so mList is never null; a non-empty
		// input is kept as the same list object.
		if (pList != null && pList.size() > 0) {
			this.mList = pList;
		} else {
			this.mList = new ArrayList<Map<String, Object>>();
		}
	}

	public int getCount() {
		return this.mList.size();
	}

	public Object getItem(int position) {
		return this.mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// A row is inflated only when no recycled view is offered; the holder stored in the tag
		// avoids repeating the findViewById lookups.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.touzi_detail_jingli_item,
					null);
			holder.touzi_detail_jingli_item_name = (TextView) convertView
					.findViewById(R.id.touzi_detail_jingli_item_name);
			holder.touzi_detail_jingli_item_time = (TextView) convertView
					.findViewById(R.id.touzi_detail_jingli_item_time);
			holder.touzi_detail_jingli_item_message = (TextView) convertView
					.findViewById(R.id.touzi_detail_jingli_item_message);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 数据塞进
		holder.touzi_detail_jingli_item_name.setText(mList.get(position)
				.get("companysubject").toString());
		holder.touzi_detail_jingli_item_time.setText(mList.get(position)
				.get("investdateline").toString());
		// Fixed prefix, then money, currency and round, each joined by two spaces; for example,
		// 500, USD and A give the prefix followed by "  500  USD  A".
		holder.touzi_detail_jingli_item_message.setText("获得了  "+mList.get(position)
				.get("investmoney").toString()+"  "+mList.get(position)
				.get("investcurrency").toString()+"  "+mList.get(position)
				.get("investround").toString());

		// The listener is set again on every bind, so a recycled row opens the company at its
		// current position, not the one it was first built for.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(context, CompanyDetail.class);
				i.putExtra("tid", mList.get(position).get("companytid")
						.toString());
				context.startActivity(i);
			}
		});

		return convertView;
	}

	public final class ViewHolder {
		private TextView touzi_detail_jingli_item_name;
		private TextView touzi_detail_jingli_item_time;
		private TextView touzi_detail_jingli_item_message;
	}

}
