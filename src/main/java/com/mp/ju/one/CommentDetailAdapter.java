/*
 * Renders each comment map as one HTML-styled line: the author, an optional reply-to name, the
 * comment text and its dateline. A tap opens the reply screen aimed at that comment's author, and
 * a long press opens CommentDelete only for the viewer's own comments. mList is public:
 * CommentDetailActivity replaces it or appends to it and then calls notifyDataSetChanged.
 */
package com.mp.ju.one;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.four.LoginActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CommentDetailAdapter extends BaseAdapter {
	private LayoutInflater mInflater;  
	private Context context;
	private Activity activity;
	public List<Map<String, Object>> mList;
	/**
	 * uid is read once at construction, and both row listeners compare against that value.
	 * username is read again at each click.
	 */
	private String uid="",formhash="";
	
    public CommentDetailAdapter(Context context,Activity activity,List<Map<String, Object>> pList,String formhash) {
    	this.context=context;
    	this.activity=activity;
    	this.formhash=formhash;
		mInflater = LayoutInflater.from(context);
		uid=context.getSharedPreferences("userinfo",Context.MODE_PRIVATE).getString("uid","");
		// A null or empty list is replaced by a new empty list so getCount never dereferences
		// null. A non-empty list is kept as the same object.
		if(pList!=null&&pList.size()>0){
			mList=pList;
		}else{
			mList=new ArrayList<Map<String, Object>>();
		}
    }
    public int getCount() {
        return mList.size(); 
    }
    public Object getItem(int position){
        return mList.get(position); 
    }
    public long getItemId(int position) {
        return position;
    }
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Recycled rows reuse the TextView held in their ViewHolder tag instead of looking it up
        // again.
        if (convertView == null) {
            holder = new ViewHolder();  
            convertView = mInflater.inflate(R.layout.comment_detail_item, null); 
            holder.comment_detail_item_text = (TextView) convertView.findViewById(R.id.comment_detail_item_text);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder)convertView.getTag();
        }
        // Each value is wrapped in font tags and passed through Html.fromHtml. The comment text is
        // inserted as received, so any markup inside it is rendered too.
        String author="<font color=\"#ed4c2a\">"+mList.get(position).get("author").toString()+"</font>";
        String message="<font color=\"#888888\">"+mList.get(position).get("comment").toString()+"</font>";
        // dateline is shown as delivered, without the formatting the header applies.
        String time="<font color=\"#cccccc\">"+mList.get(position).get("dateline").toString()+"</font>";
        // ruid "0" marks a plain comment. Any other value inserts " 回复 name" ("reply to name"),
        // e.g. author A replying to B shows "A 回复 B: text".
        if(mList.get(position).get("ruid").toString().equals("0")){
        	holder.comment_detail_item_text.setText(Html.fromHtml(author +": "+ message+"<br/>"+time));
        }else{
        	String rauthor="<font color=\"#999999\"> 回复 "+mList.get(position).get("rusername").toString()+"</font>";
        	holder.comment_detail_item_text.setText(Html.fromHtml(author +rauthor +": "+ message+"<br/>"+time));
        }
        // Listeners are rebound on every getView because rows are recycled; each one captures this
        // call's final position.
        holder.comment_detail_item_text.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				String username=context.getSharedPreferences("userinfo",Context.MODE_PRIVATE).getString("username","");
				if(uid.equals("")){
					context.startActivity(new Intent(context,LoginActivity.class));
				}else{
					if(username.equals(mList.get(position).get("author").toString())){
						Toast.makeText(context, "不能回复自己", Toast.LENGTH_SHORT).show();
					}else{
						Intent intent=new Intent(context,IndexLifeCommentReturnActivity.class);
						intent.putExtra("hid_pid",mList.get(position).get("pid").toString());
						intent.putExtra("hid_tid",mList.get(position).get("tid").toString());
						intent.putExtra("from","commentDetail");
						intent.putExtra("position", CommentDetailActivity.position);
						intent.putExtra("commentName",mList.get(position).get("author").toString());
						// ruid and rusername aim the reply at this comment's author, which the
						// header's reply button in CommentDetailActivity does not send.
						intent.putExtra("ruid",mList.get(position).get("authorid").toString());
						intent.putExtra("rusername",mList.get(position).get("author").toString());
						context.startActivity(intent);
					}
				}
			}
        });
        holder.comment_detail_item_text.setOnLongClickListener(new OnLongClickListener(){
			public boolean onLongClick(View v) {
				// Only when the construction-time uid equals the comment's authorid does the
				// delete screen open; otherwise the long press does nothing.
				if(uid.equals(mList.get(position).get("authorid").toString())){
					Intent intent=new Intent(context,CommentDelete.class);
					intent.putExtra("formhash", formhash);
					intent.putExtra("tid", mList.get(position).get("tid").toString());
					intent.putExtra("pid", mList.get(position).get("pid").toString());
					intent.putExtra("commentid", mList.get(position).get("id").toString());
					context.startActivity(intent);
				}
				// Returning false leaves the long press unconsumed, so the release may also be
				// handled as a click by the listener above.
				return false;
			}
        });
        return convertView;
    }
    public final class ViewHolder {
        public TextView comment_detail_item_text;
    }
}
