/*
 * Turns the board rows built by MyBoardActivity's list task into list items. Each item shows the
 * board name with its thread count in bold, followed by one text line per recent thread subject.
 * The activity appends to the public mList and calls notifyDataSetChanged for load-more. Tapping
 * an item opens MyBoardDetailActivity with that board's ctid.
 */
package com.mp.ju.four;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mp.ju.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyBoardAdapter extends BaseAdapter{
	public List<Map<String,Object>> mList;
	private Context context;
	private LayoutInflater mInflater;
	public MyBoardAdapter(Context context,List<Map<String,Object>> pList,Activity activity,String fh){
		this.mInflater=LayoutInflater.from(context);
		this.context=context;
		// A null or empty list is replaced by a new empty ArrayList, so mList is never null. A
		// non-empty list is kept by reference, so the caller and the adapter share the same rows.
		if(pList!=null&&pList.size()>0){
			mList = pList;
		}else{
			this.mList=new ArrayList<Map<String,Object>>();
		}
	}
	@Override
	public int getCount() {
		return mList.size();
	}
	@Override
	public Object getItem(int arg0) {
		return mList.get(arg0);
	}
	@Override
	public long getItemId(int arg0) {
		// The row position doubles as the id.
		return arg0;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		ViewHolder holder;
		// Recycled rows reuse the ViewHolder stored in the view's tag instead of finding the views
		// again.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.my_board_item, null);
			holder.my_board_item_title=(TextView)convertView.findViewById(R.id.my_board_item_title);
			holder.my_board_item_layout=(LinearLayout)convertView.findViewById(R.id.my_board_item_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Name and count are joined into HTML. For example, name Travel with threadnum 5 becomes
		// Travel <b>5</b> plus the count suffix, so only the number renders bold.
		holder.my_board_item_title.setText(Html.fromHtml(mList.get(position).get("name").toString()+" <b>"+mList.get(position).get("threadnum").toString()+"</b>个"));
		if(mList.get(position).get("threadSize").toString().equals("0")){
			// Both branches clear the thread container first, because a recycled row may still
			// hold the previous board's thread lines.
			holder.my_board_item_layout.removeAllViews();
		}else{
			holder.my_board_item_layout.removeAllViews();
			List<Map<String, Object>> threadList=(List<Map<String, Object>>) mList.get(position).get("threadList");
			for(int i=0;i<threadList.size();i++){
				View view=LayoutInflater.from(context).inflate(R.layout.my_board_item_conent, null);
				TextView my_board_item_content_text=(TextView) view.findViewById(R.id.my_board_item_content_text);
				my_board_item_content_text.setText(threadList.get(i).get("subject").toString());
				holder.my_board_item_layout.addView(view);
			}
		}
		// A new listener is set on every bind, so a click uses this position's ctid rather than
		// the one from the row's earlier use.
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(context, MyBoardDetailActivity.class);//跳转
				intent.putExtra("ctid", mList.get(position).get("ctid").toString());
				context.startActivity(intent);//启动
			}
		});
		return convertView;
	}
	public final class ViewHolder {
		public TextView my_board_item_title;
		public LinearLayout my_board_item_layout;
	}
}
