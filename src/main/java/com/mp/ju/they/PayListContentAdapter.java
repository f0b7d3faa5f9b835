/*
 * Binds the row maps built by PayListContent to list items: each row shows an avatar through
 * ImageLoader, the message text and the subject. Tapping a row sends an analytics event, stores
 * the position in MyApplication.clickPosition and opens a detail screen chosen by the row's
 * special value. The activity appends later pages straight into mList and then calls
 * notifyDataSetChanged.
 */
package com.mp.ju.they;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.one.DetailLeftActivity;
import com.mp.ju.one.LinkDetail;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.ImageLoader;
import com.mp.ju.utils.MyApplication;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayListContentAdapter extends BaseAdapter {
	/**
	 * Public so the activity can append pages; getCount and getView read it directly.
	 */
	public List<Map<String, Object>> mList;
	private LayoutInflater mInflater;
	private String formhash = "";
	private CommonUtil commonUtil;
	private Context context;

	public PayListContentAdapter(Context context,
								 List<Map<String, Object>> pList, String formhash) {
		this.mInflater = LayoutInflater.from(context);
		this.formhash = formhash;
		this.commonUtil = new CommonUtil(context);
		this.context = context;
		// A null or empty input is replaced by a fresh list, so getCount returns 0 and later
		// addAll calls have a list to fill.
		if (pList == null || pList.size() <= 0) {
			this.mList = new ArrayList<Map<String, Object>>();
		} else {
			this.mList = pList;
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
		// The row position is used as its id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Inflates and looks up the views only for a new row; recycled rows reuse the holder
		// stored in the tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.pay_list_content_item, null);
			viewHolder.pay_list_content_item_photo = (ImageView) convertView.findViewById(R.id.pay_list_content_item_photo);
			viewHolder.pay_list_content_item_price = (TextView) convertView.findViewById(R.id.pay_list_content_item_price);
			viewHolder.pay_list_content_item_title = (TextView) convertView.findViewById(R.id.pay_list_content_item_title);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Each row map must hold non-null userimage, message and subject, or toString throws.
		ImageLoader.getInstance(context).addTask(mList.get(position).get("userimage").toString(), viewHolder.pay_list_content_item_photo);
		viewHolder.pay_list_content_item_price.setText(mList.get(position).get("message").toString());
		viewHolder.pay_list_content_item_title.setText(mList.get(position).get("subject").toString());
		// The listener is reset on every bind so a recycled view opens the row it now shows,
		// through the captured final position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject eventObject = new JSONObject();
				try {
					eventObject.put("内容名称", mList.get(position).get("subject").toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ZhugeSDK.getInstance().onEvent(context, "我的页点击赞赏列表页cell", eventObject);
				MyApplication.clickPosition = position;
				String tid = mList.get(position).get("tid").toString();
				// A special of "6" opens LinkDetail, "0" opens DetailLeftActivity titled 讨论, and
				// "7" opens it titled 产品. Any other value opens nothing, though the event is still
				// logged.
				if (mList.get(position).get("special").toString().equals("6")) {
					Intent intent = new Intent(context, LinkDetail.class);
					intent.putExtra("tid", tid);
					context.startActivity(intent);
				} else if (mList.get(position).get("special").toString()
						.equals("0")) {
					Intent intent = new Intent(context, DetailLeftActivity.class);
					intent.putExtra("tid", tid);
					intent.putExtra("title", "讨论");
					context.startActivity(intent);
				} else if (mList.get(position).get("special").toString().equals("7")) {
					Intent intent = new Intent(context, DetailLeftActivity.class);
					intent.putExtra("tid", tid);
					intent.putExtra("title", "产品");
					context.startActivity(intent);
				}
			}
		});
		return convertView;
	}

	/**
	 * Holds the three row views so getView does not look them up on every bind.
	 */
	public final class ViewHolder {
		ImageView pay_list_content_item_photo;
		TextView pay_list_content_item_price;
		TextView pay_list_content_item_title;
	}
}
