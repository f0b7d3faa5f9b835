/*
 * Renders the rows built by MyCommentActivity, showing each thread subject as HTML, then either a
 * placeholder view or one text view per reply. mList is public so that the activity can append
 * later pages and call notifyDataSetChanged. A row click logs an analytics event, named according
 * to whether otherUid is empty. It then opens a detail screen chosen by the row's fid, passing the
 * tid and, for some fids, a title and the threadsrclink.
 */
package com.mp.ju.four;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.one.DetailLeftActivity;
import com.mp.ju.they.CompanyDetail;
import com.mp.ju.they.TheyComment;
import com.mp.ju.they.TouZiDetail;
import com.mp.ju.they.ZhongChuangDetail;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的评论
 */

public class MyCommentAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Each map must hold tid, fid, subject, threadsrclink, threadSize and threadList as
	 * GetPostData builds them, or getView and the click handler fail on toString of a missing key.
	 */
	public List<Map<String, Object>> mList;

	private Context context;
	private String otherUid="";

	public MyCommentAdapter(Context context,
			List<Map<String, Object>> pList,
			Activity activity, String formhash,String otherUid) {
		this.otherUid=otherUid;
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		// A null or empty input is replaced with a new list, so only in that case do later appends
		// go to a list other than pList.
		if (pList != null && pList.size() > 0) {
			this.mList = pList;
		} else {
			mList = new ArrayList<Map<String, Object>>();
		}
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Row views are recycled: the holder is created once per inflated view and fetched from
		// its tag afterwards.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.my_board_item, null);
			holder.my_board_item_title = (TextView) convertView
					.findViewById(R.id.my_board_item_title);
			holder.my_board_item_layout = (LinearLayout) convertView
					.findViewById(R.id.my_board_item_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}


		holder.my_board_item_title.setText(Html.fromHtml(mList.get(position)
				.get("subject").toString()));
		if (mList.get(position).get("threadSize").toString().equals("0")) {
			// Cleared before adding, because a recycled row still carries the reply views of the
			// row it showed before.
			holder.my_board_item_layout.removeAllViews();
			View view = LayoutInflater.from(context).inflate(
					R.layout.my_board_item_content2, null);
			holder.my_board_item_layout.addView(view);
		} else {
			holder.my_board_item_layout.removeAllViews();
			// The unchecked cast relies on GetPostData storing a List of maps under "threadList".
			List<Map<String, Object>> threadList = (List<Map<String, Object>>) mList
					.get(position).get("threadList");
			// Each reply is inflated as its own view with its text wrapped in double quotes; for
			// example, two replies add two views.
			for (int i = 0; i < threadList.size(); i++) {
				View view = LayoutInflater.from(context).inflate(
						R.layout.my_board_item_conent, null);
				TextView my_board_item_content_text = (TextView) view
						.findViewById(R.id.my_board_item_content_text);
				my_board_item_content_text.setText("\""+threadList.get(i).get("subject").toString()+"\"");
				holder.my_board_item_layout.addView(view);
			}
		}
		
		// A new listener is set on every bind and captures this call's position, so a recycled
		// view opens the row it currently shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 诸葛统计
				if(!otherUid.equals("")){
					JSONObject eventObject = new JSONObject();
					try {
						eventObject.put("标题", mList.get(position).get("subject").toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					ZhugeSDK.getInstance().onEvent(context, "个人中心页点击评论cell", eventObject);
				}else{
					JSONObject eventObject = new JSONObject();
					try {
						eventObject.put("标题", mList.get(position).get("subject").toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					ZhugeSDK.getInstance().onEvent(context, "我的页点击评论cell", eventObject);
				}
				
				// fid is compared as a string, so the server value must match these literals
				// exactly.
				String tid = mList.get(position).get("tid").toString();
				
				// Only fid 36 and 37 also pass threadsrclink as url; 36, 2, 51 and 50 set the
				// title 讨论 and 37 sets 产品, all opening DetailLeftActivity.
				if (mList.get(position).get("fid").toString().equals("36")) {
					Intent intent = new Intent(context,
							DetailLeftActivity.class);
					intent.putExtra("tid", tid);
					intent.putExtra("title", "讨论");
					intent.putExtra("url", mList.get(position).get("threadsrclink").toString());
					context.startActivity(intent);
				} else if (mList.get(position).get("fid").toString().equals("2")) {
					Intent intent = new Intent(context,
							DetailLeftActivity.class);
					intent.putExtra("tid", tid);
					intent.putExtra("title", "讨论");
					context.startActivity(intent);
				} else if (mList.get(position).get("fid").toString()
						.equals("51")) {
					Intent intent = new Intent(context,
							DetailLeftActivity.class);
					intent.putExtra("tid", tid);
					intent.putExtra("title", "讨论");
					context.startActivity(intent);
				} else if (mList.get(position).get("fid").toString()
						.equals("50")) {
					Intent intent = new Intent(context,
							DetailLeftActivity.class);
					intent.putExtra("tid", tid);
					intent.putExtra("title", "讨论");
					context.startActivity(intent);
				} else if (mList.get(position).get("fid").toString()
						.equals("37")) {
					Intent intent = new Intent(context,
							DetailLeftActivity.class);
					intent.putExtra("tid", tid);
					intent.putExtra("title", "产品");
					intent.putExtra("url", mList.get(position).get("threadsrclink").toString());
					context.startActivity(intent);
				} else if (mList.get(position).get("fid").toString()
						.equals("47")) {
					// The remaining branches open a different activity each and pass only tid; a
					// fid matching none of the branches opens nothing.
					Intent intent = new Intent(context,
							CompanyDetail.class);
					intent.putExtra("tid", tid);
					context.startActivity(intent);
				} else if (mList.get(position).get("fid").toString()
						.equals("40")) {
					Intent intent = new Intent(context,
							ZhongChuangDetail.class);
					intent.putExtra("tid", tid);
					context.startActivity(intent);
				} else if (mList.get(position).get("fid").toString()
						.equals("43")) {
					Intent intent = new Intent(context,
							TouZiDetail.class);
					intent.putExtra("tid", tid);
					context.startActivity(intent);
				}else if(mList.get(position).get("fid").toString().equals("45")){
					Intent intent=new Intent(context,TheyComment.class);
					intent.putExtra("tid", tid);
					context.startActivity(intent);
				}
			}
		});

		return convertView;
	}

	public final class ViewHolder {

		public TextView my_board_item_title;
		public LinearLayout my_board_item_layout;

	}
}
